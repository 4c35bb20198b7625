package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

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
		Phone.press(Phone.FIRE);
		Phone.choose(5);
		Phone.press(Phone.FIRE);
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

	@Test
	public void aMobAtTheExitCostsALifeAndABossEndsTheGame() throws Exception {
		Phone.startGame(1);
		Engine engine = Phone.engine();
		GameDef def = engine.getGameDef(1);
		assertTrue(runWave());
		assertEquals(def.lives - def.mobCount, lives());
		Phone.startGame(0);
		int boss = 0;
		while (!engine.getLevelDef(boss).boss) {
			boss++;
		}
		engine.levelIndex = boss - 1;
		assertTrue(runWave());
		assertEquals(boss, engine.levelIndex);
		assertTrue(runWave());
		assertEquals(38, Phone.screen.view);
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
