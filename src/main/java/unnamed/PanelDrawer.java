package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game's panels: a rectangle filled in the colour the caller set, with a light border
 * getBorder() px wide. getPadding() is the room between the border and the text.
 */
public final class PanelDrawer {
	private static final int borderColor = 0xC0C0C0;

	public static int getBorder() {
		return 2;
	}

	public static int getPadding(boolean wide) {
		return wide ? 4 : 2;
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean fill, boolean border) {
		if (fill)
			g.fillRect(x, y, w, h);
		if (border) {
			int fillColor = g.getColor();
			g.setColor(borderColor);
			for (int i = 0; i < getBorder(); i++) {
				g.drawRect(x + i, y + i, w - 1 - (i << 1), h - 1 - (i << 1));
			}
			g.setColor(fillColor);
		}
	}
}
