/*
 * MIDlet lifecycle hooks that build one shared GameCanvas on first start, then forward resume and
 * pause to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFBPT extends MIDlet {

	public static GloftFBPT	instance;
	public static Display	display;
	public static GameCanvas canvas;

	public final void startApp() {
		// A non-null canvas means this is a restart after a pause.
		if (canvas != null) {
			canvas.onResume();
			return;
		}
		instance = this;
		display = Display.getDisplay(this);
		GameCanvas.loadUrls();
		canvas = new GameCanvas();
	}

	public final void pauseApp() {
		if (canvas != null) {
			canvas.onPause();
		}
	}

	public final void destroyApp(boolean unconditional) {
		// A null display marks destroy as already done.
		if (display == null) {
			return;
		}
		display = null;
		GameCanvas.refreshState();
		notifyDestroyed();
	}
}
