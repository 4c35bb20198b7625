package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
	public static int tileShift = GameConstants.tileShift;
	public static int size = GameConstants.tileSize;
	public int columns, rows, pixelWidth, pixelHeight;
	public int[][] pathXs, pathYs;
	public TileMap(Engine engine) {}
	public void load(String folder) {}
	public boolean isLoaded() { return false; }
	public void finishLoad() {}
	public void clear() {}
	public boolean placeTower(int tx, int ty, byte key) { return false; }
	public boolean removeTower(int tx, int ty) { return false; }
	public boolean isBuildable(int tx, int ty) { return false; }
	public boolean isFreeTile(int tx, int ty) { return false; }
	public void updateView(int delta, short cameraX, short cameraY) {}
	public void draw(Graphics g) {}
}
