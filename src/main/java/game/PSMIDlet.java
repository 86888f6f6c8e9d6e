package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import telmevia.GameCanvas;

/**
 * The MIDlet the phone starts: one canvas at 15 frames a second, opening on the intro and the
 * title menu.
 */
public final class PSMIDlet extends MIDlet {
	/**
	 * The floor being played, 0 to 8.
	 */
	static int level = 0;
	/**
	 * Tiles a side: 3 rooms of 16.
	 */
	static int gridSize = 48;
	/**
	 * Track 0 is the music.
	 */
	static String[] musicPaths = {"/music.ott"};
	GameCanvas canvas = null;

	protected final void startApp() {
		// Returning from a pause keeps the running game.
		if (canvas == null) {
			canvas = new GameCanvas(this, 15);
			MenuScreen menu = new MenuScreen(canvas);
			// The intro loads the sounds and starts the music.
			menu.playingIntro = true;
			canvas.setScene(menu);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startLoop();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}
}
