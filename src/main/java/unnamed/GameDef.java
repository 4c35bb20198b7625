package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One kind of game, a line of game.txt: id folder lives minGold maxGold carryGold rangeChecks
 * waveDelay mobCount spawnCount, then x y (pixels) per spawn point, then towerCount and type x y
 * owner level per starting tower (tiles; owner and level 1-based). Ids: 0 campaign, 1 survival,
 * 2 two players, 3 tutorial (whose tower 0 is the goal tower).
 */
public final class GameDef {
	public int id;
	public String folder;
	public int lives;
	public int minGold;
	public int maxGold;
	public boolean carryGold;
	public boolean rangeChecks;
	public int waveDelay;
	public int mobCount;
	public int spawnCount;
	public int[] spawnXs;
	public int[] spawnYs;
	public int towerCount;
	public int[] towerTypes;
	public int[] towerXs;
	public int[] towerYs;
	public int[] towerOwners;
	public int[] towerLevels;

	public static Vector parseGames(DataInputStream in) throws IOException {
		Vector games = new Vector();
		FieldReader line;
		while ((line = FieldReader.next(in)) != null) {
			GameDef def = new GameDef();
			def.id = line.nextInt();
			def.folder = line.nextString();
			def.lives = line.nextInt();
			def.minGold = line.nextInt();
			def.maxGold = line.nextInt();
			def.carryGold = line.nextBoolean();
			def.rangeChecks = line.nextBoolean();
			def.waveDelay = line.nextInt();
			def.mobCount = line.nextInt();
			def.spawnCount = line.nextInt();
			def.spawnXs = new int[def.spawnCount];
			def.spawnYs = new int[def.spawnCount];
			for (int i = 0; i < def.spawnCount; i++) {
				def.spawnXs[i] = line.nextInt();
				def.spawnYs[i] = line.nextInt();
			}
			def.towerCount = line.nextInt();
			def.towerTypes = new int[def.towerCount];
			def.towerXs = new int[def.towerCount];
			def.towerYs = new int[def.towerCount];
			def.towerOwners = new int[def.towerCount];
			def.towerLevels = new int[def.towerCount];
			for (int i = 0; i < def.towerCount; i++) {
				def.towerTypes[i] = line.nextInt();
				def.towerXs[i] = line.nextInt();
				def.towerYs[i] = line.nextInt();
				def.towerOwners[i] = line.nextInt();
				def.towerLevels[i] = line.nextInt();
			}
			line.end();
			games.addElement(def);
		}
		return games;
	}
}
