package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A monster type, a line of monsters.txt: type health speed reward air hidden spawnDelay sprite
 * bossSprite. speed is in px/s, spawnDelay in ms between two spawns of a wave, reward in gold;
 * the sprites are SpriteLoader ids. Types 0–5 are the monsters, type 6 the path probe.
 */
public final class MonsterDef {
	/**
	 * The sprite of the wave now out, readied by configure(); only one monster type is out at a
	 * time.
	 */
	public static Sprite activeSprite;
	private static Vector defs;
	public int type;
	public int health;
	public int speed;
	public int reward;
	public boolean air;
	public boolean hidden;
	public int spawnDelay;
	public int sprite;
	public int bossSprite;

	public static Vector parseMonsters(DataInputStream in) throws IOException {
		Vector monsters = new Vector();
		FieldReader line;
		while ((line = FieldReader.next(in)) != null) {
			MonsterDef def = new MonsterDef();
			def.type = line.nextInt();
			def.health = line.nextInt();
			def.speed = line.nextInt();
			def.reward = line.nextInt();
			def.air = line.nextBoolean();
			def.hidden = line.nextBoolean();
			def.spawnDelay = line.nextInt();
			def.sprite = line.nextInt();
			def.bossSprite = line.nextInt();
			line.end();
			monsters.addElement(def);
		}
		defs = monsters;
		return monsters;
	}

	/**
	 * Loads the sprite of this type, the boss one for a boss wave.
	 */
	public static void configure(int type, boolean boss) {
		for (int i = 0; i < defs.size(); i++) {
			MonsterDef def = (MonsterDef) defs.elementAt(i);
			if (def.type != type)
				continue;
			try {
				SpriteLoader sl = new SpriteLoader();
				sl.add(boss ? def.bossSprite : def.sprite);
				activeSprite = sl.build()[0];
			} catch (Exception ex) {
				Logger.log(new StringBuffer().append("MonsterDef::configure = ").append(ex).toString());
			}
		}
	}
}
