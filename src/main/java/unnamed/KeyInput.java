package unnamed;

public final class KeyInput {
	public boolean wasPressed(int mask) { return false; }
	public boolean isHeld(int mask) { return false; }
}
