package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A monster of a wave, walking the waypoints of its spawn point (TileMap.pathXs/pathYs[rollIndex])
 * one pixel at a time. Type 6 is the path probe of Engine.findRollPositions(): alive from the
 * start, 2 px per update(), it leaves the path silently and is never drawn or counted.
 */
public final class Mob {
	private static final int probeType = 6;
	private static final int probeStep = 2;
	public int posX, posY, rollIndex;
	public boolean isAir, isHidden, rollPassed;
	private Engine engine;
	private MonsterDef def;
	private boolean probe;
	private boolean boss;
	private boolean alive;
	private int baseHealth;
	private int health;
	private int reward;
	/**
	 * Distance walked but not yet stepped, in millipixels.
	 */
	private int milli;
	/**
	 * Index of the waypoint walked toward.
	 */
	private int waypoint;
	private int slowTime, weakTime, stunTime;

	public Mob(int type, int level, Engine engine, int x, int y, int spawnSlot) {
		this.engine = engine;
		posX = x;
		posY = y;
		rollIndex = spawnSlot;
		rollPassed = false;
		if (type == probeType) {
			probe = true;
			alive = hasPath();
			return;
		}
		def = engine.getMonsterDef(type);
		isAir = def.air;
		isHidden = def.hidden;
		baseHealth = def.health * (2 + level) / 2;
		health = baseHealth;
		reward = def.reward;
	}

	public void setBoss(boolean boss) {
		this.boss = boss;
		health = boss ? baseHealth * 3 : baseHealth;
		reward = boss ? def.reward * 5 : def.reward;
	}

	public void spawn() {
		alive = true;
	}

	private boolean hasPath() {
		int[][] xs = engine.map.pathXs;
		int[][] ys = engine.map.pathYs;
		return xs != null && ys != null && rollIndex < xs.length && rollIndex < ys.length && xs[rollIndex] != null
				&& ys[rollIndex] != null && xs[rollIndex].length > 0;
	}

	/**
	 * Moves up to pixels px toward the waypoints, x first and then y, taking the next waypoint
	 * once one is reached. Returns false once the last one is reached (or there is no path).
	 */
	private boolean advance(int pixels) {
		if (!hasPath())
			return false;
		int[] xs = engine.map.pathXs[rollIndex];
		int[] ys = engine.map.pathYs[rollIndex];
		while (waypoint < xs.length) {
			int tx = xs[waypoint];
			int ty = ys[waypoint];
			if (posX == tx && posY == ty) {
				waypoint++;
				continue;
			}
			if (pixels <= 0)
				return true;
			if (posX != tx) {
				posX += posX < tx ? 1 : -1;
			} else {
				posY += posY < ty ? 1 : -1;
			}
			pixels--;
		}
		return false;
	}

	public void update(long delta) {
		if (!alive)
			return;
		if (probe) {
			if (!advance(probeStep))
				alive = false;
			return;
		}
		if (stunTime <= 0) {
			int walked = (int) (def.speed * delta);
			if (slowTime > 0)
				walked >>= 1;
			milli += walked;
		}
		if (slowTime > 0)
			slowTime -= (int) delta;
		if (weakTime > 0)
			weakTime -= (int) delta;
		if (stunTime > 0)
			stunTime -= (int) delta;
		int pixels = milli / 1000;
		milli -= pixels * 1000;
		if (!advance(pixels)) {
			alive = false;
			engine.onMobLeaked(boss);
		}
	}

	public void hit(int damage, int kind, int owner) {
		if (!alive)
			return;
		health -= weakTime > 0 ? damage << 1 : damage;
		switch (kind) {
			case 1:
				slowTime = 2000;
				break;
			case 2:
				weakTime = 2000;
				break;
			case 3:
				stunTime = 500;
				break;
		}
		if (health <= 0) {
			alive = false;
			engine.onMobKilled(reward, owner);
		}
	}

	public boolean isAlive() {
		return alive;
	}

	public boolean isSlowed() {
		return slowTime > 0;
	}

	public boolean isStunned() {
		return stunTime > 0;
	}

	public boolean isWeakened() {
		return weakTime > 0;
	}

	public void draw(Graphics g) {
		if (!alive || probe || MonsterDef.activeSprite == null)
			return;
		MonsterDef.activeSprite.draw(g, posX - engine.cameraX + 66, posY - engine.cameraY + 88, Graphics.VCENTER | Graphics.HCENTER);
	}
}
