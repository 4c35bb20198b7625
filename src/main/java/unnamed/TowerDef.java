package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A tower type, a line of towers.txt: type name kind targetMode air ground onPath baseRange
 * levels, then levels costs, levels damages, levels reload times (speed, ms) and levels ranges
 * (px). name is the Texts line of its name; kind is the effect of a hit (0 plain damage, 1 slow,
 * 2 weaken, 3 stun); targetMode is read by Engine.findTargetMob(); an onPath tower stands on the
 * path. Types must be listed as 0..n-1.
 */
public final class TowerDef {
	/**
	 * Types whose sprites init() loads: type t is drawn with sprite 30 + 2t, and 31 + 2t just
	 * after a shot.
	 */
	private static final int spriteTypes = 6;
	private static final int[] rangeSpriteIds = { 24, 25 };
	private static Sprite[] sprites;
	private static Sprite[] rangeSprites;
	private static Vector defs;
	public int type;
	public int name;
	public int kind;
	public int targetMode;
	public boolean air;
	public boolean ground;
	public boolean onPath;
	public int baseRange;
	public int levels;
	public int[] costs;
	public int[] damage;
	public int[] speed;
	public int[] ranges;

	public static void init() throws IOException {
		SpriteLoader sl = new SpriteLoader();
		for (int i = 0; i < spriteTypes * 2; i++) {
			sl.add(30 + i);
		}
		sprites = sl.build();
	}

	public static Vector parseTowers(DataInputStream in) throws IOException {
		Vector towers = new Vector();
		FieldReader line;
		while ((line = FieldReader.next(in)) != null) {
			TowerDef def = new TowerDef();
			def.type = line.nextInt();
			def.name = line.nextInt();
			def.kind = line.nextInt();
			def.targetMode = line.nextInt();
			def.air = line.nextBoolean();
			def.ground = line.nextBoolean();
			def.onPath = line.nextBoolean();
			def.baseRange = line.nextInt();
			def.levels = line.nextInt();
			def.costs = line.nextInts(def.levels);
			def.damage = line.nextInts(def.levels);
			def.speed = line.nextInts(def.levels);
			def.ranges = line.nextInts(def.levels);
			line.end();
			towers.addElement(def);
		}
		defs = towers;
		return towers;
	}

	public static int count() {
		return defs.size();
	}

	public static Sprite getSprite(int type, boolean firing) {
		return sprites[(type << 1) + (firing ? 1 : 0)];
	}

	/**
	 * True for the towers whose hits slow, weaken or stun.
	 */
	public static boolean isUtility(int type) {
		return ((TowerDef) defs.elementAt(type)).kind != 0;
	}

	/**
	 * The first count sprites of the hint arrow, loaded on the first call and kept.
	 */
	public static Sprite[] loadRangeSprites(int count) {
		if (rangeSprites == null || rangeSprites.length != count) {
			try {
				SpriteLoader sl = new SpriteLoader();
				for (int i = 0; i < count; i++) {
					sl.add(rangeSpriteIds[i]);
				}
				rangeSprites = sl.build();
			} catch (Exception ex) {
				Logger.log(new StringBuffer().append("TowerDef::loadRangeSprites = ").append(ex).toString());
			}
		}
		return rangeSprites;
	}
}
