package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tower {
	public int type, tileX, tileY, owner, level, kind, targetMode;
	public boolean targetsAir, targetsGround, pendingRemoval;
	public Tower(int type, int tileX, int tileY, Engine engine, int owner) {}
	public void setLevel(int level) {}
	public boolean canUpgrade() { return false; }
	public int centerX() { return 0; }
	public int centerY() { return 0; }
	public int range() { return 0; }
	public int screenX(int x) { return 0; }
	public int screenY(int y) { return 0; }
	public void update(long delta) {}
	public boolean needsTarget() { return false; }
	public void assignTarget(Mob mob) {}
	public void drawBody(Graphics g) {}
	public void drawOverlay(Graphics g) {}
	public void drawRange(Graphics g) {}
}
