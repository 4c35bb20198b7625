/*
 * Drives the game through Phone's key presses and checks engine state, view numbers, gold and the
 * map after each step. buildCannon() leaves a cannon at tile 8, 0 for the price and upgrade tests.
 * The save test and the no-save test both use the record store named TDStorage01, read through
 * RecordStore.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The screen's menus, driven by key presses as a player gives them.
 */
public class MenuTest {
	@Test
	public void campaignStartsALevel() throws Exception {
		Phone.startGame(0);
		Engine engine = Phone.engine();
		assertEquals(4, Engine.getState());
		assertEquals(-1, Phone.screen.view);
		GameDef def = engine.getGameDef(0);
		assertTrue(engine.getGold() >= def.minGold && engine.getGold() <= def.maxGold);
		// The game def's first tower is already on the map when the level starts.
		assertFalse(engine.map.isFreeTile(def.towerXs[0], def.towerYs[0]));
	}

	/**
	 * From the campaign's start (cursor at tile 4, 0), a cannon built on the free tiles at 8, 0.
	 */
	private static int buildCannon() throws Exception {
		Phone.startGame(0);
		Engine engine = Phone.engine();
		int gold = engine.getGold();
		Phone.press(Phone.RIGHT, 4);
		Phone.press(Phone.FIRE);
		// FIRE on free tiles opens view 11, the build menu; item 0 takes the cannon, and state 7
		// waits for the placing press.
		assertEquals(11, Phone.screen.view);
		Phone.choose(0);
		assertEquals(7, Engine.getState());
		Phone.press(Phone.FIRE);
		assertEquals(4, Engine.getState());
		assertFalse(engine.map.isFreeTile(8, 0));
		return gold;
	}

	@Test
	public void aTowerTakenInTheBuildMenuAndPlacedCostsItsPrice() throws Exception {
		int gold = buildCannon();
		assertEquals(gold - Phone.engine().getBaseCost(0), Phone.engine().getGold());
	}

	@Test
	public void upgradeAndSaleChangeLevelAndGoldAsTheTowerMenuShows() throws Exception {
		buildCannon();
		Engine engine = Phone.engine();
		Phone.press(Phone.FIRE);
		assertEquals(12, Phone.screen.view);
		int gold = engine.getGold();
		// Cost and price are each read just before the choice that uses them, while the tower menu
		// still shows that level.
		int cost = engine.getUpgradeCost();
		Phone.choose(0);
		assertEquals(1, engine.getSelectedLevel());
		assertEquals(gold - cost, engine.getGold());
		int price = engine.getSellPrice();
		// Item 1 sells: the gold comes back, the tiles free up and the menu closes.
		Phone.choose(1);
		assertEquals(gold - cost + price, engine.getGold());
		assertTrue(engine.map.isFreeTile(8, 0));
		assertEquals(-1, Phone.screen.view);
	}

	@Test
	public void aPressMovesTheCursorOneTileAndAnArrowHeldASecondMovesItOn() throws Exception {
		Phone.startGame(0);
		// From tile 4, 0 to 5, 0, whose cursor centre the camera follows; then 20 frames of 50 ms.
		Phone.press(Phone.RIGHT);
		// Tile 5's footprint centre is (5 + 1) << 4 = 96.
		assertEquals(6 << 4, Phone.settledCameraX());
		Phone.screen.keyPressed(Phone.RIGHT);
		int x = Phone.settledCameraX();
		Phone.screen.keyReleased(Phone.RIGHT);
		// Held for 20 frames, one second, the camera has gone past 112, the centre of tile 6.
		assertTrue(x > 7 << 4);
	}

	@Test
	public void nextWaveStartsTheWave() throws Exception {
		Phone.startGame(0);
		Phone.press(Phone.RIGHT_SOFT);
		// The right soft key opens view 14, the pause menu; its item 1 starts the wave in state
		// 10, which turns into 8 within 100 frames.
		assertEquals(14, Phone.screen.view);
		Phone.choose(1);
		assertEquals(10, Engine.getState());
		assertTrue(Phone.ticksUntil(8, 100));
	}

	@Test
	public void saveThenContinueBringsBackTheGame() throws Exception {
		Phone.startGame(0);
		Engine engine = Phone.engine();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(1);
		assertTrue(Phone.ticksUntil(4, 3000));
		assertEquals(1, engine.levelIndex);
		Phone.press(Phone.RIGHT_SOFT);
		// Item 2 saves, and the bytes of record 1 are kept for the comparison.
		Phone.choose(2);
		byte[] saved = RecordStore.openRecordStore("TDStorage01", false).getRecord(1);
		// Pause item 4 leaves for the main menu, whose item 4 continues the saved game back to
		// state 4.
		Phone.choose(4);
		assertEquals(0, Phone.screen.view);
		Phone.choose(4);
		assertTrue(Phone.ticksUntil(4, 50));
		// saveGame(-1) writes the restored game to a record whose id it returns; it must match the
		// kept bytes exactly.
		int again = engine.saveGame(-1);
		assertArrayEquals(saved, RecordStore.openRecordStore("TDStorage01", false).getRecord(again));
	}

	@Test
	public void continueWithNoSaveStaysInTheMenu() throws Exception {
		Phone.mainMenu();
		try {
			// Deleting throws when no store exists; either way, none is left.
			RecordStore.deleteRecordStore("TDStorage01");
		} catch (Exception noStore) {
		}
		Phone.choose(4);
		Phone.tick();
		assertEquals(0, Phone.screen.view);
		// Continue with nothing saved leaves both view and state at 0.
		assertEquals(0, Engine.getState());
	}

	@Test
	public void theTutorialPlayedThroughIsPassed() throws Exception {
		Phone.startGame(3);
		// State 6 shows a tutorial message, which FIRE dismisses.
		assertEquals(6, Engine.getState());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT, 2);
		Phone.press(Phone.DOWN, 2);
		assertEquals(6, Engine.getState());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(11, Phone.screen.view);
		Phone.choose(0);
		Phone.tick();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(6, Engine.getState());
		Phone.press(Phone.FIRE);
		// Twice: FIRE on the tower opens view 12, item 0 upgrades it, then the right soft key and
		// a frame lead to the next message.
		for (int i = 0; i < 2; i++) {
			Phone.press(Phone.FIRE);
			assertEquals(12, Phone.screen.view);
			Phone.choose(0);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.tick();
			assertEquals(6, Engine.getState());
			Phone.press(Phone.FIRE);
		}
		assertEquals(27, Engine.getState());
		Phone.press(Phone.LEFT, 2);
		Phone.press(Phone.FIRE);
		Phone.choose(5);
		Phone.press(Phone.FIRE);
		assertEquals(6, Engine.getState());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(1);
		// At most 2000 frames for the wave, stopping once a view opens; view 32 ends the tutorial.
		for (int i = 0; i < 2000 && Phone.screen.view == -1; i++) {
			Phone.tick();
		}
		assertEquals(32, Phone.screen.view);
	}
}
