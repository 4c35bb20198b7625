/*
 * Checks loading by running the screen's own frames, then checks each definition parser on one bad
 * line. The first test reads towers.txt again to compare its costs with the ones the engine holds.
 * The second test feeds each parser from an in-memory stream.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The MIDlet started by MicroEmulator loads the game: its loading steps read the four definition
 * files, and a malformed definition line fails its parse method, which stops loading.
 */
public class LoadingTest {
	@Test
	public void loadingEndsInTheMainMenuWithTheDefinitionsRead() throws Exception {
		Phone.start();
		GameScreen screen = new GameScreen();
		Engine engine = screen.engine;
		// A new screen starts loading again, in static state 2, even though Phone.start() has
		// already loaded one.
		assertEquals(2, Engine.getState());
		// At most 100 frames of 50 ms, five seconds of game time, to reach view 0, the main menu.
		for (int i = 0; i < 100 && screen.view != 0; i++) {
			screen.frame(50);
		}
		assertEquals(0, screen.view);
		assertEquals(2, engine.getGameDef(2).spawnCount);
		assertNotNull(engine.getLevelDef(7));
		assertNotNull(engine.getMonsterDef(6));
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/towers.txt"));
		FieldReader line;
		int types = 0;
		while ((line = FieldReader.next(in)) != null) {
			int type = line.nextInt();
			// Skips the seven fields between type and levels.
			for (int i = 0; i < 7; i++) {
				line.nextInt();
			}
			int levels = line.nextInt();
			assertArrayEquals(line.nextInts(levels), engine.getTowerDef(type).costs);
			types++;
		}
		assertEquals(types, TowerDef.count());
	}

	@Test
	public void aMalformedLineFailsItsParser() throws Exception {
		// One line per parser, in switch order; the tower line stops after two of its three costs.
		String[] files = { "0 map1 20 120 150 0 0 30 0 1 80 16 0 extra", "0 0 8 2 -1", "0 30 fast 5 0 0 1000 50 60", "0 40 0 1 0 1 0 40 3 40 30" };
		for (int i = 0; i < files.length; i++) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(files[i].getBytes("UTF-8")));
			try {
				switch (i) {
					case 0:
						GameDef.parseGames(in);
						break;
					case 1:
						LevelDef.parseLevels(in);
						break;
					case 2:
						MonsterDef.parseMonsters(in);
						break;
					default:
						TowerDef.parseTowers(in);
				}
				// Reached only when the parser accepted the line.
				fail(files[i]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
