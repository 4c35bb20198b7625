package ru.newedge.general;

public class MIDlet extends javax.microedition.midlet.MIDlet {
	private static MIDlet instance;
	public MIDlet() { instance = this; }
	public static MIDlet a() { return instance; }
	protected void startApp() {}
	protected void pauseApp() {}
	protected void destroyApp(boolean unconditional) {}
}
