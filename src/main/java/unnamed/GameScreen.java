package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.newedge.general.MIDlet;

/**
 * The game's full-screen canvas. Its own thread runs a frame every ~20 ms: Engine is updated
 * while the screen shows the loading bar or the game, and the open menu takes the keys
 * otherwise. The view is the loading bar, the game (with Engine's message panel over it while
 * a message is open), or the menu or end screen that Engine or a menu named by number: 0 main
 * menu, 11 build, 12 tower, 14 pause, 30 popup, 18 campaign won, 38 game over, 32 tutorial
 * passed, 33 tutorial failed, 36 survival's reward.
 */
public final class GameScreen extends Canvas implements Runnable {
	public static boolean hintsEnabled = true;
	public static GameFont font = new GameFont();
	private static final int LOADING = -2;
	private static final int GAME = -1;
	/**
	 * Key bits (see KeyInput) of the menus: fire, 5 or the left soft key take an item; up or 2
	 * and down or 8 move; the right soft key goes back.
	 */
	private static final int TAKE = 1 | 4 | 4096;
	private static final int BACK = 2;
	private static final int UP = 8 | 512;
	private static final int DOWN = 16 | 32768;
	public Engine engine;
	private KeyInput input = new KeyInput();
	private Thread loop;
	int view = LOADING;
	/**
	 * The selected item of each menu, by its number.
	 */
	private int[] selections = new int[40];
	/**
	 * Engine's open message, wrapped once when it opens; null while none is open.
	 */
	private String[] messageLines;
	private int popupLevel;
	private int reward;
	/**
	 * A line under the pause menu's items, saying whether the game was saved.
	 */
	private String note;
	private String[] lines;
	private String[] items;
	private boolean[] enabled;

	public GameScreen() {
		setFullScreenMode(true);
		engine = new Engine(this, input);
	}

	public void start() {
		loop = new Thread(this);
		loop.start();
	}

	public void stop() {
		loop = null;
	}

	public void run() {
		Thread self = Thread.currentThread();
		long last = System.currentTimeMillis();
		while (loop == self) {
			long now = System.currentTimeMillis();
			frame(now - last);
			last = now;
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * One frame: the keys pressed since the last frame, then Engine or the open menu.
	 */
	void frame(long delta) {
		input.nextFrame();
		if (view == LOADING || view == GAME) {
			engine.update(delta);
		} else {
			handleMenu();
		}
	}

	protected void keyPressed(int keyCode) {
		input.press(keyBits(keyCode));
	}

	protected void keyReleased(int keyCode) {
		input.release(keyBits(keyCode));
	}

	private static int keyBits(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1 << (7 + keyCode - KEY_NUM0);
		switch (keyCode) {
			case -6:
				return 1;
			case -7:
				return 2;
			case -5:
				return 4;
			case -1:
				return 8;
			case -2:
				return 16;
			case -3:
				return 32;
			case -4:
				return 64;
		}
		return 0;
	}

	/**
	 * Loading is over: the main menu.
	 */
	public void finishLoading() {
		changeState(0);
	}

	/**
	 * Shows menu or end screen n; the main menu (0) resets the engine.
	 */
	public void changeState(int n) {
		if (n == 0)
			engine.reset();
		view = n;
		note = null;
	}

	public void showPopup(int state, int levelIndex) {
		popupLevel = levelIndex;
		changeState(state);
	}

	public void showReward(int gold) {
		reward = gold;
	}

	/**
	 * Puts every menu's selection on item; Engine does it as each wave after the first is set up.
	 */
	public void resetSelections(int item) {
		for (int i = 0; i < selections.length; i++) {
			selections[i] = item;
		}
	}

	public void openMessage() {
		messageLines = TextWrapper.wrap(Engine.messageText, font, 108);
	}

	public void closeMessage() {
		messageLines = null;
	}

	/**
	 * Texts line text, a space, then value.
	 */
	private static String entry(int text, String value) {
		return new StringBuffer().append(Texts.strings[text]).append(" ").append(value).toString();
	}

	/**
	 * Fills lines (text), items and enabled for the open menu.
	 */
	private void buildMenu() {
		String[] t = Texts.strings;
		lines = new String[0];
		items = new String[0];
		switch (view) {
			case 0:
				items = new String[] { t[0], t[1], t[2], t[3], t[4], t[hintsEnabled ? 5 : 6], t[7] };
				break;
			case 11: {
				lines = new String[] { t[8] };
				items = new String[TowerDef.count()];
				enabled = new boolean[items.length];
				for (int i = 0; i < items.length; i++) {
					int cost = engine.getBaseCost(i);
					items[i] = entry(engine.getTowerDef(i).name, String.valueOf(cost));
					enabled[i] = engine.getGold() >= cost && engine.canPlaceTower(i);
				}
				return;
			}
			case 12: {
				lines = new String[] { entry(9, new StringBuffer().append(engine.getSelectedLevel() + 1).append("/").append(engine.getSelectedMaxLevel()).toString()),
						entry(10, String.valueOf(engine.getSelectedDamage())), entry(11, String.valueOf(engine.getSelectedSpeed())),
						entry(12, String.valueOf(engine.getSelectedRange())), entry(13, String.valueOf(engine.getSelectedRadius())),
						entry(14, t[engine.canTargetAir() ? 16 : 17]), entry(15, t[engine.canTargetGround() ? 16 : 17]) };
				boolean upgradable = engine.canUpgradeSelected();
				items = new String[] { upgradable ? entry(18, String.valueOf(engine.getUpgradeCost())) : t[18], entry(19, String.valueOf(engine.getSellPrice())), t[20] };
				enabled = new boolean[] { upgradable && engine.getGold() >= engine.getUpgradeCost(), engine.canSellSelected(), true };
				return;
			}
			case 14:
				lines = new String[] { t[21] };
				items = new String[] { t[4], t[22], t[23], t[hintsEnabled ? 5 : 6], t[24] };
				break;
			case 30:
				lines = TextWrapper.wrap(t[engine.getLevelDef(popupLevel).tutorialId], font, 108);
				break;
			case 36:
				lines = new String[] { entry(33, String.valueOf(reward)) };
				break;
			default:
				// The other end screens: 18 campaign won, 38 game over, 32 tutorial passed, 33 failed.
				lines = new String[] { t[view == 18 ? 27 : view == 38 ? 30 : view == 32 ? 31 : 32] };
		}
		enabled = new boolean[items.length];
		for (int i = 0; i < items.length; i++) {
			enabled[i] = true;
		}
	}

	private void handleMenu() {
		buildMenu();
		int selected = Math.min(selections[view], items.length - 1);
		if (input.wasPressed(UP) && selected > 0)
			selected--;
		if (input.wasPressed(DOWN) && selected < items.length - 1)
			selected++;
		selections[view] = Math.max(selected, 0);
		if (input.wasPressed(TAKE)) {
			note = null;
			if (items.length == 0 || enabled[selected])
				take(selected);
		} else if (input.wasPressed(BACK)) {
			note = null;
			back();
		}
	}

	private void take(int item) {
		switch (view) {
			case 0: {
				if (item <= 4) {
					// Items 0-3 start those games; Continue loads record 1 of the save store.
					if (item < 4) {
						engine.loadLevel(item, 0);
					} else {
						engine.loadLevel(-1, 1);
					}
					if (Engine.getState() == 1)
						view = GAME;
				} else if (item == 5) {
					hintsEnabled = !hintsEnabled;
				} else {
					stop();
					MIDlet.getInstance().notifyDestroyed();
				}
				return;
			}
			case 11: {
				engine.pendingTowerType = item;
				if (Engine.getState() == 4)
					engine.setState(7);
				view = GAME;
				return;
			}
			case 12: {
				if (item == 0) {
					engine.upgradeTower();
				} else {
					if (item == 1)
						engine.sellTower();
					leaveTowerMenu();
				}
				return;
			}
			case 14: {
				switch (item) {
					case 1:
						// In the two-player game the first player hands the turn over instead.
						if (engine.isActionAllowed()) {
							engine.beginNextRound();
						} else {
							engine.switchPlayer();
						}
						view = GAME;
						break;
					case 0:
						view = GAME;
						break;
					case 2:
						note = Texts.strings[engine.saveGame(1) >= 0 ? 25 : 26];
						break;
					case 3:
						hintsEnabled = !hintsEnabled;
						break;
					case 4:
						changeState(0);
						break;
				}
				return;
			}
			case 30:
				view = GAME;
				return;
			default:
				changeState(0);
		}
	}

	private void back() {
		switch (view) {
			case 11:
			case 14:
			case 30:
				view = GAME;
				break;
			case 12:
				leaveTowerMenu();
				break;
			case 18:
			case 32:
			case 33:
			case 36:
			case 38:
				changeState(0);
				break;
		}
	}

	/**
	 * In the tutorial (Engine state 25), Engine checks the tower's level after the tower menu.
	 */
	private void leaveTowerMenu() {
		if (Engine.getState() == 25)
			engine.setState(26);
		view = GAME;
	}

	protected void paint(Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The game's 132×176 screen in the middle of the canvas.
		g.translate((getWidth() - 132) >> 1, (getHeight() - 176) >> 1);
		try {
			if (view == LOADING) {
				engine.drawLoading(g);
				return;
			}
			if (view != 0)
				engine.render(g);
			if (view == GAME) {
				if (messageLines != null) {
					lines = messageLines;
					items = new String[0];
					drawMenu(g, -1);
				}
				return;
			}
			buildMenu();
			drawMenu(g, Math.min(selections[view], items.length - 1));
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("GameScreen::paint = ").append(ex).toString());
		}
	}

	/**
	 * A panel in the middle of the 132×176 screen with lines, then items; the selected item is
	 * highlighted and the ones that can't be taken are struck through.
	 */
	private void drawMenu(Graphics g, int selected) {
		int lineHeight = font.getLineHeight();
		int rows = lines.length + items.length + (note != null ? 1 : 0);
		int gap = PanelDrawer.getPadding(true);
		int height = rows * lineHeight + (gap << 1);
		int y = 88 - (height >> 1);
		g.setColor(0x203050);
		PanelDrawer.drawPanel(g, 6, y, 120, height, true, true);
		y += gap;
		for (int i = 0; i < lines.length; i++) {
			font.drawText(g, lines[i], 66, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}
		for (int i = 0; i < items.length; i++) {
			if (i == selected) {
				g.setColor(Engine.validColor);
				g.fillRect(6 + gap, y, 120 - (gap << 1), lineHeight);
			}
			font.drawText(g, items[i], 66, y, Graphics.TOP | Graphics.HCENTER);
			if (!enabled[i]) {
				g.drawLine(6 + (gap << 1), y + (lineHeight >> 1), 126 - (gap << 1), y + (lineHeight >> 1));
			}
			y += lineHeight;
		}
		if (note != null)
			font.drawText(g, note, 66, y, Graphics.TOP | Graphics.HCENTER);
	}
}
