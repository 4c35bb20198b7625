package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Collects sprite ids with add() and loads them with build(), each from the image resource
 * /img/<id>.png, in the order added.
 */
public final class SpriteLoader {
	private Vector ids = new Vector();

	public void add(int id) {
		ids.addElement(new Integer(id));
	}

	public Sprite[] build() throws IOException {
		Sprite[] sprites = new Sprite[ids.size()];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Sprite(Image.createImage(new StringBuffer().append("/img/").append(ids.elementAt(i)).append(".png").toString()));
		}
		return sprites;
	}
}
