/*
 * Runs a tower-defence game: it loads definition files step by step, builds a level from a
 * GameDef, and advances a numbered state machine through update(delta) and render(g) once per
 * frame. Towers live in a Hashtable under small Integer keys that are also written into the tile
 * map, and are mirrored in drawOrder, which is kept sorted by tile row then column. Mobs for the
 * current wave sit in an array and are released one at a time by a spawn timer. A round runs as
 * build phase (4), pan to spawn (10), wave (8), wave end (5), and then either the next level or
 * results (9); level type 2 alternates two players and level type 3 follows a scripted sequence in
 * states 21 to 29. Level progress, lives, gold and towers can be written to and read from one
 * RecordStore record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import ru.newedge.general.MIDlet;

public final class Engine {
	/**
	 * Seeded from the clock; used only to roll each player's starting gold in startLevel.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	/**
	 * Upper bound in milliseconds on the delta that update() passes on, so a long pause advances
	 * the game by at most one 50 ms step.
	 */
	public static int maxFrameTime = 50;
	/**
	 * Colour of the selected tower's level marker and of the hint panel border; invalidColor and
	 * validColor tint the cursor square and the no-build mark.
	 */
	public static int rangeColor = 0x0936;
	public static int invalidColor = 0xFF0000;
	public static int validColor = 0x2080FF;
	/**
	 * State that update() moves to once the map has loaded and the level has started; startLevel
	 * sets it to 3.
	 */
	private static int resumeState;
	/**
	 * Static, so getState() can read it without an instance; every switch in update() and render()
	 * keys on it.
	 */
	private static int state;
	public static String messageText;
	/**
	 * State restored by state 6 when the player dismisses the message opened by openMessage().
	 */
	private static byte messageReturnState;
	private KeyInput input;
	public GameScreen screen;
	/**
	 * Static flag set by startLevel and cleared when results are shown or the last defined level
	 * is passed.
	 */
	public static boolean levelActive;
	/**
	 * Chooses the rules: 0 and 2 read waves from levelDefs, 1 and 3 derive waves from levelIndex,
	 * 2 is the two-player mode, and 3 is the scripted mode that cannot be saved.
	 */
	private static int levelType = 0;
	/**
	 * Points at mainMap or altMap depending on levelType, and is null after reset() until
	 * loadLevel picks one.
	 */
	public TileMap map;
	public TileMap altMap;
	public TileMap mainMap;
	/**
	 * Either 0 or 1; indexes towerColumns, towerRows and waveDelays and picks whose gold getGold()
	 * returns.
	 */
	private int activePlayer = 0;
	/**
	 * Key 0 means no tower: getSelectedTower() returns null for it, getNextTowerKey() returns 0
	 * when keys run out, and putTower() refuses any key at or below 0.
	 */
	private static final Integer noTowerKey = new Integer(0);
	private Integer selectedTowerKey = noTowerKey;
	/**
	 * Recomputed by updateSelection() every frame from the tile under the cursor; gates the build
	 * actions and colours the selector.
	 */
	private boolean canBuild = false;
	/**
	 * Maps each Integer key to its Tower; the same key is stored in the map tile by placeTower, so
	 * both must be changed together.
	 */
	private Hashtable towers;
	private Vector drawOrder;
	private int goldPlayer1 = 0;
	private int goldPlayer2 = 0;
	/**
	 * With GameDef.carryGold these hold the rolled starting gold; beginNextRound() subtracts them
	 * from the players' gold and zeroes them.
	 */
	private int pendingGold1 = 0;
	private int pendingGold2 = 0;
	public int levelIndex;
	private int lives;
	/**
	 * Copied from GameDef.rangeChecks; when true, building on a free tile also requires the tile
	 * to lie inside the range of one of the player's own towers.
	 */
	private boolean rangeChecks;
	/**
	 * Milliseconds: in state 5 it is the pause before the next level, and in state 8 it cycles
	 * from 1000 after the wave is cleared to blink the skip prompt.
	 */
	private int waveTimer = 2000;
	/**
	 * Per-player build-phase countdown in milliseconds, refilled from GameDef.waveDelay by
	 * setupLevel().
	 */
	private int[] waveDelays = null;
	/**
	 * Key-repeat timing for cursor movement: a press moves one tile, holding repeats every 100 ms,
	 * and after 1000 ms of holding every 25 ms.
	 */
	private int holdDelay = 100;
	private int holdAccum = 0;
	private int holdElapsed = 0;
	/**
	 * Only set in level type 3: the first tower of the GameDef, kept off the map and used only to
	 * mark the tile and type the script asks the player to build.
	 */
	private Tower goalTower;
	/**
	 * Phase 0 hides the hint for bannerTimer ms (1500) and phase 1 shows it for 2000 ms; see
	 * updateBanner().
	 */
	private int bannerPhase = 0;
	private int bannerTimer = 1500;
	/**
	 * Wrapped lines of the current hint text, with their total pixel height in hintHeight and top
	 * screen row in hintY.
	 */
	private String[] hintLines;
	private int hintY;
	private int hintStep;
	private int hintHeight;
	private int hintTargetY;
	private int hintTargetX;
	/**
	 * While true the hint arrow keeps pointing at the range edge chosen in chooseHint() instead of
	 * following the cursor.
	 */
	private boolean hintLocked;
	/**
	 * Filled by readState() and applied by startLevel(true) once the map has finished loading,
	 * because the towers must be placed on the map only then.
	 */
	private boolean loadingSaved;
	private int savedIndex;
	private int savedLives;
	private int savedGoldPlayer1;
	private int savedGoldPlayer2;
	private Hashtable savedTowers;
	/**
	 * Per spawn point, the spot computed by findRollPositions(); a mob that reaches its spot gets
	 * rollPassed, which feeds the skip check in updateMobs().
	 */
	private int[] rollX = null;
	private int[] rollY = null;
	/**
	 * Set once every spawned mob is out or past its roll spot; allows the player to fast-forward
	 * the rest of the wave.
	 */
	private boolean waveCleared = false;
	/**
	 * While true, towers stop updating and each mob is stepped eight times per frame.
	 */
	private boolean waveSkipping = false;
	public int pendingTowerType = 0;
	public Mob[] mobs;
	/**
	 * Indices into mobs, re-sorted by posY in drawMobs() so that lower mobs are drawn over higher
	 * ones.
	 */
	public int mobOrder[];
	public int spawnedMobs = 0;
	/**
	 * Counts down on every kill or leak; state 8 ends the wave when it reaches 0.
	 */
	private int remainingMobs = 0;
	private int spawnInterval;
	private int spawnTimer;
	private Sprite[] uiSprites;
	private Sprite[] indicatorSprites;
	/**
	 * Next step for loadNextStep(); drawLoading() shows it as progress out of 20.
	 */
	private int loadStep = 0;
	/**
	 * World pixel shown at the centre of the 132x176 view, which is why positions are drawn at
	 * world minus camera plus 66 and 88.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Cursor tile per player; a tower covers the 2x2 tile square whose top-left tile is this
	 * position.
	 */
	private int[] towerColumns = new int[2];
	private int[] towerRows = new int[2];
	private Vector gameDefs = null;
	private Vector levelDefs = null;
	private Vector towerDefs = null;
	private Vector monsterDefs = null;

	/**
	 * indicatorSprites are loaded here, before any load step, so drawLoading() can show the bar
	 * from the first frame; state is set to 2 after reset(), which sets it to 0.
	 */
	public Engine(GameScreen screen, KeyInput input) {
		hintStep = 0;
		levelActive = false;
		hintLocked = false;
		rangeChecks = false;
		this.screen = screen;
		this.input = input;
		map = null;
		mainMap = new TileMap(this);
		altMap = new TileMap(this);
		try {
			SpriteLoader sl = new SpriteLoader();
			sl.add(19);
			sl.add(18);
			indicatorSprites = sl.build();
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::Constructor() error loading image -> ").append(ex).toString());
		}
		waveDelays = new int[2];
		reset();
		state = 2;
		Logger.log("Engine: Ok");
	}

	/**
	 * Performs one load step per call so the screen can redraw between steps; update() in state 2
	 * calls it until it returns false. Steps 2 to 15 have no case and only advance the counter.
	 * Steps 16 to 19 parse text resources and return false if parsing gave null. After step 19 the
	 * counter is 20, so the next call matches no case, bumps it to 21 and returns false, ending
	 * loading on the 21st call.
	 */
	public final boolean loadNextStep() {
		try {
			switch (loadStep++) {
				case 0: {
					SpriteLoader sl = new SpriteLoader();
					sl.add(14);
					sl.add(6);
					sl.add(7);
					sl.add(17);
					sl.add(16);
					sl.add(15);
					sl.add(8);
					sl.add(9);
					sl.add(21);
					sl.add(20);
					sl.add(22);
					sl.add(23);
					uiSprites = sl.build();
					return true;
				}
				case 1: {
					// If this or the sprite step throws, the outer catch logs it and the method
					// still returns true, so loading carries on.
					TowerDef.init();
					return true;
				}
				case 16: {
					try {
						InputStream in = MIDlet.getInstance().getClass().getResourceAsStream("/monsters.txt");
						DataInputStream dis = new DataInputStream(in);
						monsterDefs = MonsterDef.parseMonsters(dis);
						dis.close();
					} catch (Exception ex) {
						monsterDefs = null;
						Logger.log("global monsters parse error");
					}
					if (monsterDefs == null)
						return false;
					return true;
				}
				case 17: {
					try {
						InputStream in = MIDlet.getInstance().getClass().getResourceAsStream("/levels.txt");
						DataInputStream dis = new DataInputStream(in);
						levelDefs = LevelDef.parseLevels(dis);
						dis.close();
					} catch (Exception ex) {
						levelDefs = null;
						Logger.log(new StringBuffer().append("Engine::init = ").append(ex).toString());
					}
					if (levelDefs == null)
						return false;
					return true;
				}
				case 18: {
					try {
						InputStream in = MIDlet.getInstance().getClass().getResourceAsStream("/towers.txt");
						DataInputStream dis = new DataInputStream(in);
						towerDefs = TowerDef.parseTowers(dis);
						dis.close();
					} catch (Exception ex) {
						towerDefs = null;
						Logger.log(new StringBuffer().append("Engine::init = ").append(ex).toString());
					}
					if (towerDefs == null)
						return false;
					return true;
				}
				case 19: {
					try {
						InputStream in = MIDlet.getInstance().getClass().getResourceAsStream("/game.txt");
						DataInputStream dis = new DataInputStream(in);
						gameDefs = GameDef.parseGames(dis);
						dis.close();
					} catch (Exception ex) {
						gameDefs = null;
						Logger.log(new StringBuffer().append("Engine::init = ").append(ex).toString());
					}
					if (gameDefs == null)
						return false;
					return true;
				}
			}
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::init() error -> ").append(ex).toString());
		}
		// Reached only by the steps with no case or after an exception in steps 0 and 1.
		if (loadStep < 20)
			return true;
		return false;
	}

	/**
	 * Linear search by type; returns null when absent, and most callers dereference the result
	 * directly.
	 */
	public final TowerDef getTowerDef(int id) {
		for (int i = 0; i < towerDefs.size(); i++) {
			if (((TowerDef) towerDefs.elementAt(i)).type == id)
				return (TowerDef) towerDefs.elementAt(i);
		}
		Logger.log(new StringBuffer().append("cant find tower info m_type - ").append(id).toString());
		return null;
	}

	public final MonsterDef getMonsterDef(int id) {
		for (int i = 0; i < monsterDefs.size(); i++) {
			if (((MonsterDef) monsterDefs.elementAt(i)).type == id)
				return (MonsterDef) monsterDefs.elementAt(i);
		}
		Logger.log(new StringBuffer().append("cant find monster m_type - ").append(id).toString());
		return null;
	}

	public final GameDef getGameDef(int id) {
		for (int i = 0; i < gameDefs.size(); i++) {
			if (((GameDef) gameDefs.elementAt(i)).id == id)
				return (GameDef) gameDefs.elementAt(i);
		}
		Logger.log(new StringBuffer().append("cant find game m_type - ").append(id).toString());
		return null;
	}

	/**
	 * Indexes levelDefs directly, so an index at or past its size throws.
	 */
	public final LevelDef getLevelDef(int index) {
		return (LevelDef) levelDefs.elementAt(index);
	}

	/**
	 * A negative type loads save record save, and levelType becomes the saved type or -1 if
	 * reading failed; with -1, getGameDef finds nothing, lvl.folder throws, and the catch leaves
	 * state at 0 from reset(). Otherwise the map starts loading and state 1 waits for it before
	 * startLevel runs.
	 */
	public final void loadLevel(int type, int save) {
		try {
			reset();
			if (type < 0) {
				loadingSaved = true;
				levelType = loadGame(save);
			} else {
				loadingSaved = false;
				levelType = type;
			}
			GameDef lvl = getGameDef(levelType);
			// Type 2 has its own TileMap instance; types 0, 1 and 3 share mainMap.
			switch (levelType) {
				case 0:
				case 1:
				case 3: {
					map = mainMap;
					break;
				}
				case 2: {
					map = altMap;
					break;
				}
			}
			map.load(new StringBuffer().append("/").append(lvl.folder).toString());
			state = 1;
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::load = ").append(ex).toString());
		}
	}

	/**
	 * Drops towers, draw order, goal tower and map contents so a new level starts from nothing;
	 * state becomes 0, so callers that need another state set it afterwards.
	 */
	public final void reset() {
		if (drawOrder != null) {
			drawOrder.removeAllElements();
		}
		drawOrder = null;
		goalTower = null;
		loadingSaved = false;
		map = null;
		mainMap.clear();
		altMap.clear();
		towers = new Hashtable();
		cameraX = 0;
		cameraY = 0;
		hintTargetX = 0;
		hintTargetY = 0;
		rangeChecks = false;
		state = 0;
		System.gc();
		hintStep = 0;
	}

	/**
	 * Saving needs at least one completed level, lives left, and a level type other than 3.
	 */
	public final boolean canSave() {
		if (levelIndex <= 0 || lives <= 0 || levelType == 3)
			return false;
		return true;
	}

	/**
	 * Returns the record id written, or -1. With a non-negative saveId it overwrites that record;
	 * if setRecord throws, for example because the id does not exist, the data is appended as a
	 * new record instead. The store is closed in finally on every path.
	 */
	public final int saveGame(int saveId) {
		if (!canSave())
			return -1;
		int slot = -1;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("TDStorage01", true);
			if (store != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				if (writeState(dos)) {
					byte[] raw = baos.toByteArray();
					if (saveId >= 0) {
						try {
							store.setRecord(saveId, raw, 0, raw.length);
							slot = saveId;
						} catch (Exception ex) {
							slot = store.addRecord(raw, 0, raw.length);
						}
					} else {
						slot = store.addRecord(raw, 0, raw.length);
					}
				}
				Logger.log(new StringBuffer().append("engine storage is: ").append(slot).toString());
			}
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::saveEngine = ").append(ex).toString());
			slot = -1;
		} finally {
			closeStore(store);
		}
		return slot;
	}

	/**
	 * Record layout, which readState() must read in the same order: levelType, levelIndex, lives,
	 * both gold values, tower count, then key, tileX, tileY, level, type and owner for each tower.
	 * pendingGold is not stored.
	 */
	private boolean writeState(DataOutputStream dos) {
		if (!canSave())
			return false;
		try {
			dos.writeInt(levelType);
			dos.writeInt(levelIndex);
			dos.writeInt(lives);
			dos.writeInt(goldPlayer1);
			dos.writeInt(goldPlayer2);
			dos.writeInt(towers.size());
			Enumeration e = towers.elements();
			Enumeration k = towers.keys();
			// Both enumerations are advanced once per tower so that each element is written with
			// the key at the same position.
			while (e.hasMoreElements()) {
				Tower t = (Tower) e.nextElement();
				Integer key = (Integer) k.nextElement();
				dos.writeInt(key.intValue());
				dos.writeInt(t.tileX);
				dos.writeInt(t.tileY);
				dos.writeInt(t.level);
				dos.writeInt(t.type);
				dos.writeInt(t.owner);
			}
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::saveToStorage = ").append(ex).toString());
			return false;
		}
		return true;
	}

	/**
	 * Returns the saved levelType or -1. The other values go only into the saved fields;
	 * startLevel(true) applies them after the map loads. An invalid record id makes getRecord
	 * throw, which also yields -1.
	 */
	public final int loadGame(int saveId) {
		int slot = -1;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("TDStorage01", true);
			if (store != null && store.getNumRecords() > 0) {
				byte data[] = store.getRecord(saveId);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				slot = readState(dis);
			}
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::loadEngine = ").append(ex).toString());
			slot = -1;
		} finally {
			closeStore(store);
		}
		return slot;
	}

	/** Closes a store that saveGame() or loadGame() opened, whether or not the record was read or written. */
	private void closeStore(RecordStore store) {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::closeStore = ").append(ex).toString());
		}
	}

	/**
	 * Rebuilds each tower with its saved level and owner but does not place it on the map, since
	 * the map may not be loaded yet.
	 */
	private int readState(DataInputStream dis) {
		int type;
		try {
			type = dis.readInt();
			savedIndex = dis.readInt();
			savedLives = dis.readInt();
			savedGoldPlayer1 = dis.readInt();
			savedGoldPlayer2 = dis.readInt();
			int towersCount = dis.readInt();
			savedTowers = new Hashtable();
			for (int i = 0; i < towersCount; i++) {
				int key = dis.readInt();
				int tx = dis.readInt();
				int ty = dis.readInt();
				int lvl = dis.readInt();
				int tt = dis.readInt();
				int owner = dis.readInt();
				Tower t = new Tower(tt, tx, ty, this, owner);
				t.setLevel(lvl);
				savedTowers.put(new Integer(key), t);
			}
			Logger.log(">> Engine loaded successfully!");
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::loadFromStorage = ").append(ex).toString());
			type = -1;
		}
		return type;
	}

	/**
	 * Called from update() once the map has finished loading. A new game rolls gold, sets lives
	 * and places the GameDef towers; a loaded game restores the saved values and puts each tower
	 * on the map under its saved key. Both paths then move each player's cursor next to a spawn
	 * point and build the first wave.
	 */
	private void startLevel(boolean loading) {
		try {
			levelActive = true;
			spawnedMobs = 0;
			if (drawOrder != null) {
				drawOrder.removeAllElements();
				drawOrder = null;
			}
			GameDef def = getGameDef(levelType);
			rangeChecks = def.rangeChecks;
			goalTower = null;
			int i;
			Tower tower;
			if (!loading) {
				levelIndex = 0;
				lives = def.lives;
				// Uniform roll in minGold..maxGold: with 100 and 150 the modulus is 51, giving 100
				// + (0..50).
				goldPlayer1 = def.minGold + Math.abs(random.nextInt()) % (def.maxGold - def.minGold + 1);
				goldPlayer2 = def.minGold + Math.abs(random.nextInt()) % (def.maxGold - def.minGold + 1);
				if (def.carryGold) {
					pendingGold1 = goldPlayer1;
					pendingGold2 = goldPlayer2;
				} else {
					pendingGold1 = 0;
					pendingGold2 = 0;
				}
				if (levelType == 3) {
					// GameDef owners and levels are stored from 1, hence the -1. In type 3, entry
					// 0 becomes the goal tower and is not placed, so only entries from 1 are
					// built.
					goalTower = new Tower(def.towerTypes[0], def.towerXs[0], def.towerYs[0], this, def.towerOwners[0] - 1);
					for (i = 1; i < def.towerCount; i++) {
						tower = new Tower(def.towerTypes[i], def.towerXs[i], def.towerYs[i], this, def.towerOwners[i] - 1);
						tower.setLevel(def.towerLevels[i] - 1);
						putTower(getNextTowerKey(), tower);
					}
				} else {
					for (i = 0; i < def.towerCount; i++) {
						tower = new Tower(def.towerTypes[i], def.towerXs[i], def.towerYs[i], this, def.towerOwners[i] - 1);
						tower.setLevel(def.towerLevels[i] - 1);
						putTower(getNextTowerKey(), tower);
					}
				}
			} else {
				levelIndex = savedIndex;
				lives = savedLives;
				goldPlayer1 = savedGoldPlayer1;
				goldPlayer2 = savedGoldPlayer2;
				towers = savedTowers;
				Enumeration e = towers.elements();
				Enumeration k = towers.keys();
				while (e.hasMoreElements()) {
					tower = (Tower) e.nextElement();
					Integer key = (Integer) k.nextElement();
					// key.byteValue() restores the key exactly, since getNextTowerKey() never
					// hands out keys above 127.
					map.placeTower(tower.tileX, tower.tileY, key.byteValue());
					addToDrawOrder(tower);
				}
			}
			// The cursor starts one tile up and left of each spawn point; towerColumns has two
			// entries, so the GameDef may have at most two spawn points.
			for (i = 0; i < def.spawnXs.length; i++) {
				towerColumns[i] = (def.spawnXs[i] >> TileMap.tileShift) - 1;
				towerRows[i] = (def.spawnYs[i] >> TileMap.tileShift) - 1;
			}
			setupLevel();
			resumeState = 3;
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::start = ").append(ex).toString());
		}
	}

	/**
	 * Builds the mob array for the wave at levelIndex and refills both build countdowns. Types 0
	 * and 2 read the LevelDef, type 2 doubling the count for two players; types 1 and 3 cycle six
	 * monster types and raise the level every six waves, so index 13 gives type 13 % 6 = 1 and
	 * level 13 / 6 = 2.
	 */
	private void setupLevel() {
		try {
			activePlayer = 0;
			waveCleared = false;
			waveSkipping = false;
			boolean boss = false;
			mobs = null;
			bannerTimer = 1500;
			bannerPhase = 0;
			GameDef def = getGameDef(levelType);
			int monsterType = 0;
			int monsterLevel = 0;
			int monsterCount = 0;
			switch (levelType) {
				case 0: {
					monsterType = getLevelDef(levelIndex).monsterType;
					monsterLevel = getLevelDef(levelIndex).monsterLevel;
					monsterCount = getLevelDef(levelIndex).monsterCount;
					boss = getLevelDef(levelIndex).boss;
					break;
				}
				case 1:
				case 3: {
					monsterType = levelIndex % 6;
					monsterLevel = levelIndex / 6;
					monsterCount = def.mobCount;
					boss = false;
					break;
				}
				case 2: {
					monsterType = getLevelDef(levelIndex).monsterType;
					monsterLevel = getLevelDef(levelIndex).monsterLevel;
					monsterCount = getLevelDef(levelIndex).monsterCount * 2;
					boss = getLevelDef(levelIndex).boss;
					break;
				}
			}
			Logger.log(new StringBuffer().append("m_type - ").append(monsterType).append(" lvl ").append(monsterLevel).append(" cnt ")
					.append(monsterCount).toString());
			MonsterDef.configure(monsterType, boss);
			mobs = new Mob[monsterCount];
			mobOrder = new int[monsterCount];
			int spawnSlot = 0;
			// Mobs are spread round-robin over spawn points: five mobs over two points use slots
			// 0, 1, 0, 1, 0.
			for (int i = 0; i < monsterCount; i++) {
				mobs[i] = new Mob(monsterType, monsterLevel, this, def.spawnXs[spawnSlot], def.spawnYs[spawnSlot], spawnSlot);
				mobs[i].setBoss(boss);
				mobOrder[i] = i;
				spawnSlot = (spawnSlot + 1) % def.spawnCount;
			}
			spawnInterval = getMonsterDef(monsterType).spawnDelay;
			spawnTimer = 0;
			remainingMobs = monsterCount;
			waveDelays[0] = def.waveDelay * 1000;
			waveDelays[1] = def.waveDelay * 1000;
			// Not on the first wave, so menu selections are reset only between waves.
			if (levelIndex > 0)
				screen.resetSelections(0);
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::fillNextLevel = ").append(ex).toString());
		}
		System.gc();
	}

	/**
	 * Advances levelIndex and removes towers flagged pendingRemoval. Keys are collected first and
	 * removed afterwards, so the Hashtable is not changed while it is being enumerated. A tower
	 * stays if the map refuses to remove it.
	 */
	private void completeLevel() {
		mobs = null;
		levelIndex++;
		waveCleared = false;
		waveSkipping = false;
		Vector doomed = new Vector();
		Enumeration e = towers.elements();
		Enumeration k = towers.keys();
		while (e.hasMoreElements()) {
			Tower t = (Tower) e.nextElement();
			Integer key = (Integer) k.nextElement();
			if (t.pendingRemoval)
				doomed.addElement(key);
		}
		for (int i = 0; i < doomed.size(); i++) {
			Integer key = (Integer) doomed.elementAt(i);
			Tower t = (Tower) towers.get(key);
			if (map.removeTower(t.tileX, t.tileY)) {
				removeFromDrawOrder(t);
				towers.remove(key);
			}
		}
		Logger.log(new StringBuffer().append("deleted [").append(doomed.size()).append("] towers").toString());
	}

	/**
	 * Each kill pays the given player and counts toward the end of the wave.
	 */
	public final void onMobKilled(int reward, int player) {
		addGold(player, reward);
		remainingMobs--;
	}

	/**
	 * A leak costs one life, or all of them when gameOver is true; either way it counts toward the
	 * end of the wave.
	 */
	public final void onMobLeaked(boolean gameOver) {
		if (gameOver) {
			lives = 0;
		} else {
			lives--;
		}
		remainingMobs--;
	}

	/**
	 * False with nothing selected. True for a utility tower; for a combat tower, true only when
	 * the active player owns at least two non-utility towers, so the last one cannot be sold.
	 */
	public final boolean canSellSelected() {
		if (selectedTowerKey.intValue() == 0)
			return false;
		Tower selected = getSelectedTower();
		if (TowerDef.isUtility(selected.type))
			return true;
		int combatCount = 0;
		for (Enumeration e = towers.elements(); e.hasMoreElements();) {
			Tower t = (Tower) e.nextElement();
			if (t.owner == activePlayer && !TowerDef.isUtility(t.type)) {
				combatCount++;
				if (combatCount > 1)
					return true;
			}
		}
		return false;
	}

	/**
	 * Half of everything paid for the tower: with costs 10, 15, 20 at level 1 the sum is 25, and
	 * 25 >> 1 gives 12.
	 */
	private int getSellValue(int type, int level) {
		int total = 0;
		TowerDef info = getTowerDef(type);
		for (int i = 0; i <= level; i++) {
			total += info.costs[i];
		}
		return total >> 1;
	}

	/**
	 * With no selection, towers.get returns null and the exception is turned into 0.
	 */
	public final int getSellPrice() {
		try {
			Tower t = (Tower) towers.get(selectedTowerKey);
			return getSellValue(t.type, t.level);
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::getTowerSellPrice = ").append(ex).toString());
			return 0;
		}
	}

	/**
	 * The map must accept the tile before the tower enters towers and drawOrder, so all three stay
	 * consistent.
	 */
	private void putTower(byte key, Tower t) {
		if (key <= 0)
			return;
		try {
			if (map.placeTower(t.tileX, t.tileY, key)) {
				towers.put(new Integer(key), t);
				addToDrawOrder(t);
			}
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::putTower = ").append(ex).toString());
		}
	}

	/**
	 * The refund goes to activePlayer; findTowerKey only selects towers that player owns.
	 */
	public final void sellTower() {
		try {
			Tower t = (Tower) towers.get(selectedTowerKey);
			if (map.removeTower(t.tileX, t.tileY)) {
				addGold(activePlayer, getSellValue(t.type, t.level));
				removeFromDrawOrder(t);
				towers.remove(selectedTowerKey);
			}
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::sellTower = ").append(ex).toString());
		}
	}

	public final boolean canUpgradeSelected() {
		if (selectedTowerKey.intValue() == 0)
			return false;
		Tower t = (Tower) towers.get(selectedTowerKey);
		return t.canUpgrade();
	}

	/**
	 * Throws when level is past the last entry in costs.
	 */
	private int getLevelCost(int type, int level) {
		TowerDef info = getTowerDef(type);
		return info.costs[level];
	}

	/**
	 * At the top level costs[level + 1] is out of range, and the catch returns 0.
	 */
	public final int getUpgradeCost() {
		try {
			Tower t = (Tower) towers.get(selectedTowerKey);
			return getLevelCost(t.type, t.level + 1);
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::getTowerUpgradePrice = ").append(ex).toString());
			return 0;
		}
	}

	/**
	 * Gold is deducted first; if the cost lookup throws, neither gold nor level changes.
	 */
	public final void upgradeTower() {
		try {
			Tower t = (Tower) towers.get(selectedTowerKey);
			addGold(activePlayer, -getLevelCost(t.type, t.level + 1));
			t.setLevel(t.level + 1);
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::upgradeTower = ").append(ex).toString());
		}
	}

	private void removeFromDrawOrder(Tower t) {
		if (drawOrder == null)
			return;
		drawOrder.removeElement(t);
	}

	/**
	 * Insertion from the tail keeps drawOrder ascending by tileY, then tileX, so towers lower on
	 * screen are drawn over higher ones. The scan steps back over every tower in a later row, or
	 * in the same row further right, and inserts after the first one that is not. With rows 2, 5,
	 * 7 and a new tower in row 5 further right, the row 7 tower is passed and the new one goes at
	 * index 2.
	 */
	private void addToDrawOrder(Tower t) {
		if (drawOrder == null) {
			drawOrder = new Vector();
			drawOrder.addElement(t);
		} else {
			int tail = drawOrder.size();
			int pos = tail - 1;
			while (pos >= 0) {
				Tower other = (Tower) drawOrder.elementAt(pos);
				Logger.log(new StringBuffer().append(">> Check: ").append(t.tileX).append(":").append(t.tileY).append(" <> ").append(other.tileX)
						.append(":").append(other.tileY).append(";").toString());
				if (other.tileY > t.tileY) {
					tail = pos;
					pos--;
				} else if (other.tileY == t.tileY) {
					if (other.tileX > t.tileX) {
						tail = pos;
						pos--;
					} else {
						pos = -1;
					}
				} else {
					pos = -1;
				}
			}
			drawOrder.insertElementAt(t, tail);
		}
	}

	/**
	 * In the cursor states the arrow keys move the active player's cursor, with key repeat, and
	 * the camera heads for the centre of the cursor's 2x2 square; in other states held keys push
	 * the target one tile away from the current camera. The target is then clamped so the 132x176
	 * view stays inside the map: a 400-pixel-wide map allows camera X from 66 to 334.
	 */
	public final void updateCamera(long delta) {
		int targetX;
		int targetY;
		if (state == 4 || state == 21 || state == 22 || state == 25 || state == 27) {
			// Each axis direction accepts either of two key codes: a fresh press moves one tile
			// and resets the repeat timers, and a hold moves one tile each time holdAccum reaches
			// holdDelay.
			if (input.wasPressed(2048) || input.wasPressed(32)) {
				holdAccum = 0;
				holdElapsed = 0;
				holdDelay = 100;
				if (towerColumns[activePlayer] > 0) {
					towerColumns[activePlayer]--;
				}
			} else if (input.isHeld(2048) || input.isHeld(32)) {
				holdAccum += delta;
				holdElapsed += delta;
				if (holdElapsed >= 1000) {
					holdDelay = 25;
				}
				if (holdAccum >= holdDelay) {
					if (towerColumns[activePlayer] > 0) {
						towerColumns[activePlayer]--;
					}
					holdAccum = 0;
				}
			}
			if (input.wasPressed(8192) || input.wasPressed(64)) {
				holdAccum = 0;
				holdElapsed = 0;
				holdDelay = 100;
				if (towerColumns[activePlayer] < map.columns - 1) {
					towerColumns[activePlayer]++;
				}
			} else if (input.isHeld(8192) || input.isHeld(64)) {
				holdAccum += delta;
				holdElapsed += delta;
				if (holdElapsed >= 1000) {
					holdDelay = 25;
				}
				if (holdAccum >= holdDelay) {
					if (towerColumns[activePlayer] < map.columns - 1) {
						towerColumns[activePlayer]++;
					}
					holdAccum = 0;
				}
			}
			if (input.wasPressed(512) || input.wasPressed(8)) {
				holdAccum = 0;
				holdElapsed = 0;
				holdDelay = 100;
				if (towerRows[activePlayer] > 0) {
					towerRows[activePlayer]--;
				}
			} else if (input.isHeld(512) || input.isHeld(8)) {
				holdAccum += delta;
				holdElapsed += delta;
				if (holdElapsed >= 1000) {
					holdDelay = 25;
				}
				if (holdAccum >= holdDelay) {
					if (towerRows[activePlayer] > 0) {
						towerRows[activePlayer]--;
					}
					holdAccum = 0;
				}
			}
			if (input.wasPressed(32768) || input.wasPressed(16)) {
				holdAccum = 0;
				holdElapsed = 0;
				holdDelay = 100;
				if (towerRows[activePlayer] < map.rows - 1) {
					towerRows[activePlayer]++;
				}
			} else if (input.isHeld(32768) || input.isHeld(16)) {
				holdAccum += delta;
				holdElapsed += delta;
				if (holdElapsed >= 1000) {
					holdDelay = 25;
				}
				if (holdAccum >= holdDelay) {
					if (towerRows[activePlayer] < map.rows - 1) {
						towerRows[activePlayer]++;
					}
					holdAccum = 0;
				}
			}
			// + binds tighter than <<, so this is (column + 1) << tileShift, the centre of the 2x2
			// square: column 3 with shift 4 gives 64.
			targetX = towerColumns[activePlayer] + 1 << GameConstants.tileShift;
			targetY = towerRows[activePlayer] + 1 << GameConstants.tileShift;
		} else {
			targetX = cameraX;
			targetY = cameraY;
			if (input.isHeld(2048) || input.isHeld(32)) {
				targetX -= GameConstants.tileSize;
			}
			if (input.isHeld(8192) || input.isHeld(64)) {
				targetX += GameConstants.tileSize;
			}
			if (input.isHeld(512) || input.isHeld(8)) {
				targetY -= GameConstants.tileSize;
			}
			if (input.isHeld(32768) || input.isHeld(16)) {
				targetY += GameConstants.tileSize;
			}
		}
		if (targetX < 66) {
			targetX = 66;
		}
		if (targetX > map.pixelWidth - 66) {
			targetX = map.pixelWidth - 66;
		}
		if (targetY < 88) {
			targetY = 88;
		}
		if (targetY > map.pixelHeight - 88) {
			targetY = map.pixelHeight - 88;
		}
		moveCamera(delta, targetX, targetY);
	}

	/**
	 * Moves the camera at 300 pixels per second on each axis, stopping exactly on the target: a 50
	 * ms frame moves 15 pixels. The early return only skips the remaining Y branch.
	 */
	private void moveCamera(long delta, int targetX, int targetY) {
		int step = (int) (delta * 300L) / 1000;
		if (cameraX != targetX) {
			if (cameraX < targetX) {
				cameraX += step;
				if (cameraX > targetX) {
					cameraX = targetX;
				}
			} else {
				cameraX -= step;
				if (cameraX < targetX) {
					cameraX = targetX;
				}
			}
		}
		if (cameraY != targetY) {
			if (cameraY < targetY) {
				cameraY += step;
				if (cameraY > targetY) {
					cameraY = targetY;
					return;
				}
			} else {
				cameraY -= step;
				if (cameraY < targetY) {
					cameraY = targetY;
				}
			}
		}
	}

	/**
	 * A tower matches only when its top-left tile equals the cursor and it belongs to owner, so
	 * one player can never select the other player's tower.
	 */
	private Integer findTowerKey(int tx, int ty, int owner) {
		Enumeration e = towers.elements();
		Enumeration k = towers.keys();
		while (e.hasMoreElements()) {
			Tower t = (Tower) e.nextElement();
			Integer key = (Integer) k.nextElement();
			if (t.tileX == tx && t.tileY == ty && t.owner == owner) {
				return key;
			}
		}
		return noTowerKey;
	}

	/**
	 * Returns true when checks are off; otherwise the tile centre must be within range of one of
	 * owner's towers, so with no own towers it returns false.
	 */
	private boolean isPlacementClear(int owner, int tx, int ty) {
		if (!rangeChecks)
			return true;
		int px = tx + 1 << GameConstants.tileShift;
		int py = ty + 1 << GameConstants.tileShift;
		for (Enumeration e = towers.elements(); e.hasMoreElements();) {
			Tower t = (Tower) e.nextElement();
			if (t.owner == owner && distanceSquared(t.centerX(), t.centerY(), px, py) <= t.range() * t.range()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * In state 7 the pending tower type decides the rule: path towers need a tile isBuildable
	 * accepts, others need a free tile that passes isPlacementClear. Outside state 7 either kind
	 * of tile is enough.
	 */
	private void updateSelection(int owner) {
		int tx = towerColumns[activePlayer];
		int ty = towerRows[activePlayer];
		selectedTowerKey = findTowerKey(tx, ty, owner);
		if (state == 7) {
			TowerDef info = getTowerDef(pendingTowerType);
			canBuild = (map.isBuildable(tx, ty) && info.onPath)
					|| ((!info.onPath && map.isFreeTile(tx, ty) && isPlacementClear(owner, tx, ty)));
		} else {
			canBuild = map.isBuildable(tx, ty) || ((map.isFreeTile(tx, ty) && isPlacementClear(owner, tx, ty)));
		}
	}

	/**
	 * Returns the index of a live, in-range mob the tower can hit, or -1. Utility towers skip
	 * hidden mobs. The first candidate is taken at once in modes 0 and 4; in modes 1 to 3 a later
	 * candidate is preferred if it is slowed and not stunned, not weakened, or not stunned,
	 * respectively, and otherwise the first candidate stands. A null mobs array ends in the catch
	 * with -1.
	 */
	private int findTargetMob(Tower t) {
		int bestIndex = -1;
		try {
			for (int i = 0; i < mobs.length; i++) {
				boolean match = false;
				if (mobs[i].isHidden && TowerDef.isUtility(t.type)) {
					match = false;
				} else {
					match = ((t.targetsAir && mobs[i].isAir) || (t.targetsGround && !mobs[i].isAir));
				}
				if (!mobs[i].isAlive() || match == false) {
					continue;
				}
				if (!isMobInRange(t, mobs[i])) {
					continue;
				}
				if (bestIndex < 0) {
					bestIndex = i;
					if (t.targetMode == 0 || t.targetMode == 4)
						return bestIndex;
					continue;
				}
				switch (t.targetMode) {
					case 1: {
						if (mobs[i].isStunned() == false && mobs[i].isSlowed()) {
							return i;
						}
						break;
					}
					case 2: {
						if (mobs[i].isWeakened() == false) {
							return i;
						}
						break;
					}
					case 3: {
						if (mobs[i].isStunned() == false) {
							return i;
						}
						break;
					}
				}
			}
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::getBestMob = ").append(ex).toString());
		}
		return bestIndex;
	}

	/**
	 * Squared distance, compared against the squared range, so no square root is needed.
	 */
	private int distanceSquared(int x1, int y1, int x2, int y2) {
		return (((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)));
	}

	/**
	 * Towers pause entirely while the wave is being fast-forwarded.
	 */
	private void updateTowers(long delta) {
		if (waveSkipping)
			return;
		Tower t;
		for (Enumeration e = towers.elements(); e.hasMoreElements();) {
			t = (Tower) e.nextElement();
			t.update(delta);
			if (t.needsTarget()) {
				int idx = findTargetMob(t);
				if (idx >= 0) {
					t.assignTarget(mobs[idx]);
				}
			}
		}
	}

	/**
	 * Each axis difference is squared and compared with tileSize, not with its square, so the
	 * window is small: if tileSize were 16, the mob must be within 3 pixels on both axes.
	 */
	private void checkRollPosition(Mob m) {
		int index = m.rollIndex;
		if (((m.posX - rollX[index]) * (m.posX - rollX[index])) < GameConstants.tileSize) {
			if (((m.posY - rollY[index]) * (m.posY - rollY[index])) < GameConstants.tileSize) {
				m.rollPassed = true;
				Logger.log(new StringBuffer().append(">> Mob passed roll posotion ").append(index).toString());
			}
		}
	}

	/**
	 * At most one mob spawns per frame, once spawnTimer passes spawnInterval. waveStatus ends at
	 * -1 if a live mob has not yet passed its roll spot, at 1 if live mobs exist and all have
	 * passed it, and at 0 with no live mob. When all mobs have spawned and the status is 1, the
	 * wave counts as cleared.
	 */
	private void updateMobs(long delta) {
		if (spawnedMobs < mobs.length) {
			spawnTimer += (int) delta;
			if (spawnTimer > spawnInterval) {
				spawnTimer = 0;
				mobs[spawnedMobs].spawn();
				spawnedMobs++;
			}
		}
		int waveStatus = 0;
		int i = 0;
		while (i < spawnedMobs) {
			if (waveSkipping == false) {
				mobs[i].update(delta);
				if (mobs[i].isAlive()) {
					if (!mobs[i].rollPassed) {
						checkRollPosition(mobs[i]);
					}
					if (waveStatus >= 0) {
						if (!mobs[i].rollPassed) {
							waveStatus = -1;
						} else {
							waveStatus = 1;
						}
					}
				}
			} else {
				// Fast-forward steps each spawned mob eight times with the same delta and skips
				// the roll-spot bookkeeping.
				int waveSpeed = 8;
				for (int t = 0; t < waveSpeed; t++) {
					mobs[i].update(delta);
				}
			}
			i++;
		}
		if (waveCleared == false && waveSkipping == false && spawnedMobs == mobs.length && waveStatus == 1) {
			waveCleared = true;
			// chooseHint() increments hintStep before use, so the next hint is step 9, whose wave
			// branch tells about the cleared wave.
			hintStep = 8;
			bannerTimer = 1500;
			bannerPhase = 0;
		}
	}

	/**
	 * Outside multiplayer the player is always 0.
	 */
	public final void switchPlayer() {
		if (isMultiplayer()) {
			activePlayer = 1 - activePlayer;
		} else {
			activePlayer = 0;
		}
	}

	private boolean isMobInRange(Tower t, Mob m) {
		return distanceSquared(t.centerX(), t.centerY(), m.posX, m.posY) <= t.range() * t.range();
	}

	/**
	 * Sends a dummy mob of type 6 down each spawn's path, using update(0) until it is no longer
	 * alive. impact is set when any tower of a kind other than 3 reaches the dummy; a later check
	 * against a tower that does not reach it records the dummy's position and clears the flag. The
	 * last recorded position becomes the roll spot, or the spawn point if none was recorded.
	 */
	private void findRollPositions() {
		waveCleared = false;
		waveSkipping = false;
		GameDef def = getGameDef(levelType);
		rollX = new int[def.spawnCount];
		rollY = new int[def.spawnCount];
		for (int i = 0; i < def.spawnCount; i++) {
			rollX[i] = def.spawnXs[i];
			rollY[i] = def.spawnYs[i];
		}
		boolean impact = false;
		for (int idx = 0; idx < def.spawnCount; idx++) {
			// a dummy mob walks the path to find where it leaves the towers' reach
			Mob dummy = new Mob(6, 0, this, rollX[idx], rollY[idx], idx);
			while (dummy.isAlive()) {
				Tower t;
				for (Enumeration e = towers.elements(); e.hasMoreElements();) {
					t = (Tower) e.nextElement();
					if (t.kind == 3)
						continue;
					if (isMobInRange(t, dummy)) {
						impact = true;
						continue;
					}
					if (impact) {
						rollX[idx] = dummy.posX;
						rollY[idx] = dummy.posY;
						impact = false;
					}
				}
				dummy.update(0);
			}
			Logger.log(new StringBuffer().append("Engine::runDummy - found position: ").append(rollX[idx]).append(", ").append(rollY[idx])
					.toString());
		}
	}

	/**
	 * Toggles between hidden and shown phases; a new hint is picked only when the hint becomes
	 * visible.
	 */
	private void updateBanner(long delta) {
		if (bannerPhase == 0) {
			bannerTimer -= (int) delta;
			if (bannerTimer <= 0) {
				bannerPhase = 1;
				bannerTimer = 2000;
				chooseHint();
			}
		} else if (bannerPhase == 1) {
			bannerTimer -= (int) delta;
			if (bannerTimer <= 0) {
				bannerPhase = 0;
				bannerTimer = 1500;
			}
		}
	}

	/**
	 * Delta is capped first, so every state sees at most maxFrameTime ms. The labelled block lets
	 * break states skip the goal-tower code after the switch, while a plain break in cases 23 and
	 * 24 leaves only the switch and runs that code.
	 */
	public final void update(long delta) {
		if (delta > maxFrameTime) {
			delta = maxFrameTime;
		}
		try {
			states: {
				switch (state) {
					case 1: {
						// Only on platform 8 does this start the level and move on to resumeState;
						// otherwise control goes to the screen and the state stays 1.
						if (map.isLoaded()) {
							map.finishLoad();
							if (GameConstants.platform == 8) {
								startLevel(loadingSaved);
								state = resumeState;
							} else {
								screen.changeState(0);
							}
						}
						break states;
					}
					case 2: {
						if (!loadNextStep()) {
							screen.finishLoading();
						}
						break states;
					}
					case 3: {
						activePlayer = 0;
						// Snaps the camera, without easing, onto the first player's cursor,
						// clamped as in updateCamera().
						cameraX = towerColumns[activePlayer] + 1 << GameConstants.tileShift;
						cameraY = towerRows[activePlayer] + 1 << GameConstants.tileShift;
						if (cameraX < 66) {
							cameraX = 66;
						}
						if (cameraX > map.pixelWidth - 66) {
							cameraX = map.pixelWidth - 66;
						}
						if (cameraY < 88) {
							cameraY = 88;
						}
						if (cameraY > map.pixelHeight - 88) {
							cameraY = map.pixelHeight - 88;
						}
						Logger.log(new StringBuffer().append("init camera at: ").append(cameraX).append(" : ").append(cameraY).toString());
						// Level type 3 opens its first scripted message, which returns to state
						// 21.
						if (levelType == 3) {
							openMessage(Texts.strings[153], (byte) 21);
							break states;
						}
						state = 4;
						break states;
					}
					case 4: {
						updateCamera(delta);
						updateSelection(activePlayer);
						updateTowers(delta);
						map.updateView((int) delta, (short) cameraX, (short) cameraY);
						if (GameScreen.hintsEnabled) {
							updateBanner(delta);
						}
						// A confirm on one of the player's towers opens screen state 12; on an
						// empty tile it opens 11 only if a key is free and canBuild holds.
						if (input.wasPressed(4) || input.wasPressed(4096) || input.wasPressed(1)) {
							Tower current = getSelectedTower();
							if (current != null) {
								screen.changeState(12);
							} else if (getNextTowerKey() != 0 && canBuild) {
								screen.changeState(11);
							}
						}
						if (input.wasPressed(2)) {
							screen.changeState(14);
						}
						// In multiplayer, player 0 timing out hands the turn to player 1, and the
						// round starts when player 1 times out.
						waveDelays[activePlayer] = (int) (waveDelays[activePlayer] - delta);
						if (waveDelays[activePlayer] <= 0) {
							if (!isMultiplayer()) {
								beginNextRound();
							} else if (activePlayer == 0) {
								switchPlayer();
							} else {
								beginNextRound();
							}
						}
						break states;
					}
					case 5: {
						updateCamera(delta);
						map.updateView((int) delta, (short) cameraX, (short) cameraY);
						updateMobs(delta);
						updateTowers(delta);
						waveTimer = (int) (waveTimer - delta);
						// After the wave's waveTimer (2000 ms), a loss goes to results; otherwise
						// completeLevel() advances levelIndex before setupLevel() reads it.
						if (waveTimer <= 0) {
							if (lives <= 0) {
								state = 9;
							} else {
								completeLevel();
								state = 4;
								switch (levelType) {
									case 0:
									case 2: {
										// Passing the last LevelDef ends the run instead of
										// building another wave.
										if (levelIndex == levelDefs.size()) {
											levelActive = false;
											screen.changeState(18);
											break;
										}
										setupLevel();
										spawnedMobs = 0;
										LevelDef stage = getLevelDef(levelIndex);
										if (stage.tutorialId >= 0) {
											screen.showPopup(30, levelIndex);
										}
										break;
									}
									case 1: {
										setupLevel();
										spawnedMobs = 0;
										break;
									}
									// Level type 3 plays a single wave and then shows its result.
									case 3: {
										state = 9;
										break;
									}
								}
							}
						}
						break states;
					}
					case 6: {
						// 4101 equals 4096 + 4 + 1, the sum of the three codes the other states
						// treat as confirm.
						if (input.wasPressed(4101)) {
							clearMessage();
							state = messageReturnState;
						}
						break states;
					}
					case 7: {
						updateSelection(activePlayer);
						updateTowers(delta);
						map.updateView((int) delta, (short) cameraX, (short) cameraY);
						if ((input.wasPressed(4) || input.wasPressed(4096) || input.wasPressed(1)) && canBuild) {
							// Placement charges the first-level cost of the pending type to the
							// active player and returns to the build phase.
							Tower picked = new Tower(pendingTowerType, towerColumns[activePlayer], towerRows[activePlayer], this, activePlayer);
							addGold(activePlayer, -getTowerDef(pendingTowerType).costs[0]);
							putTower(getNextTowerKey(), picked);
							state = 4;
							break states;
						}
						if (input.wasPressed(2)) {
							state = 4;
						}
						break states;
					}
					case 8: {
						updateCamera(delta);
						map.updateView((int) delta, (short) cameraX, (short) cameraY);
						updateMobs(delta);
						updateTowers(delta);
						if (GameScreen.hintsEnabled) {
							updateBanner(delta);
						}
						// Once cleared, waveTimer cycles down from 1000 so render() can blink the
						// skip prompt while it is above 500.
						if (waveCleared) {
							waveTimer = (int) (waveTimer - delta);
							if (waveTimer <= 0) {
								waveTimer = 1000;
							}
						}
						// A wave ends when every mob is killed or leaked with lives left, or at
						// once when lives reach 0; both go to state 5.
						if (remainingMobs <= 0 && lives > 0) {
							activePlayer = 0;
							waveTimer = 2000;
							bannerTimer = 1500;
							bannerPhase = 0;
							state = 5;
						} else if (lives <= 0) {
							bannerTimer = 1500;
							bannerPhase = 0;
							state = 5;
						}
						// Confirm while the wave is cleared starts fast-forward, which hides the
						// prompt again.
						if ((input.wasPressed(4) || input.wasPressed(4096) || input.wasPressed(1)) && waveCleared) {
							waveCleared = false;
							waveSkipping = true;
						}
						break states;
					}
					case 9: {
						levelActive = false;
						state = 0;
						switch (levelType) {
							case 0:
							case 2:
								screen.changeState(38);
								break;
							// Level type 1 shows a reward screen when player 1 has gold left, and
							// otherwise the same screen as types 0 and 2.
							case 1: {
								if (goldPlayer1 > 0) {
									screen.showReward(goldPlayer1);
									screen.changeState(36);
									break;
								}
								screen.changeState(38);
								break;
							}
							case 3: {
								if (lives > 0) {
									screen.changeState(32);
									break;
								}
								screen.changeState(33);
								break;
							}
						}
						break states;
					}
					// Pans to the active player's spawn point, clamped like the cursor target;
					// because moveCamera stops exactly on the target, equality is reached and the
					// wave starts.
					case 10: {
						bannerPhase = 0;
						bannerTimer = 1500;
						GameDef def = getGameDef(levelType);
						int targetX = def.spawnXs[activePlayer];
						if (targetX < 66) {
							targetX = 66;
						}
						if (targetX > map.pixelWidth - 66) {
							targetX = map.pixelWidth - 66;
						}
						int targetY = def.spawnYs[activePlayer];
						if (targetY < 88) {
							targetY = 88;
						}
						if (targetY > map.pixelHeight - 88) {
							targetY = map.pixelHeight - 88;
						}
						moveCamera(delta, targetX, targetY);
						if (cameraX == targetX && cameraY == targetY) {
							state = 8;
						}
						map.updateView((int) delta, (short) cameraX, (short) cameraY);
						updateTowers(delta);
						break states;
					}
					case 21: {
						updateCamera(delta);
						updateSelection(activePlayer);
						updateTowers(delta);
						map.updateView((int) delta, (short) cameraX, (short) cameraY);
						if (GameScreen.hintsEnabled) {
							updateBanner(delta);
						}
						// The script waits until the cursor sits on the goal tile before showing
						// the next message.
						if (towerColumns[activePlayer] == goalTower.tileX) {
							if (towerRows[activePlayer] == goalTower.tileY) {
								openMessage(Texts.strings[154], (byte) 22);
							}
						}
						break states;
					}
					case 22: {
						updateCamera(delta);
						updateSelection(activePlayer);
						updateTowers(delta);
						map.updateView((int) delta, (short) cameraX, (short) cameraY);
						if (GameScreen.hintsEnabled) {
							updateBanner(delta);
						}
						if (input.wasPressed(4) || input.wasPressed(4096) || input.wasPressed(1)) {
							if (towerColumns[activePlayer] == goalTower.tileX) {
								if (towerRows[activePlayer] == goalTower.tileY) {
									screen.changeState(11);
									state = 23;
								}
							}
						}
						break states;
					}
					case 23: {
						// pendingTowerType is set by the build menu opened in state 22; the right
						// type moves on toward 24 and any other type repeats the message for 22.
						if (pendingTowerType == goalTower.type) {
							openMessage(Texts.strings[155], (byte) 24);
							break;
						}
						openMessage(Texts.strings[154], (byte) 22);
						break;
					}
					case 24: {
						break;
					}
					case 25: {
						updateCamera(delta);
						updateSelection(activePlayer);
						updateTowers(delta);
						map.updateView((int) delta, (short) cameraX, (short) cameraY);
						if (GameScreen.hintsEnabled) {
							updateBanner(delta);
						}
						if (input.wasPressed(4) || input.wasPressed(4096) || input.wasPressed(1)) {
							Tower current = getSelectedTower();
							if (current == null)
								break states;
							screen.changeState(12);
						}
						break states;
					}
					// Reached after the tower menu: a tower at level 1 returns to 25 with one
					// message, a tower at its top level moves to 27 with another, and any other
					// level returns silently to 25. With no tower selected, current is null and
					// the exception is logged.
					case 26: {
						Tower current = getSelectedTower();
						if (current.level == 1) {
							openMessage(Texts.strings[169], (byte) 25);
							break states;
						}
						if (current.level == getTowerDef(current.type).levels - 1) {
							openMessage(Texts.strings[170], (byte) 27);
							break states;
						}
						state = 25;
						break states;
					}
					case 27: {
						updateCamera(delta);
						updateSelection(activePlayer);
						updateTowers(delta);
						map.updateView((int) delta, (short) cameraX, (short) cameraY);
						if (GameScreen.hintsEnabled) {
							updateBanner(delta);
						}
						if (input.wasPressed(4) || input.wasPressed(4096) || input.wasPressed(1)) {
							// Only a tile that isBuildable accepts opens the build menu for the
							// scripted placement in state 28.
							if (map.isBuildable(towerColumns[activePlayer], towerRows[activePlayer])) {
								screen.changeState(11);
								state = 28;
							}
						}
						break states;
					}
					case 28: {
						updateSelection(activePlayer);
						updateTowers(delta);
						map.updateView((int) delta, (short) cameraX, (short) cameraY);
						// Like state 7, but after building it shows a message that leads to state
						// 29.
						if ((input.wasPressed(4) || input.wasPressed(4096) || input.wasPressed(1)) && canBuild) {
							Tower picked = new Tower(pendingTowerType, towerColumns[activePlayer], towerRows[activePlayer], this, activePlayer);
							addGold(activePlayer, -getTowerDef(pendingTowerType).costs[0]);
							putTower(getNextTowerKey(), picked);
							openMessage(Texts.strings[157], (byte) 29);
							break states;
						}
						if (input.wasPressed(2)) {
							state = 27;
						}
						break states;
					}
					case 29: {
						updateCamera(delta);
						updateSelection(activePlayer);
						updateTowers(delta);
						map.updateView((int) delta, (short) cameraX, (short) cameraY);
						if (GameScreen.hintsEnabled) {
							updateBanner(delta);
						}
						if (input.wasPressed(2)) {
							screen.changeState(14);
						}
						break states;
					}
					default:
						break states;
				}
				// states 23 and 24: the goal tower is built on its marked tile
				updateSelection(activePlayer);
				updateTowers(delta);
				map.updateView((int) delta, (short) cameraX, (short) cameraY);
				if ((input.wasPressed(4) || input.wasPressed(4096) || input.wasPressed(1))
						&& towerColumns[activePlayer] == goalTower.tileX && towerRows[activePlayer] == goalTower.tileY) {
					Tower picked = new Tower(pendingTowerType, towerColumns[activePlayer], towerRows[activePlayer], this, activePlayer);
					addGold(activePlayer, -getTowerDef(pendingTowerType).costs[0]);
					putTower(getNextTowerKey(), picked);
					openMessage(Texts.strings[156], (byte) 25);
				}
			}
			// Uses the state left after the switch, so a state changed this frame is tested in its
			// new value.
			if (state != 1 && state != 2 && state != 0 && state != 4 && state != 6 && state != 29 && input.wasPressed(2)) {
				screen.changeState(0);
			}
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::update [").append(state).append("]= ").append(ex).toString());
		}
	}

	/**
	 * hintStep cycles 0 to 11. Steps 0 to 4 all produce the context hint and then set hintStep to
	 * 4, so the next call shows 5, then 6 and on to 11, after which 12 wraps to 0 and the context
	 * hint comes back. In step 9 during an uncleared wave the text for 10 is shown and hintStep
	 * jumps to 10, so 11 follows.
	 */
	private void chooseHint() {
		try {
			hintStep++;
			if (hintStep >= 12) {
				hintStep = 0;
			}
			String text = null;
			switch (hintStep) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4: {
					if (state != 8 && state != 29) {
						Tower currentTower = getSelectedTower();
						if (currentTower != null) {
							if (TowerDef.isUtility(currentTower.type)) {
								text = Texts.strings[141];
							} else if (hintLocked == false) {
								// For a combat tower near the view centre, the arrow points at the
								// edge of its range on the side facing the centre along the axis
								// with the larger offset: a tower left of centre on a mostly
								// horizontal offset gets centerX + range. The target then stays
								// locked while the tower stays selected.
								int px = currentTower.screenX(currentTower.centerX());
								int py = currentTower.screenY(currentTower.centerY());
								int range = currentTower.range();
								int dx = Math.abs(px - 66);
								int dy = Math.abs(py - 88);
								if (dx >= dy && dx < 66) {
									Logger.log("Hint RADIUS X");
									text = Texts.strings[183];
									hintLocked = true;
									hintTargetY = currentTower.centerY();
									if (px <= 66) {
										hintTargetX = currentTower.centerX() + range;
									} else {
										hintTargetX = currentTower.centerX() - range;
									}
								} else if (dy > dx && dy < 88) {
									Logger.log("Hint RADIUS Y");
									text = Texts.strings[183];
									hintLocked = true;
									hintTargetX = currentTower.centerX();
									if (py <= 88) {
										hintTargetY = currentTower.centerY() + range;
									} else {
										hintTargetY = currentTower.centerY() - range;
									}
								} else {
									Logger.log("Hint TOWER");
									text = Texts.strings[140];
									hintLocked = false;
								}
							} else {
								Logger.log("Hint TOWER");
								text = Texts.strings[140];
								hintLocked = false;
							}
						} else if (map.isFreeTile(towerColumns[activePlayer], towerRows[activePlayer])) {
							text = Texts.strings[137];
						} else if (map.isBuildable(towerColumns[activePlayer], towerRows[activePlayer])) {
							text = Texts.strings[139];
						} else {
							text = Texts.strings[138];
						}
						// Unlocked hints point at the centre of the cursor's 2x2 square.
						if (hintLocked == false) {
							hintTargetX = towerColumns[activePlayer] + 1 << TileMap.tileShift;
							hintTargetY = towerRows[activePlayer] + 1 << TileMap.tileShift;
						}
					} else {
						// In the wave and in state 29 the context steps show a fixed text instead
						// of reading the cursor.
						text = Texts.strings[181];
						hintY = 44;
					}
					hintStep = 4;
					break;
				}
				case 5: {
					if (state != 8 && state != 29) {
						text = Texts.strings[142];
					} else {
						text = Texts.strings[180];
					}
					hintY = 44;
					break;
				}
				case 6: {
					text = Texts.strings[143];
					hintY = 44;
					break;
				}
				case 7: {
					text = Texts.strings[144];
					hintY = 44;
					break;
				}
				case 8: {
					text = Texts.strings[145];
					GameDef def = getGameDef(levelType);
					hintTargetX = def.spawnXs[activePlayer];
					hintTargetY = def.spawnYs[activePlayer];
					break;
				}
				case 9: {
					if (state != 8 && state != 29) {
						text = Texts.strings[146];
						hintY = 88;
					} else if (waveCleared) {
						text = Texts.strings[182];
						hintY = 88;
					} else {
						hintStep = 10;
						text = Texts.strings[147];
						hintY = 88;
					}
					break;
				}
				case 10: {
					text = Texts.strings[147];
					hintY = 88;
					break;
				}
				case 11: {
					text = Texts.strings[168];
					hintY = 88;
					break;
				}
			}
			// Text wraps to 66 pixels, the width of the panel drawHint() centres on the screen.
			hintLines = TextWrapper.wrap(text, GameScreen.font, 66);
			hintHeight = hintLines.length * GameScreen.font.getLineHeight();
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::choiseHint [").append(hintStep).append("] = ").append(ex).toString());
		}
	}

	/**
	 * Draws a 10-sprite arrow from a point on the panel edge to the hint target, then the panel
	 * with its lines. The panel spans x 33 to 99 plus borders, centred on 66. If the target lies
	 * outside the 132x176 screen, or a locked hint has no selected tower, nothing is drawn and
	 * bannerTimer is zeroed so the next updateBanner() call ends the phase.
	 */
	private void drawHint(Graphics g) {
		int border = PanelDrawer.getBorder();
		int gap = PanelDrawer.getPadding(true);
		int startX = 33 - border;
		int startY = hintY - gap;
		int width = 66 + border + border;
		int height = hintHeight + gap + gap;
		int targetX = 0;
		int targetY = 0;
		int midY = 0;
		int midX = startX + (width >> 1);
		switch (hintStep) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				if (state != 8 && state != 29) {
					targetX = hintTargetX - cameraX + 66;
					targetY = hintTargetY - cameraY + 88;
					// A target in the upper half puts the panel lower and starts the arrow at its
					// top; otherwise the panel sits at row 22 and the arrow starts at its bottom.
					if (targetY <= 88) {
						hintY = 88 + (TileMap.size << 1);
						startY = hintY - gap;
						midY = startY;
						break;
					}
					hintY = 22;
					startY = hintY - gap;
					midY = startY + height;
					break;
				}
				// During the wave the context arrow points at the right edge at mid-height; the
				// other steps target screen corners or the left edge.
				targetX = 132;
				targetY = 88;
				midY = startY + (height >> 1);
				midX = startX + width;
				break;
			case 5:
				targetX = 0;
				targetY = 88;
				midY = startY + (height >> 1);
				midX = startX;
				break;
			case 6:
				targetX = 0;
				targetY = 0;
				midY = startY;
				break;
			case 7:
				targetX = 132;
				targetY = 0;
				midY = startY;
				break;
			case 8:
				targetX = hintTargetX - cameraX + 66;
				targetY = hintTargetY - cameraY + 88;
				if (targetY <= 88) {
					hintY = 88 + (TileMap.size << 1);
					startY = hintY - gap;
					midY = startY;
					break;
				}
				hintY = 22;
				startY = hintY - gap;
				midY = startY + height;
				break;
			case 9:
				targetX = 0;
				targetY = 176;
				if (startY + height >= 176) {
					hintY -= 44;
					startY = hintY - gap;
				}
				midY = startY + height;
				break;
			case 10:
			case 11:
				targetX = 132;
				targetY = 176;
				if (startY + height >= 176) {
					hintY -= 44;
					startY = hintY - gap;
				}
				midY = startY + height;
				break;
		}

		if (targetX >= 0 && targetX <= 132 &&
				targetY >= 0 && targetY <= 176 &&
				(!hintLocked || getSelectedTower() != null)) {
			Sprite[] ind = TowerDef.loadRangeSprites(2);
			for (int i = 0; i < 10; i++) {
				// Linear interpolation: i = 0 is the panel point and i = 5 is halfway to the
				// target, and the sprite index grows with i so the arrow changes along its length.
				int rx = ((i * targetX) + ((10 - i) * midX)) / 10;
				int ry = ((i * targetY) + ((10 - i) * midY)) / 10;
				ind[(i * ind.length) / 10].draw(g, rx, ry, Graphics.VCENTER | Graphics.HCENTER);
			}
			ind[ind.length - 1].draw(g, targetX, targetY, Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(rangeColor);
			PanelDrawer.drawPanel(g, startX, startY, width, height, true, true);
			int textY = hintY;
			for (int i = 0; i < hintLines.length; i++) {
				GameScreen.font.drawText(g, hintLines[i], 66, textY, Graphics.HCENTER | Graphics.TOP);
				textY += GameScreen.font.getLineHeight();
			}
			return;
		}
		bannerTimer = 0;
	}

	/**
	 * Fills up to 80 pixels in proportion to progress / total, in whole sprite widths, so the bar
	 * can end slightly past the exact length; total 0 throws and is logged.
	 */
	private void drawIndicators(Graphics g, int progress, int total) {
		try {
			int startX = (132 - indicatorSprites[0].width) / 2;
			indicatorSprites[0].draw(g, startX, 146, Graphics.TOP | Graphics.LEFT);
			int barX = startX + 9;
			int barEnd = barX + 80 * progress / total;
			while (barX < barEnd) {
				indicatorSprites[1].draw(g, barX, 150, Graphics.TOP | Graphics.LEFT);
				barX += indicatorSprites[1].width;
			}
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::drawIndicators = ").append(ex).toString());
		}
	}

	/**
	 * The cursor sprite's top-left is placed one tile right of the square's left edge, at its top.
	 */
	private void drawCursor(Graphics g) {
		int size = GameConstants.tileSize << 1;
		int px = (towerColumns[activePlayer] << GameConstants.tileShift) - cameraX + 66;
		int py = (towerRows[activePlayer] << GameConstants.tileShift) - cameraY + 88;
		uiSprites[0].draw(g, px + (size >> 1), py, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The 2x2 square shows valid when building is possible or one of the player's towers is under
	 * it, and invalid otherwise.
	 */
	private void drawSelector(Graphics g) {
		try {
			int w = GameConstants.tileSize << 1;
			int h = GameConstants.tileSize << 1;
			int x = (towerColumns[activePlayer] << GameConstants.tileShift) - cameraX + 66;
			int y = (towerRows[activePlayer] << GameConstants.tileShift) - cameraY + 88;
			if (canBuild) {
				g.setColor(validColor);
			} else {
				Tower current = getSelectedTower();
				if (current != null) {
					g.setColor(validColor);
				} else {
					g.setColor(invalidColor);
				}
			}
			g.drawRect(x, y, w, h);
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::drawSelector = ").append(ex).toString());
		}
	}

	/**
	 * Utility towers preview centred on the square; others stand on its bottom edge at row + 2.
	 */
	private void drawPlacementPreview(Graphics g) {
		if (state == 7 || state == 24 || state == 28) {
			int anchor = 0;
			int py = 0;
			int px = (towerColumns[activePlayer] + 1 << GameConstants.tileShift) - cameraX + 66;
			if (TowerDef.isUtility(pendingTowerType)) {
				py = (towerRows[activePlayer] + 1 << GameConstants.tileShift) - cameraY + 88;
				anchor = Graphics.VCENTER | Graphics.HCENTER;
			} else {
				py = (towerRows[activePlayer] + 2 << GameConstants.tileShift) - cameraY + 88;
				anchor = Graphics.BOTTOM | Graphics.HCENTER;
			}
			TowerDef.getSprite(pendingTowerType, false).draw(g, px, py, anchor);
		}
	}

	/**
	 * Bar height is 46 pixels times the remaining fraction, growing up from row 111: with
	 * waveDelay 10 and 5000 ms left it is 46 * 5000 / 10000 = 23. Player 0's bar sits at the left
	 * edge, player 1's at the right.
	 */
	private void drawCountdownBar(Graphics g) {
		int width = uiSprites[3].width;
		GameDef def = getGameDef(levelType);
		int amount = 46 * waveDelays[activePlayer] / (def.waveDelay * 1000);
		g.setColor(255);
		if (activePlayer == 0) {
			uiSprites[3].draw(g, 0, 88, Graphics.VCENTER | Graphics.LEFT);
			// + binds tighter than >>, so the sprite goes at (176 + height) / 2, just below the
			// vertically centred gauge.
			uiSprites[10].draw(g, 0, 176 + uiSprites[3].height >> 1, Graphics.TOP | Graphics.LEFT);
			g.fillRect((width >> 1) - 1, 111 - amount, 3, amount);
			return;
		}
		uiSprites[3].draw(g, 132, 88, Graphics.VCENTER | Graphics.RIGHT);
		uiSprites[10].draw(g, 132, 176 + uiSprites[3].height >> 1, Graphics.TOP | Graphics.RIGHT);
		g.fillRect(132 - (width >> 1) - 1, 111 - amount, 3, amount);
	}

	/**
	 * The right gauge stacks sprites up to 60% of its height in proportion to remainingMobs /
	 * mobs.length; the left bar is 46 * lives / 100 pixels, so 100 lives fill it. An empty mob
	 * array throws and is logged.
	 */
	private void drawBars(Graphics g) {
		try {
			uiSprites[4].draw(g, 132, 88, Graphics.VCENTER | Graphics.RIGHT);
			int height = uiSprites[4].height * 6 / 10;
			int width = uiSprites[4].width;
			int bottom = 176 + height >> 1;
			int y = bottom;
			int filled = height * remainingMobs / mobs.length;
			while (y > bottom - filled) {
				uiSprites[5].draw(g, 132 - (width >> 1), y, Graphics.BOTTOM | Graphics.HCENTER);
				y -= uiSprites[5].height;
			}
			uiSprites[3].draw(g, 0, 88, Graphics.VCENTER | Graphics.LEFT);
			uiSprites[11].draw(g, 0, 176 + uiSprites[3].height >> 1, Graphics.TOP | Graphics.LEFT);
			int livesWidth = uiSprites[3].width;
			int livesHeight = 46 * lives / 100;
			g.setColor(16711680);
			g.fillRect((livesWidth >> 1) - 1, 111 - livesHeight, 3, livesHeight);
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::drawBars = ").append(ex).toString());
		}
	}

	private void drawButtonLabels(Graphics g) {
		GameScreen.font.drawText(g, Texts.strings[28], 5, 173, Graphics.BOTTOM | Graphics.LEFT);
		GameScreen.font.drawText(g, Texts.strings[29], 127, 173, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void drawUpgradeButton(Graphics g) {
		uiSprites[6].draw(g, 127, 173, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * With nothing selected and no legal build, the build icon gets a red circle with a diagonal
	 * line; the line runs at 5/7 of the radius so it stays inside the circle.
	 */
	private void drawActionButton(Graphics g) {
		if (selectedTowerKey.intValue() != 0) {
			uiSprites[9].draw(g, 5, 173, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			uiSprites[8].draw(g, 5, 173, Graphics.BOTTOM | Graphics.LEFT);
			if (canBuild == false) {
				g.setColor(invalidColor);
				int size = Math.max(uiSprites[8].width, uiSprites[8].height);
				size = size >> 1;
				int x = 5 + ((uiSprites[8].width) >> 1);
				int y = 173 - ((uiSprites[8].height) >> 1);
				g.drawArc(x - size, y - size, size << 1, size << 1, 0, 360);
				size = (size * 5) / 7;
				g.drawLine(x - size, y - size, x + size, y + size);
			}
		}
	}

	/**
	 * Only the upper bound is tested: the tile offset from the camera must be at most 132
	 * horizontally and 176 vertically.
	 */
	private boolean isVisible(Tower t) {
		if (((t.tileX << GameConstants.tileShift) - cameraX) <= 132) {
			if (((t.tileY << GameConstants.tileShift) - cameraY) <= 176) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws bodies in drawOrder. The selected tower also gets a filled disc with its level counted
	 * from 1, except during wave states 5 and 8 and for utility towers.
	 */
	private void drawTowers(Graphics g) {
		int px = 0;
		int py = 0;
		byte radius = 0;
		Tower selected = getSelectedTower();
		if (drawOrder != null) {
			for (int idx = 0; idx < drawOrder.size(); idx++) {
				Tower t = (Tower) drawOrder.elementAt(idx);
				if (!isVisible(t))
					continue;
				t.drawBody(g);
				if (t == selected) {
					if (state == 8 || state == 5) {
						continue;
					}
					if (TowerDef.isUtility(t.type))
						continue;
					g.setColor(rangeColor);
					px = t.screenX(t.centerX());
					py = t.screenY(t.centerY());
					radius = GameConstants.tileSize;
					g.fillArc(px - (radius >> 1), py - (radius >> 1), radius, radius, 0, 360);
					GameScreen.font.drawText(g, new StringBuffer().append("").append(t.level + 1).toString(), px, py,
							Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
	}

	/**
	 * A second pass after the mobs, so tower overlays are drawn on top of them.
	 */
	private void drawTowerOverlays(Graphics g) {
		if (drawOrder != null) {
			for (int i = 0; i < drawOrder.size(); i++) {
				if (isVisible((Tower) drawOrder.elementAt(i)) == false)
					continue;
				((Tower) drawOrder.elementAt(i)).drawOverlay(g);
			}
		}
	}

	/**
	 * Bubble sort of mobOrder by posY, run in full every frame; the order carries over between
	 * frames, so it is usually close to sorted already.
	 */
	private void drawMobs(Graphics g) {
		for (int i = 0; i < mobs.length; i++) {
			for (int j = 0; j < mobs.length - 1; j++) {
				if (mobs[mobOrder[j]].posY > mobs[mobOrder[(j + 1)]].posY) {
					int t = mobOrder[j];
					mobOrder[j] = mobOrder[(j + 1)];
					mobOrder[(j + 1)] = t;
				}
			}
		}

		for (int i = 0; i < mobs.length; i++) {
			mobs[mobOrder[i]].draw(g);
		}

	}

	/**
	 * Level is shown from 1, gold is the active player's, and in multiplayer the build and
	 * placement states add the current player's number.
	 */
	private void drawHud(Graphics g) {
		uiSprites[1].draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
		uiSprites[2].draw(g, 132, 0, Graphics.TOP | Graphics.RIGHT);
		GameScreen.font.drawText(g, new StringBuffer().append("").append(levelIndex + 1).toString(),
				132 - GameScreen.font.charWidth(' '), 2, Graphics.TOP | Graphics.RIGHT);
		GameScreen.font.drawText(g, new StringBuffer().append("").append(getGold()).toString(), 15, 2,
				Graphics.TOP | Graphics.LEFT);
		if (isMultiplayer() && (state == 4 || state == 7)) {
			GameScreen.font.drawText(g, new StringBuffer().append("Игрок ").append(activePlayer + 1).toString(), 66,
					uiSprites[2].height + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final void drawLoading(Graphics g) {
		drawIndicators(g, loadStep, 20);
	}

	/**
	 * Clips to the 132x176 screen and draws by state group: loading bar, wave view with mobs and
	 * gauges, cursor view with countdown, and placement view with the tower preview.
	 */
	public final void render(Graphics g) {
		g.setClip(0, 0, 132, 176);
		try {
			switch (state) {
				case 1: {
					drawIndicators(g, GameConstants.platform, 8);
					break;
				}
				case 5:
				case 8:
				case 10: {
					map.draw(g);
					drawTowers(g);
					drawMobs(g);
					drawTowerOverlays(g);
					drawHud(g);
					drawBars(g);
					drawUpgradeButton(g);
					// The skip prompt blinks: it shows while waveTimer is above 500 in each 1000
					// ms cycle.
					if (waveCleared && waveTimer > 500) {
						uiSprites[7].draw(g, 5, 173, Graphics.BOTTOM | Graphics.LEFT);
						uiSprites[7].draw(g, 5 + uiSprites[7].width, 173, Graphics.BOTTOM | Graphics.HCENTER);
					}
					if (GameScreen.hintsEnabled && bannerPhase == 1) {
						drawHint(g);
					}
					break;
				}
				case 4:
				case 6:
				case 21:
				case 22:
				case 25:
				case 26:
				case 27:
				case 29: {
					map.draw(g);
					Tower selectedTower = getSelectedTower();
					if (selectedTower != null && TowerDef.isUtility(selectedTower.type) == false) {
						selectedTower.drawRange(g);
					}
					// The script outlines the goal tile in yellow while it asks the player to move
					// there and select it.
					if (state == 21 || state == 22) {
						int w = GameConstants.tileSize << 1;
						int h = GameConstants.tileSize << 1;
						int cx = (goalTower.tileX << GameConstants.tileShift) - cameraX + 66;
						int cy = (goalTower.tileY << GameConstants.tileShift) - cameraY + 88;
						g.setColor(16776960);
						g.drawRect(cx, cy, w, h);
					}
					drawSelector(g);
					drawTowers(g);
					drawCursor(g);
					drawActionButton(g);
					drawUpgradeButton(g);
					drawHud(g);
					drawCountdownBar(g);
					if (GameScreen.hintsEnabled && bannerPhase == 1) {
						drawHint(g);
					}
					break;
				}
				case 7:
				case 23:
				case 24:
				case 28: {
					map.draw(g);
					if (state == 24) {
						int w = GameConstants.tileSize << 1;
						int h = GameConstants.tileSize << 1;
						int cx = (goalTower.tileX << GameConstants.tileShift) - cameraX + 66;
						int cy = (goalTower.tileY << GameConstants.tileShift) - cameraY + 88;
						g.setColor(16776960);
						g.drawRect(cx, cy, w, h);
					}
					drawSelector(g);
					drawTowers(g);
					drawPlacementPreview(g);
					drawButtonLabels(g);
					drawHud(g);
					break;
				}
			}
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("Engine::render = ").append(ex).toString());
		}
	}

	public final int getBaseCost(int type) {
		TowerDef info = getTowerDef(type);
		return info.costs[0];
	}

	/**
	 * In multiplayer, actions are allowed only while player 1 is active.
	 */
	public final boolean isActionAllowed() {
		if (isMultiplayer() && activePlayer != 1) {
			return false;
		}
		return true;
	}

	private Tower getSelectedTower() {
		if (selectedTowerKey.intValue() == 0) {
			return null;
		}
		return (Tower) towers.get(selectedTowerKey);
	}

	/**
	 * Keys are one more than the current maximum, so gaps are not reused: keys 1, 2, 5 give 6.
	 * Past 127 it returns 0, which putTower() refuses, so keys always fit in a byte.
	 */
	private byte getNextTowerKey() {
		int nextKey = nextFreeKey();
		if (nextKey > Byte.MAX_VALUE) {
			return 0;
		}
		return (byte) nextKey;
	}

	/**
	 * A table with no towers yields 1, since maxKey stays 0.
	 */
	private int nextFreeKey() {
		if (towers == null)
			return 1;
		Enumeration keys = towers.keys();
		if (keys == null)
			return 1;
		int maxKey = 0;
		while (keys.hasMoreElements()) {
			int currentKey = ((Integer) keys.nextElement()).intValue();
			if (maxKey < currentKey) {
				maxKey = currentKey;
			}
		}
		return maxKey + 1;
	}

	public final int getGold() {
		if (activePlayer == 0) {
			return goldPlayer1;
		}
		return goldPlayer2;
	}

	/**
	 * Negative amounts are used for spending; player numbers other than 0 and 1 are ignored.
	 */
	public final void addGold(int player, int amount) {
		switch (player) {
			case 0:
				goldPlayer1 += amount;
				return;
			case 1:
				goldPlayer2 += amount;
				break;
		}
	}

	/**
	 * These getters assume a tower is selected; with none they throw NullPointerException.
	 */
	public final int getSelectedDamage() {
		Tower selected = getSelectedTower();
		TowerDef info = getTowerDef(selected.type);
		return info.damage[selected.level];
	}

	public final int getSelectedSpeed() {
		Tower selected = getSelectedTower();
		TowerDef info = getTowerDef(selected.type);
		return info.speed[selected.level];
	}

	public final int getSelectedRange() {
		Tower selected = getSelectedTower();
		TowerDef info = getTowerDef(selected.type);
		return info.ranges[selected.level];
	}

	public final boolean canTargetAir() {
		Tower selected = getSelectedTower();
		return selected.targetsAir;
	}

	public final boolean canTargetGround() {
		Tower selected = getSelectedTower();
		return selected.targetsGround;
	}

	public final int getSelectedRadius() {
		TowerDef info = getTowerDef(getSelectedTower().type);
		return info.baseRange;
	}

	public final int getSelectedLevel() {
		Tower selected = getSelectedTower();
		return selected.level;
	}

	public final void setState(int newState) {
		state = newState;
	}

	public final int getLevelType() {
		return levelType;
	}

	public final boolean isMultiplayer() {
		if (levelType == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Computes the roll spots against the current towers before the wave, takes back any pending
	 * starting gold, and starts the pan to the spawn point.
	 */
	public final void beginNextRound() {
		findRollPositions();
		goldPlayer1 -= pendingGold1;
		goldPlayer2 -= pendingGold2;
		pendingGold1 = 0;
		pendingGold2 = 0;
		waveTimer = 1000;
		state = 10;
	}

	public final int getSelectedMaxLevel() {
		TowerDef info = getTowerDef(getSelectedTower().type);
		return info.levels;
	}

	/**
	 * The message state returns to returnState when the player confirms in state 6.
	 */
	private void openMessage(String text, byte returnState) {
		messageText = text;
		state = 6;
		screen.openMessage();
		messageReturnState = returnState;
	}

	private void clearMessage() {
		messageText = null;
		screen.closeMessage();
	}

	public static final int getState() {
		return state;
	}

	/**
	 * Same tile rule as state 7's canBuild, but without the rangeChecks test.
	 */
	public final boolean canPlaceTower(int type) {
		TowerDef info = getTowerDef(type);
		if ((map.isBuildable(towerColumns[activePlayer], towerRows[activePlayer]) && info.onPath)
				|| (!info.onPath && map.isFreeTile(towerColumns[activePlayer], towerRows[activePlayer]))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the same static field as getState().
	 */
	public final int getCurrentState() {
		return state;
	}
}
