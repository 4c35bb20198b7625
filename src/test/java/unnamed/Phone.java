package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import ru.newedge.general.MIDlet;

/**
 * Starts the game once per test run in MicroEmulator's headless phone, stops its frame loop and
 * lets the tests run frames and press keys themselves.
 */
final class Phone {
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static GameScreen screen;

	static GameScreen start() throws Exception {
		if (screen == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ru.newedge.general.MIDlet" });
			long end = System.currentTimeMillis() + 20000;
			while (!(Display.getDisplay(MIDlet.getInstance()).getCurrent() instanceof GameScreen) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			screen = (GameScreen) Display.getDisplay(MIDlet.getInstance()).getCurrent();
			screen.stop();
			Thread.sleep(200);
			for (int i = 0; i < 100 && Engine.getState() == 2; i++) {
				tick();
			}
		}
		return screen;
	}

	static Engine engine() {
		return screen.engine;
	}

	/**
	 * The main menu, the engine reset, the menus' selections on their first item.
	 */
	static void mainMenu() throws Exception {
		start();
		screen.changeState(0);
		screen.resetSelections(0);
	}

	static void tick() {
		screen.frame(50);
	}

	/**
	 * Runs frames until Engine is in state, at most limit frames; true when it got there.
	 */
	static boolean ticksUntil(int state, int limit) {
		for (int i = 0; i < limit; i++) {
			if (Engine.getState() == state)
				return true;
			tick();
		}
		return Engine.getState() == state;
	}

	/**
	 * A key pressed for one frame.
	 */
	static void press(int keyCode) {
		screen.keyPressed(keyCode);
		tick();
		screen.keyReleased(keyCode);
	}

	static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/**
	 * Takes item of the open menu, counting from its first.
	 */
	static void choose(int item) {
		press(UP, 10);
		press(DOWN, item);
		press(FIRE);
	}

	/**
	 * The camera's x after 20 frames, by which it has caught up with what it follows.
	 */
	static int settledCameraX() {
		for (int i = 0; i < 20; i++) {
			tick();
		}
		return engine().cameraX;
	}

	/**
	 * On the cursor's tile: the build menu, its item taken, the tower placed there.
	 */
	static void build(int item) {
		press(FIRE);
		choose(item);
		press(FIRE);
	}

	/**
	 * Starts game type from the main menu and runs it to its build phase (or first message).
	 */
	static void startGame(int type) throws Exception {
		mainMenu();
		choose(type);
		for (int i = 0; i < 50 && (Engine.getState() == 1 || Engine.getState() == 3); i++) {
			tick();
		}
	}

	static int key(int number) {
		return Canvas.KEY_NUM0 + number;
	}
}
