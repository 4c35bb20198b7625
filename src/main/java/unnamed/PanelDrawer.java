package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PanelDrawer {
	public static int getBorder() { return 0; }
	public static int getPadding(boolean wide) { return 0; }
	public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean fill, boolean border) {}
}
