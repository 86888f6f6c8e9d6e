/*
 * Base for screens: holds the canvas and public counters, with empty paint, pause and update
 * hooks.
 */
package telmevia;

import javax.microedition.lcdui.Graphics;

public class BaseScreen {
	public int step = 0;
	public int counter = 0;
	public int flags = 0;
	public GameCanvas host = null;

	public BaseScreen(GameCanvas canvas) {
		host = canvas;
	}

	public void paint(Graphics g) {
	}

	public void pause() {
	}

	public void update() {
	}
}
