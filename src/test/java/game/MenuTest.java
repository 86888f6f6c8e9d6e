/*
 * Drives a MenuScreen on the one shared emulated canvas frame by frame through Phone.tick,
 * checking the state each key leads to: 100 the title, 200 the main menu, 300 the music submenu
 * and 500 the pause. Most tests skip the intro by setting state and menuIndex directly. Each test
 * gets a fresh MenuScreen from start(), so no test inherits another's menu position.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import telmevia.GameCanvas;

/**
 * The intro, the title and the main menu as PSMIDlet starts them.
 */
public class MenuTest {
    GameCanvas canvas;
    MenuScreen menu;

    /**
     * Phone.start hands back the same running canvas to every test, so the mute setting and the
     * scene are reset here; otherwise a test could start muted or on another test's screen.
     */
    @Before
    public void start() throws Exception {
        canvas = Phone.start();
        canvas.setSoundMuted(false);
        menu = new MenuScreen(canvas);
        canvas.setScene(menu);
    }

    @Test
    public void introSlidesThenMusicAndTitleThenFireOpensTheMenu() throws Exception {
        // Index -1 leaves no track playing, so the later check that track 0 starts after the
        // slides cannot pass on music left over from Phone.start's intro.
        canvas.playSound(-1, false);
        // Phone.start already ran the intro through, so it is switched back on to be watched
        // again.
        menu.playingIntro = true;
        // This tick plus the twenty after it make 21 ticks on slide 1; the single tick below is
        // the 22nd and moves to step 2.
        Phone.tick(0);
        Phone.ticks(20);
        assertEquals("a slide stays up 21 ticks", 1, menu.step);
        Phone.tick(0);
        assertEquals(2, menu.step);
        // From step 2, another 21 ticks reach step 3, and 21 after that end the intro.
        Phone.ticks(21);
        assertEquals(3, menu.step);
        assertEquals(-1, Phone.track());
        Phone.ticks(21);
        assertFalse(menu.playingIntro);
        assertEquals("the music starts after the slides", 0, Phone.track());

        // The frame is read before the five ticks, so a change proves the title animation advanced
        // while waiting in state 100.
        int frame = menu.titleAnim.frameIndex;
        Phone.ticks(5);
        assertTrue("the title's player walks", menu.titleAnim.frameIndex != frame);
        assertEquals(100, menu.state);
        Phone.tick(Phone.FIRE);
        assertEquals(200, menu.state);
    }

    @Test
    public void upAndDownMoveTheHighlightAndStopAtTheEnds() {
        // Starts straight in the main menu with the highlight at index 0, so UP at the top must
        // leave it at 0.
        menu.state = 200;
        Phone.tick(Phone.UP);
        assertEquals(0, menu.menuIndex);
        // Six downs from 0 would pass the last index, 4, by two; the highlight stops at 4 instead
        // of wrapping.
        for (int i = 0; i < 6; i++)
            Phone.tick(Phone.DOWN);
        assertEquals(4, menu.menuIndex);
        Phone.tick(Phone.UP);
        assertEquals(3, menu.menuIndex);
    }

    @Test
    public void musicSubmenuTurnsTheMusicOffAndOnAndGoesBack() throws Exception {
        menu.state = 200;
        // Index 2 is the music entry; FIRE opens its submenu, state 300.
        menu.menuIndex = 2;
        Phone.tick(Phone.FIRE);
        assertEquals(300, menu.state);
        // Two downs then FIRE select muting; from there one up selects unmuting, and one more up
        // the entry that returns to state 200.
        Phone.tick(Phone.DOWN);
        Phone.tick(Phone.DOWN);
        Phone.tick(Phone.FIRE);
        assertTrue(canvas.isSoundMuted());
        Phone.tick(Phone.UP);
        Phone.tick(Phone.FIRE);
        assertFalse(canvas.isSoundMuted());
        assertEquals("music on restarts track 0", 0, Phone.track());
        Phone.tick(Phone.UP);
        Phone.tick(Phone.FIRE);
        assertEquals(200, menu.state);
    }

    @Test
    public void helpShowsATextFormWhoseBackCommandReturnsToTheCanvas() throws Exception {
        menu.state = 200;
        // Index 3 opens the help.
        menu.menuIndex = 3;
        Phone.tick(Phone.FIRE);
        // Phone.shown polls up to 100 times 20 ms, because the switch to the form passes through
        // the emulator's event queue and is not seen at once.
        Displayable form = Phone.shown(Form.class);
        assertTrue(form instanceof Form);
        // Sends the back command as the form would, with the form as its source.
        canvas.commandAction(Phone.backCommand(), form);
        assertSame(canvas, Phone.shown(GameCanvas.class));
        // Once back on the canvas, the canvas no longer holds a back command.
        assertNull(Phone.backCommand());
        assertEquals("the help does not pause the menu", 200, menu.state);
    }

    @Test
    public void hidingTheGamePausesTheMenuUntilFire() {
        menu.state = 200;
        // Hiding then showing the canvas is how the phone reports an interruption; the menu then
        // waits in 500 and ignores every key but FIRE.
        canvas.hideNotify();
        canvas.showNotify();
        assertEquals(500, menu.state);
        Phone.tick(Phone.DOWN);
        assertEquals(500, menu.state);
        Phone.tick(Phone.FIRE);
        assertEquals(200, menu.state);
    }

    @Test
    public void newGameAndContinueLeaveTheMenuForTheGameScreen() {
        // Index 0 is a new game, so the GameScreen is not loading a save.
        menu.state = 200;
        Phone.tick(Phone.FIRE);
        assertTrue(canvas.scene instanceof GameScreen);
        assertFalse(((GameScreen) canvas.scene).fromLoad);
        assertNotSame(menu, canvas.scene);
        // The first menu is no longer the scene, so a new one is installed to try index 1,
        // continue, which loads.
        MenuScreen again = new MenuScreen(canvas);
        canvas.setScene(again);
        again.state = 200;
        again.menuIndex = 1;
        Phone.tick(Phone.FIRE);
        assertTrue(((GameScreen) canvas.scene).fromLoad);
    }
}
