package unnamed;

public final class Texts {
	public static String[] strings;
}
