package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Waves as the game runs them: towers against mobs, mobs against lives.
 */
public class CombatTest {
	/**
	 * Starts the wave now set up and runs it to its end; false when it did not end.
	 */
	private static boolean runWave() {
		Phone.engine().beginNextRound();
		Phone.ticksUntil(8, 100);
		for (int i = 0; i < 4000; i++) {
			Phone.tick();
			if (Engine.getState() == 4 || Phone.screen.view != -1)
				return true;
		}
		return false;
	}

	/**
	 * The lives of the game now played, as a save records them.
	 */
	private static int lives() throws Exception {
		int id = Phone.engine().saveGame(-1);
		byte[] record = RecordStore.openRecordStore("TDStorage01", false).getRecord(id);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		in.readInt();
		in.readInt();
		return in.readInt();
	}

	@Test
	public void towersKillMobsAndTheirOwnerGainsTheRewardsAndATrapIsGoneAfterTheWave() throws Exception {
		Phone.startGame(0);
		Engine engine = Phone.engine();
		Phone.press(Phone.DOWN, 3);
		Phone.build(5);
		assertFalse(engine.map.isBuildable(4, 3));
		int gold = engine.getGold();
		engine.beginNextRound();
		Mob[] mobs = engine.mobs;
		assertTrue(runWave());
		int kills = 0;
		for (int i = 0; i < mobs.length; i++) {
			assertFalse(mobs[i].isAlive());
			if (mobs[i].posY < engine.map.pixelHeight)
				kills++;
		}
		assertTrue(kills > 0);
		assertEquals(gold + kills * engine.getMonsterDef(0).reward, engine.getGold());
		assertTrue(engine.map.isBuildable(4, 3));
	}

	/**
	 * The campaign at the build phase of its last wave, the boss's, reached from the wave before.
	 */
	private static void bossWave() throws Exception {
		Phone.startGame(0);
		Engine engine = Phone.engine();
		engine.levelIndex = 6;
		assertTrue(runWave());
		assertTrue(engine.getLevelDef(7).boss);
		assertEquals(7, engine.levelIndex);
	}

	@Test
	public void aMobAtTheExitCostsALifeAndABossEndsTheGame() throws Exception {
		Phone.startGame(1);
		GameDef def = Phone.engine().getGameDef(1);
		assertTrue(runWave());
		assertEquals(def.lives - def.mobCount, lives());
		bossWave();
		assertTrue(runWave());
		assertEquals(38, Phone.screen.view);
	}

	@Test
	public void theCampaignIsWonWhenItsBossDiesAndSurvivalLostPaysTheGoldLeft() throws Exception {
		bossWave();
		// Six mines down and along the path, 60 damage each: the boss's 360 health.
		for (int i = 0; i < 6; i++) {
			Phone.build(5);
			Phone.press(i < 3 ? Phone.DOWN : Phone.RIGHT, 2);
		}
		assertTrue(runWave());
		assertEquals(18, Phone.screen.view);
		Phone.startGame(1);
		Phone.press(Phone.RIGHT, 2);
		Phone.build(0);
		for (int i = 0; i < 20 && Phone.screen.view == -1; i++) {
			runWave();
		}
		assertEquals(36, Phone.screen.view);
		Field reward = GameScreen.class.getDeclaredField("reward");
		reward.setAccessible(true);
		assertTrue(Phone.engine().getGold() > 0);
		assertEquals(Phone.engine().getGold(), reward.getInt(Phone.screen));
	}

	/**
	 * The active player's mine on the cursor's tile, then the pause menu's next wave; the gold
	 * left before it.
	 */
	private static int mineThenNextWave() {
		Phone.build(5);
		int gold = Phone.engine().getGold();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(1);
		return gold;
	}

	@Test
	public void twoPlayersBuildNearTheirOwnTowersInTurnAndEachEarnsItsOwnKills() throws Exception {
		Phone.startGame(2);
		Engine engine = Phone.engine();
		// Player 1's cursor is at its spawn, tile 4, 0; 10, 3 is in reach of player 2's tower alone.
		Phone.press(Phone.RIGHT, 6);
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.FIRE);
		assertEquals(-1, Phone.screen.view);
		Phone.press(Phone.LEFT, 4);
		Phone.press(Phone.UP, 2);
		Phone.press(Phone.FIRE);
		assertEquals(11, Phone.screen.view);
		Phone.choose(0);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT, 2);
		Phone.press(Phone.DOWN, 1);
		int gold1 = mineThenNextWave();
		assertEquals(4, Engine.getState());
		assertTrue(engine.isActionAllowed());
		assertTrue(engine.getGold() >= engine.getGameDef(2).minGold);
		assertEquals(240, Phone.settledCameraX());
		Phone.press(Phone.DOWN, 2);
		int gold2 = mineThenNextWave();
		assertEquals(10, Engine.getState());
		Mob[] mobs = engine.mobs;
		assertTrue(Phone.ticksUntil(4, 5000));
		int[] kills = new int[2];
		for (int i = 0; i < mobs.length; i++) {
			if (mobs[i].posY < engine.map.pixelHeight)
				kills[mobs[i].rollIndex]++;
		}
		assertTrue(kills[0] > 0 && kills[1] > 0);
		int reward = engine.getMonsterDef(0).reward;
		assertEquals(gold1 + kills[0] * reward, engine.getGold());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(1);
		assertEquals(gold2 + kills[1] * reward, engine.getGold());
	}

	/**
	 * Survival's first wave (no towers), run until count mobs are out, or all of them.
	 */
	private static Engine survivalWave(int count) throws Exception {
		Phone.startGame(1);
		Engine engine = Phone.engine();
		engine.beginNextRound();
		Phone.ticksUntil(8, 100);
		while (engine.spawnedMobs < Math.min(count, engine.mobs.length)) {
			Phone.tick();
		}
		return engine;
	}

	@Test
	public void aSlowedMobCoversLessGroundAndAStunnedOneNone() throws Exception {
		Mob[] mobs = survivalWave(3).mobs;
		mobs[0].hit(0, 1, 0);
		mobs[1].hit(0, 3, 0);
		int[] from = new int[3];
		for (int i = 0; i < 3; i++) {
			from[i] = mobs[i].posX + mobs[i].posY;
		}
		for (int i = 0; i < 8; i++) {
			Phone.tick();
		}
		int slowed = mobs[0].posX + mobs[0].posY - from[0];
		assertEquals(0, mobs[1].posX + mobs[1].posY - from[1]);
		assertTrue(slowed > 0 && slowed < mobs[2].posX + mobs[2].posY - from[2]);
	}

	@Test
	public void onceTheMobsArePastTheTowersTheWaveCanBeSkipped() throws Exception {
		Engine engine = survivalWave(Integer.MAX_VALUE);
		Mob last = engine.mobs[engine.mobs.length - 1];
		int y = last.posY;
		Phone.tick();
		int step = last.posY - y;
		Phone.press(Phone.FIRE);
		y = last.posY;
		Phone.tick();
		assertTrue(step > 0 && last.posY - y >= 4 * step);
	}
}
