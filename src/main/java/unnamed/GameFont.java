package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text, in the phone's small system font and one light colour. lcdui's drawString
 * refuses VCENTER, so drawText turns it into TOP with y moved up by half the line height.
 */
public final class GameFont {
	private static final int color = 0xFFFFE0;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			y -= getLineHeight() >> 1;
		}
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public int getLineHeight() {
		return font.getHeight();
	}

	public int charWidth(char c) {
		return font.charWidth(c);
	}
}
