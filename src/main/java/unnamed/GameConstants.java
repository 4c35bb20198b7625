package unnamed;

/**
 * Build-wide numbers. tileSize is a compile-time constant, since Engine assigns it to a byte.
 * platform 8 is the build in which Engine starts a loaded level.
 */
public final class GameConstants {
	public static final int tileShift = 4;
	public static final int tileSize = 1 << tileShift;
	public static final int platform = 8;
}
