package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameFont {
	public void drawText(Graphics g, String text, int x, int y, int anchor) {}
	public int getLineHeight() { return 0; }
	public int charWidth(char c) { return 0; }
}
