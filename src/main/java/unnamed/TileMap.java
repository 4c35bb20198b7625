package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The tile grid of a level, read from <folder>/map.txt: columns rows, then one line of columns
 * chars per row (. ground, # path, x blocked), then one line of waypoints x y x y ... (pixels)
 * per spawn point. Towers take 2x2 tiles and are marked with their key at every tile.
 */
public final class TileMap {
	public static int tileShift = GameConstants.tileShift;
	public static int size = GameConstants.tileSize;

	private static final byte ground = 0;
	private static final byte path = 1;
	private static final byte blocked = 2;
	private static final int[] colours = { 0x406020, 0x907040, 0x404040 };

	public int columns, rows, pixelWidth, pixelHeight;
	public int[][] pathXs, pathYs;

	private Engine engine;
	private boolean loaded = false;
	/** Tile kinds, [row][column]. */
	private byte[][] kinds;
	/** Tower keys, [row][column]; 0 where no tower stands. */
	private byte[][] keys;
	/** True at the top-left tile of each tower. */
	private boolean[][] anchors;
	private Sprite[] sprites;

	public TileMap(Engine engine) {
		this.engine = engine;
	}

	public void load(String folder) {
		clear();
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(folder).append("/map.txt").toString()));
			FieldReader line = FieldReader.next(in);
			if (line == null)
				throw new IllegalArgumentException("no size");
			int c = line.nextInt();
			int r = line.nextInt();
			line.end();
			if (c <= 0 || r <= 0)
				throw new IllegalArgumentException("bad size");
			byte[][] k = new byte[r][c];
			for (int y = 0; y < r; y++) {
				line = FieldReader.next(in);
				if (line == null)
					throw new IllegalArgumentException("missing row");
				String row = line.nextString();
				line.end();
				if (row.length() != c)
					throw new IllegalArgumentException(new StringBuffer().append("bad row: ").append(row).toString());
				for (int x = 0; x < c; x++) {
					char ch = row.charAt(x);
					if (ch == '.') {
						k[y][x] = ground;
					} else if (ch == '#') {
						k[y][x] = path;
					} else if (ch == 'x') {
						k[y][x] = blocked;
					} else {
						throw new IllegalArgumentException(new StringBuffer().append("bad tile: ").append(ch).toString());
					}
				}
			}
			Vector xs = new Vector();
			Vector ys = new Vector();
			while ((line = FieldReader.next(in)) != null) {
				int n = line.remaining();
				if (n == 0 || (n & 1) != 0)
					throw new IllegalArgumentException("bad waypoints");
				int[] px = new int[n >> 1];
				int[] py = new int[n >> 1];
				for (int i = 0; i < px.length; i++) {
					px[i] = line.nextInt();
					py[i] = line.nextInt();
				}
				xs.addElement(px);
				ys.addElement(py);
			}
			in.close();
			if (xs.size() == 0)
				throw new IllegalArgumentException("no spawn paths");
			pathXs = new int[xs.size()][];
			pathYs = new int[ys.size()][];
			xs.copyInto(pathXs);
			ys.copyInto(pathYs);
			columns = c;
			rows = r;
			pixelWidth = c << tileShift;
			pixelHeight = r << tileShift;
			kinds = k;
			keys = new byte[r][c];
			anchors = new boolean[r][c];
			loaded = true;
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("TileMap::load = ").append(ex).toString());
			clear();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void finishLoad() {
		try {
			SpriteLoader sl = new SpriteLoader();
			sl.add(1);
			sl.add(2);
			sl.add(3);
			sprites = sl.build();
		} catch (Exception ex) {
			sprites = null;
			Logger.log(new StringBuffer().append("TileMap::finishLoad = ").append(ex).toString());
		}
	}

	public void clear() {
		loaded = false;
		columns = 0;
		rows = 0;
		pixelWidth = 0;
		pixelHeight = 0;
		pathXs = null;
		pathYs = null;
		kinds = null;
		keys = null;
		anchors = null;
		sprites = null;
	}

	/**
	 * True when the 2x2 footprint with top-left tile (tx, ty) lies inside the map.
	 */
	private boolean inside(int tx, int ty) {
		return loaded && tx >= 0 && ty >= 0 && tx + 1 < columns && ty + 1 < rows;
	}

	/**
	 * True when the footprint is inside, all its tiles are of kind and none holds a tower.
	 */
	private boolean footprintIs(int tx, int ty, byte kind) {
		if (!inside(tx, ty))
			return false;
		for (int y = ty; y <= ty + 1; y++) {
			for (int x = tx; x <= tx + 1; x++) {
				if (kinds[y][x] != kind || keys[y][x] != 0)
					return false;
			}
		}
		return true;
	}

	public boolean placeTower(int tx, int ty, byte key) {
		if (!inside(tx, ty))
			return false;
		for (int y = ty; y <= ty + 1; y++) {
			for (int x = tx; x <= tx + 1; x++) {
				if (keys[y][x] != 0)
					return false;
			}
		}
		for (int y = ty; y <= ty + 1; y++) {
			for (int x = tx; x <= tx + 1; x++) {
				keys[y][x] = key;
			}
		}
		anchors[ty][tx] = true;
		return true;
	}

	public boolean removeTower(int tx, int ty) {
		if (!inside(tx, ty) || !anchors[ty][tx])
			return false;
		for (int y = ty; y <= ty + 1; y++) {
			for (int x = tx; x <= tx + 1; x++) {
				keys[y][x] = 0;
			}
		}
		anchors[ty][tx] = false;
		return true;
	}

	public boolean isBuildable(int tx, int ty) {
		return footprintIs(tx, ty, path);
	}

	public boolean isFreeTile(int tx, int ty) {
		return footprintIs(tx, ty, ground);
	}

	/**
	 * Nothing to keep: draw() reads the camera from the engine, so the view is right also in
	 * the states that do not call this (such as a message shown before the first frame).
	 */
	public void updateView(int delta, short cameraX, short cameraY) {
	}

	public void draw(Graphics g) {
		int cameraX = engine.cameraX;
		int cameraY = engine.cameraY;
		g.setColor(0);
		g.fillRect(0, 0, 132, 176);
		if (!loaded)
			return;
		int firstColumn = Math.max(0, (cameraX - 66) >> tileShift);
		int lastColumn = Math.min(columns - 1, (cameraX + 65) >> tileShift);
		int firstRow = Math.max(0, (cameraY - 88) >> tileShift);
		int lastRow = Math.min(rows - 1, (cameraY + 87) >> tileShift);
		for (int r = firstRow; r <= lastRow; r++) {
			int y = (r << tileShift) - cameraY + 88;
			for (int c = firstColumn; c <= lastColumn; c++) {
				int x = (c << tileShift) - cameraX + 66;
				int kind = kinds[r][c];
				if (sprites != null) {
					sprites[kind].draw(g, x, y, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(colours[kind]);
					g.fillRect(x, y, size, size);
				}
			}
		}
	}
}
