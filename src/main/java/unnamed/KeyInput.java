package unnamed;

/**
 * The keys as the bits that Engine tests: 1 left soft key, 2 right soft key (back), 4 fire, 8 up,
 * 16 down, 32 left, 64 right, and number key n as 1 << (7 + n). Key events arrive on the phone's
 * event thread; nextFrame() makes the presses since the last frame this frame's, so none is lost
 * between two frames.
 */
public final class KeyInput {
	private int held = 0;
	private int incoming = 0;
	private int pressed = 0;

	public synchronized void press(int bits) {
		held |= bits;
		incoming |= bits;
	}

	public synchronized void release(int bits) {
		held &= ~bits;
	}

	/**
	 * Drops the last frame's presses and takes those made since.
	 */
	public synchronized void nextFrame() {
		pressed = incoming;
		incoming = 0;
	}

	/**
	 * True when any key of mask was pressed since the last frame.
	 */
	public boolean wasPressed(int mask) {
		return (pressed & mask) != 0;
	}

	/**
	 * True when any key of mask is down now.
	 */
	public boolean isHeld(int mask) {
		return (held & mask) != 0;
	}
}
