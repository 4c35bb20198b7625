package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Mob {
	public int posX, posY, rollIndex;
	public boolean isAir, isHidden, rollPassed;
	public Mob(int type, int level, Engine engine, int x, int y, int spawnSlot) {}
	public void setBoss(boolean boss) {}
	public void spawn() {}
	public void update(long delta) {}
	public void hit(int damage, int kind, int owner) {}
	public boolean isAlive() { return false; }
	public boolean isSlowed() { return false; }
	public boolean isStunned() { return false; }
	public boolean isWeakened() { return false; }
	public void draw(Graphics g) {}
}
