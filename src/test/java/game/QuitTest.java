/*
 * Reaches each way out of the game and checks that the canvas has exited. Phone.start sees the
 * exit at the next test's start and launches a new MIDlet, so every test begins on a running
 * canvas.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import telmevia.GameCanvas;

/**
 * Each way out ends the MIDlet: the canvas loop stops and the phone is told the MIDlet is done.
 */
public class QuitTest {
    GameCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void quitInTheMainMenuReleasesTheSoundsAndEnds() throws Exception {
        // Loads two sounds and plays track 0 looping, so the quit can be seen releasing them: the
        // current track falls back to -1.
        canvas.loadSounds(new String[]{"/music.ott", "/none.ott"});
        canvas.playSound(0, true);
        MenuScreen menu = new MenuScreen(canvas);
        canvas.setScene(menu);
        menu.state = 200;
        // Index 4 is the main menu's quit entry.
        menu.menuIndex = 4;
        Phone.tick(Phone.FIRE);
        assertTrue(canvas.exited);
        assertEquals(-1, Phone.track());
    }

    @Test
    public void rightSoftKeyInTheMainMenuEnds() {
        MenuScreen menu = new MenuScreen(canvas);
        canvas.setScene(menu);
        menu.state = 200;
        Phone.tick(Phone.RIGHT_SOFT);
        assertTrue(canvas.exited);
    }

    @Test
    public void endInTheGameMenuEnds() {
        GameScreen game = Phone.play(false);
        assertFalse(canvas.exited);
        Phone.tick(Phone.LEFT_SOFT);
        // Entry 3 opens the system page (menuPage 1), where entry 4 ends the game.
        game.cursor = 3;
        Phone.tick(Phone.FIRE);
        assertEquals(1, game.menuPage);
        game.cursor = 4;
        Phone.tick(Phone.FIRE);
        assertTrue(canvas.exited);
    }
}
