package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads the game's UTF-8 text files: readLine() gives a raw line; next() gives the fields of the
 * next line that is neither blank nor a comment (#), split on whitespace. A field of the wrong
 * kind, a missing field or one left over throws IllegalArgumentException.
 */
final class FieldReader {
	private String[] fields;
	private int next = 0;

	private FieldReader(String[] fields) {
		this.fields = fields;
	}

	/**
	 * The next line without its line break, or null at the end of the stream.
	 */
	static String readLine(DataInputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b = in.read();
		if (b < 0)
			return null;
		while (b >= 0 && b != '\n') {
			if (b != '\r')
				bytes.write(b);
			b = in.read();
		}
		return new String(bytes.toByteArray(), "UTF-8");
	}

	/**
	 * The next line that holds fields, or null at the end of the stream.
	 */
	static FieldReader next(DataInputStream in) throws IOException {
		String line;
		while ((line = readLine(in)) != null) {
			line = line.trim();
			if (line.length() == 0 || line.charAt(0) == '#')
				continue;
			Vector parts = new Vector();
			int start = -1;
			for (int i = 0; i <= line.length(); i++) {
				boolean space = i == line.length() || line.charAt(i) <= ' ';
				if (space && start >= 0) {
					parts.addElement(line.substring(start, i));
					start = -1;
				} else if (!space && start < 0) {
					start = i;
				}
			}
			String[] fields = new String[parts.size()];
			parts.copyInto(fields);
			return new FieldReader(fields);
		}
		return null;
	}

	int remaining() {
		return fields.length - next;
	}

	String nextString() {
		if (next >= fields.length)
			throw new IllegalArgumentException("missing field");
		return fields[next++];
	}

	int nextInt() {
		return Integer.parseInt(nextString());
	}

	/**
	 * 0 or 1.
	 */
	boolean nextBoolean() {
		int value = nextInt();
		if (value != 0 && value != 1)
			throw new IllegalArgumentException(new StringBuffer().append("not 0 or 1: ").append(value).toString());
		return value == 1;
	}

	int[] nextInts(int count) {
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = nextInt();
		}
		return values;
	}

	/**
	 * Throws when fields are left on the line.
	 */
	void end() {
		if (next != fields.length)
			throw new IllegalArgumentException(new StringBuffer().append("extra field: ").append(fields[next]).toString());
	}
}
