package unnamed;

import java.util.Vector;

/**
 * Breaks a text into lines no wider than a width, at spaces. A word wider than the width stands
 * on a line of its own.
 */
public final class TextWrapper {
	public static String[] wrap(String text, GameFont font, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0)
				end = text.length();
			String word = text.substring(start, end);
			int wordWidth = 0;
			for (int i = 0; i < word.length(); i++) {
				wordWidth += font.charWidth(word.charAt(i));
			}
			int space = font.charWidth(' ');
			if (line.length() > 0 && lineWidth + space + wordWidth > width) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			if (word.length() > 0) {
				if (line.length() > 0) {
					line.append(' ');
					lineWidth += space;
				}
				line.append(word);
				lineWidth += wordWidth;
			}
			start = end + 1;
		}
		if (line.length() > 0)
			lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
