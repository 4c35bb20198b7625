package unnamed;

/**
 * The game's log: each line goes to standard output.
 */
public final class Logger {
	public static void log(String line) {
		System.out.println(line);
	}
}
