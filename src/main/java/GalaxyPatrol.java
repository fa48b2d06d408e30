import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GalaxyPatrol extends MIDlet {
	private GameScreen canvas;

	@Override
	protected final void destroyApp(boolean unconditional) {
		if (this.canvas != null) {
			this.canvas.stopGame();
			this.canvas = null;
		}

		Display.getDisplay(this).setCurrent(null);
	}

	@Override
	protected final void pauseApp() {
		// nothing to do
	}

	@Override
	protected final void startApp() {
		// startApp runs again on resume after pauseApp; returning early keeps a single screen and
		// game thread.
		if (this.canvas != null) {
			return;
		}

		this.canvas = new GameScreen(this);
		Display.getDisplay(this).setCurrent(this.canvas);

		// If the game thread cannot start, the app shuts itself down.
		try {
			new Thread(this.canvas).start();
		} catch (Error error) {
			this.destroyApp(false);
			this.notifyDestroyed();
		}
	}
}
