package unnamed;

public final class TextWrapper {
	public static String[] wrap(String text, GameFont font, int width) { return null; }
}
