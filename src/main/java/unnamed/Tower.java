package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A placed tower: a 2x2 footprint anchored at (tileX, tileY). It holds one target at a time,
 * given by Engine.updateTowers() through assignTarget(), and hits it whenever its reload runs
 * out. An onPath tower (a trap) hits once and is then flagged for removal.
 */
public final class Tower {
	/**
	 * How long the firing sprite and the shot line stay on screen after a hit, in ms.
	 */
	private static final int flashTime = 150;
	public int type, tileX, tileY, owner, level, kind, targetMode;
	public boolean targetsAir, targetsGround, pendingRemoval;
	private Engine engine;
	private TowerDef def;
	private Mob target;
	private int reload;
	private int flash;
	private int shotX, shotY;

	public Tower(int type, int tileX, int tileY, Engine engine, int owner) {
		this.type = type;
		this.tileX = tileX;
		this.tileY = tileY;
		this.engine = engine;
		this.owner = owner;
		def = engine.getTowerDef(type);
		kind = def.kind;
		targetMode = def.targetMode;
		targetsAir = def.air;
		targetsGround = def.ground;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean canUpgrade() {
		return level < def.levels - 1;
	}

	public int centerX() {
		return (tileX + 1) << TileMap.tileShift;
	}

	public int centerY() {
		return (tileY + 1) << TileMap.tileShift;
	}

	public int range() {
		return def.ranges[level];
	}

	public int screenX(int x) {
		return x - engine.cameraX + 66;
	}

	public int screenY(int y) {
		return y - engine.cameraY + 88;
	}

	private boolean inRange(Mob m) {
		int dx = m.posX - centerX();
		int dy = m.posY - centerY();
		int r = range();
		return dx * dx + dy * dy <= r * r;
	}

	public void update(long delta) {
		if (reload > 0) {
			reload -= (int) delta;
			if (reload < 0)
				reload = 0;
		}
		if (flash > 0) {
			flash -= (int) delta;
		}
		if (target != null && (!target.isAlive() || !inRange(target))) {
			target = null;
		}
		if (target != null && reload <= 0 && !pendingRemoval) {
			shotX = target.posX;
			shotY = target.posY;
			target.hit(def.damage[level], kind, owner);
			reload = def.speed[level];
			flash = flashTime;
			if (def.onPath) {
				pendingRemoval = true;
				target = null;
			}
		}
	}

	public boolean needsTarget() {
		return !pendingRemoval && (target == null || !target.isAlive());
	}

	public void assignTarget(Mob mob) {
		target = mob;
	}

	public void drawBody(Graphics g) {
		Sprite s = TowerDef.getSprite(type, flash > 0);
		if (TowerDef.isUtility(type)) {
			s.draw(g, screenX(centerX()), screenY(centerY()), Graphics.VCENTER | Graphics.HCENTER);
		} else {
			s.draw(g, screenX(centerX()), screenY((tileY + 2) << TileMap.tileShift), Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public void drawOverlay(Graphics g) {
		if (flash > 0) {
			g.setColor(0xFFFF00);
			g.drawLine(screenX(centerX()), screenY(centerY()), screenX(shotX), screenY(shotY));
		}
	}

	public void drawRange(Graphics g) {
		int r = range();
		g.setColor(Engine.rangeColor);
		g.drawArc(screenX(centerX()) - r, screenY(centerY()) - r, r << 1, r << 1, 0, 360);
	}
}
