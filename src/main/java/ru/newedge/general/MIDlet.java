package ru.newedge.general;

import javax.microedition.lcdui.Display;

import unnamed.GameScreen;

/**
 * The application the phone starts: it shows the game's screen and runs its frame loop while
 * the application is active.
 */
public class MIDlet extends javax.microedition.midlet.MIDlet {
	private static MIDlet instance;
	private GameScreen screen;

	public MIDlet() {
		instance = this;
	}

	/**
	 * The running application.
	 */
	public static MIDlet getInstance() {
		return instance;
	}

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen();
		}
		Display.getDisplay(this).setCurrent(screen);
		screen.start();
	}

	protected void pauseApp() {
		screen.stop();
	}

	protected void destroyApp(boolean unconditional) {
		if (screen != null) {
			screen.stop();
		}
	}
}
