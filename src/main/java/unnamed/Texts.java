/*
 * Reads every line of /texts.txt into strings when the class is initialised, using
 * FieldReader.readLine so blank and # lines keep their place as indexes.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * The game's texts, read from the UTF-8 resource /texts.txt: line i is strings[i].
 */
public final class Texts {
	public static String[] strings = load();

	private static String[] load() {
		Vector lines = new Vector();
		try {
			DataInputStream in = new DataInputStream(Texts.class.getResourceAsStream("/texts.txt"));
			String line;
			while ((line = FieldReader.readLine(in)) != null) {
				lines.addElement(line);
			}
			in.close();
		} catch (Exception ex) {
			// A missing resource or a read error is only logged, and strings then holds just the
			// lines read before it, possibly none.
			Logger.log(new StringBuffer().append("Texts::load = ").append(ex).toString());
		}
		String[] texts = new String[lines.size()];
		lines.copyInto(texts);
		return texts;
	}
}
