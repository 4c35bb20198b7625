package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas {
	public static boolean hintsEnabled = true;
	public static GameFont font;
	public Engine engine;
	protected void paint(Graphics g) {}
	public void finishLoading() {}
	public void changeState(int n) {}
	public void showPopup(int state, int levelIndex) {}
	public void showReward(int gold) {}
	public void resetWaveView(int item) {}
	public void openMessage() {}
	public void closeMessage() {}
}
