package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of the game's art, drawn at an anchor as Graphics.drawImage places it.
 */
public final class Sprite {
	public int width;
	public int height;
	private Image image;

	public Sprite(Image image) {
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();
	}

	public void draw(Graphics g, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}
}
