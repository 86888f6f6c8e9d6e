/*
 * Builds GameScreen scenes on the shared canvas, usually through Phone.play, which ticks a new or
 * continued game until state 200 (play), then presses keys with Phone.tick and reads the state,
 * the player's fields and pixels of Phone's 128x128 screen image. States met here are 0 for a
 * floor's text screens, 500 the loading bar, 200 play, 1000 the game menu, 600 the room map, 7000
 * the shop, 400 the fall, 1500 leaving and 2000 the pause. PSMIDlet.level is static and the "bj"
 * record store outlives a test, so start() resets both. Item counts are kept as strings in column
 * 3 of player.items.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import telmevia.GameCanvas;

/**
 * A floor from the menu's new game or continue, walked, searched, traded and left.
 */
public class PlayTest {
    GameCanvas canvas;

    /**
     * Every test starts on floor 0 with no save; deleteRecordStore throws when no store exists
     * yet, which is why its failure is ignored.
     */
    @Before
    public void start() throws Exception {
        canvas = Phone.start();
        canvas.setSoundMuted(false);
        PSMIDlet.level = 0;
        try {
            RecordStore.deleteRecordStore("bj");
        } catch (Exception e) {
        }
    }

    /**
     * Joins the screen's wrapped lines into one string, so a test compares a whole message
     * whatever the wrapping; no lines give "".
     */
    static String shown(GameScreen game) {
        String text = "";
        for (int i = 0; i < game.lines.size(); i++)
            text += game.lines.elementAt(i);
        return text;
    }

    @Test
    public void newGameShowsTheStoryTheFloorAndTheLoadingBarThenPlaysFloorOne() {
        // A nonzero level shows that a new game resets it to 0, as checked just below.
        PSMIDlet.level = 4;
        GameScreen game = new GameScreen(canvas, false);
        canvas.setScene(game);
        assertEquals(0, PSMIDlet.level);
        // Two ticks in, the story (text 21) is shown; 22 ticks later floor 1's heading replaces
        // it.
        Phone.ticks(2);
        assertEquals(game.texts[21], shown(game));
        Phone.ticks(22);
        assertEquals("\u7b2c1\u5c42", shown(game));
        // The text screens last as long as they last; this waits out state 0 without counting
        // ticks.
        while (game.state == 0)
            Phone.tick(0);
        Phone.ticks(2);
        assertEquals(500, game.state);
        // The bar's right edge moves 16 pixels per subState: with subState 2 the white pixel
        // checked is at x 55 on row 86.
        assertEquals("the loading bar grows", 0xffffff, Phone.pixel(24 + 16 * game.subState - 1, 86));
        // FIRE on every tick leaves the loading screen as soon as it accepts a key.
        while (game.state == 500)
            Phone.tick(Phone.FIRE);
        Phone.tick(0);
        assertEquals(200, game.state);
        Explorer player = game.player;
        // The player's tile is its pixel coordinate divided by 16, and on floor 0 it stands on
        // that floor's primary tile.
        assertEquals(GameBoard.getPrimaryTile(0), game.board.map.getTile(player.getCoord(0) / 16, player.getCoord(1) / 16));
        assertEquals(1, player.level);
        assertEquals(24, player.hp);
        assertEquals(24, player.maxHp);
        boolean hud = false;
        // Any pixel of the HUD colour on row 9, from x 16 to 127, counts as the HUD being drawn.
        for (int x = 16; x < 128; x++)
            hud |= Phone.pixel(x, 9) == 0x0014f0;
        assertTrue("the HUD is drawn", hud);
    }

    @Test
    public void continueRestoresTheSavedFloorItemsAndStatsOrStartsNewWithoutASave() {
        // start() deleted the store, so there is no save to load.
        assertNull(MenuScreen.loadInts("bj"));
        // Continue with no save falls back to a new game: floor 0, 24 hp and 100 money.
        GameScreen fresh = Phone.play(true);
        assertEquals(0, PSMIDlet.level);
        assertEquals(24, fresh.player.hp);
        assertEquals(100, fresh.player.money);

        // The save as this test lays it out: ints 0 and 12 are the counts of items 0 and 12, and
        // ints 18 to 26 hold floor, player level, attack, defense, max hp, exp needed, exp, money
        // and hp in the order the assertion below reads them back.
        int[] save = new int[30];
        save[0] = 3;
        save[12] = 2;
        int[] stats = {2, 4, 20, 11, 42, 400, 250, 321, 33};
        System.arraycopy(stats, 0, save, 18, 9);
        MenuScreen.saveInts("bj", save);
        GameScreen game = Phone.play(true);
        Explorer player = game.player;
        assertEquals(200, game.state);
        assertEquals(2, PSMIDlet.level);
        // Loaded counts come back as strings in items[i][3].
        assertEquals("3", player.items[0][3]);
        assertEquals("2", player.items[12][3]);
        assertArrayEquals(stats, new int[]{PSMIDlet.level, player.level, player.attack, player.defense, player.maxHp,
                player.nextExp, player.exp, player.money, player.hp});
    }

    @Test
    public void arrowsWalkOneTileAndScrollTheMapButWallsBlock() {
        GameScreen game = Phone.play(false);
        // Phone.clear removes all other actors, blanks the cells and fixes every random draw at 1,
        // so the step below can meet nothing.
        Phone.clear(game);
        Phone.tick(0);
        // The first open neighbour and its key, via KEYS[dir / 2]; the target tile is taken before
        // moving.
        int dir = Phone.direction(game, true);
        int[] to = Phone.next(game, dir);
        Phone.tick(Phone.KEYS[dir / 2]);
        // The press frame plus five more let the one-tile walk finish; the player ends on the tile
        // centre, tile * 16 + 8.
        Phone.ticks(5);
        assertArrayEquals(new int[]{to[0] * 16 + 8, to[1] * 16 + 8}, game.player.getPosition());
        assertArrayEquals("the map follows", game.player.getPosition(), game.board.map.focusPos);

        // The player is put on tile (1, 1), pixel (24, 24); the tile to its left is a wall here,
        // so LEFT only turns it to face left, direction 2.
        Phone.moveTo(game, 1, 1);
        Phone.tick(Phone.LEFT);
        Phone.ticks(5);
        assertEquals(2, game.player.direction);
        assertArrayEquals(new int[]{24, 24}, game.player.getPosition());
    }

    @Test
    public void walkingOntoAHerbCountsIt() {
        GameScreen game = Phone.play(false);
        Phone.clear(game);
        Phone.tick(0);
        int dir = Phone.direction(game, true);
        // Type 6 is the herb; walking onto it adds one to items[1] and removes the herb actor.
        Quest herb = Phone.put(game, new Quest(), 6, Phone.next(game, dir));
        Phone.tick(Phone.KEYS[dir / 2]);
        Phone.ticks(5);
        assertEquals("1", game.player.items[1][3]);
        assertFalse(game.board.actors.contains(herb));
    }

    @Test
    public void theShopKeeperShowsHintsThenSellsWhileTheMoneyLasts() {
        GameScreen game = Phone.play(false);
        Phone.clear(game);
        Phone.tick(0);
        // Type 11 is the shop keeper; placed on an open neighbour, it opens the shop (7000) on the
        // next tick with no key pressed.
        Quest keeper = Phone.put(game, new Quest(), 11, Phone.next(game, Phone.direction(game, true)));
        Phone.tick(0);
        assertEquals(7000, game.state);
        Phone.tick(0);
        // The shop lists nine items, and a first visit starts at hint 5.
        assertEquals(9, game.listItems.size());
        assertEquals(5, game.hintIndex);
        // Eight presses of FIRE leave hint 12 and subState 2; the ninth reaches hint 13 and
        // subState 3, where FIRE buys.
        for (int i = 0; i < 8; i++)
            Phone.tick(Phone.FIRE);
        assertEquals(12, game.hintIndex);
        assertEquals(2, game.subState);
        Phone.tick(Phone.FIRE);
        assertEquals(13, game.hintIndex);
        assertEquals(3, game.subState);

        Explorer player = game.player;
        // Items at 50 each from 100 money: the first two presses buy, and the third finds 0 money
        // and buys nothing.
        for (int i = 0; i < 3; i++)
            Phone.tick(Phone.FIRE);
        assertEquals("two at 50 from 100", "2", player.items[6][3]);
        assertEquals(0, player.money);
        // Three downs move to the item counted in items[9], which 79 money does not buy; count and
        // money stay as they were.
        player.money = 79;
        Phone.tick(Phone.DOWN);
        Phone.tick(Phone.DOWN);
        Phone.tick(Phone.DOWN);
        Phone.tick(Phone.FIRE);
        assertEquals("too little money buys nothing", "0", player.items[9][3]);
        assertEquals(79, player.money);

        // The right soft key then FIRE shows the farewell hint 14 and returns to play; the keeper
        // is gone one tick later.
        Phone.tick(Phone.RIGHT_SOFT);
        Phone.tick(Phone.FIRE);
        assertEquals(14, game.hintIndex);
        assertEquals(200, game.state);
        Phone.tick(0);
        assertFalse("the keeper leaves", game.board.actors.contains(keeper));

        // A second keeper opens the shop at subState 2, past the first-visit hints.
        Phone.put(game, new Quest(), 11, Phone.next(game, Phone.direction(game, true)));
        Phone.ticks(2);
        assertEquals("later visits skip the first hints", 2, game.subState);
    }

    /**
     * The left soft key opens the game menu; the cursor is set directly to pick an entry (1 items,
     * 2 crafting, 3 system) before FIRE.
     */
    static void openMenu(GameScreen game, int cursor) {
        Phone.tick(Phone.LEFT_SOFT);
        game.cursor = cursor;
        Phone.tick(Phone.FIRE);
    }

    /**
     * The eleven ticks let the message after using an item run out, so play is back in state 200
     * when the use worked.
     */
    static void useItem(GameScreen game, int item) {
        openMenu(game, 1);
        game.cursor = item;
        Phone.tick(Phone.FIRE);
        Phone.ticks(11);
    }

    @Test
    public void theGameMenuShowsTheStatusAndUsesItemsThatAreOwned() {
        GameScreen game = Phone.play(false);
        Phone.clear(game);
        Explorer player = game.player;
        Phone.tick(Phone.LEFT_SOFT);
        assertEquals(1000, game.state);
        // The status line built from attack 14, defense 8 and exp 0 of 100 on a new player.
        assertEquals("\u653b\u51fb:  14   \u9632\u5fa1\uff1a  8   \u7ecf\u9a8c\uff1a  0/100", shown(game));
        Phone.tick(Phone.RIGHT_SOFT);
        assertEquals(200, game.state);

        player.hp = 10;
        player.items[9][3] = "1";
        useItem(game, 9);
        // The item adds half of max hp: 10 + 24 / 2 = 22.
        assertEquals("half the max hp", 22, player.hp);
        assertEquals("0", player.items[9][3]);
        assertEquals(200, game.state);

        useItem(game, 10);
        assertEquals("none owned does nothing", 22, player.hp);
        // With nothing used the menu stays open, so two presses of the right soft key close it
        // before the next use.
        Phone.tick(Phone.RIGHT_SOFT);
        Phone.tick(Phone.RIGHT_SOFT);
        player.items[10][3] = "1";
        useItem(game, 10);
        // This item adds the whole max hp, 22 + 24, but hp stops at the max of 24.
        assertEquals("all of the max hp and no more", 24, player.hp);

        // Status 1 is cleared by item 6, which also sets statusDelay to 5.
        player.status = 1;
        player.statusDelay = 3;
        player.items[6][3] = "1";
        useItem(game, 6);
        assertEquals(0, player.status);
        assertEquals(5, player.statusDelay);

        // Items 15, 16 and 17 raise attack by 1 (14 to 15), defense by 1 (8 to 9) and max hp by 4
        // (24 to 28).
        for (int item = 15; item <= 17; item++) {
            player.items[item][3] = "1";
            useItem(game, item);
        }
        assertEquals(15, player.attack);
        assertEquals(9, player.defense);
        assertEquals(28, player.maxHp);
    }

    @Test
    public void craftingMakesAnItemFromItsMaterialsOrFailsUsingNothing() {
        GameScreen game = Phone.play(false);
        Explorer player = game.player;
        player.items[0][3] = "2";
        // The crafting entry opens page 3 with the cursor on item 6.
        openMenu(game, 2);
        assertEquals(3, game.menuPage);
        assertEquals(6, game.cursor);
        // Two of item 0 but none of item 1: the craft fails (result 0) and takes nothing.
        Phone.tick(Phone.FIRE);
        assertEquals(0, game.craftResult);
        assertEquals("2", player.items[0][3]);
        assertEquals("0", player.items[6][3]);
        // Eleven ticks clear the result message before the next craft.
        Phone.ticks(11);

        player.items[1][3] = "1";
        // With one item 1 added the craft succeeds and uses both item 0s and the item 1 to make
        // one item 6.
        Phone.tick(Phone.FIRE);
        assertEquals(1, game.craftResult);
        assertEquals("0", player.items[0][3]);
        assertEquals("0", player.items[1][3]);
        assertEquals("1", player.items[6][3]);
        Phone.ticks(11);

        // The cursor is set straight to item 11, which takes items 3 and 5.
        player.items[3][3] = "1";
        player.items[5][3] = "1";
        game.cursor = 11;
        Phone.tick(Phone.FIRE);
        assertEquals("the fire bomb takes one red and one blue crystal", 1, game.craftResult);
        assertEquals("1", player.items[11][3]);
    }

    @Test
    public void theSystemPageSavesShowsHelpTogglesSoundAndGoesBack() throws Exception {
        GameScreen game = Phone.play(false);
        Phone.clear(game);
        // The system entry opens page 1; entry 1 saves, and ints 18 and 26 of the save are the
        // floor (0) and hp (24).
        openMenu(game, 3);
        assertEquals(1, game.menuPage);
        game.cursor = 1;
        Phone.tick(Phone.FIRE);
        int[] saved = MenuScreen.loadInts("bj");
        assertEquals(0, saved[18]);
        assertEquals(24, saved[26]);

        openMenu(game, 3);
        // Entry 2 shows the help form; going back lands on the canvas with the game menu still
        // open, state 1000.
        game.cursor = 2;
        Phone.tick(Phone.FIRE);
        canvas.commandAction(Phone.backCommand(), Phone.shown(Form.class));
        assertSame(canvas, Phone.shown(GameCanvas.class));
        assertEquals(1000, game.state);

        // Entry 3 toggles muting on each FIRE.
        game.cursor = 3;
        Phone.tick(Phone.FIRE);
        assertTrue(canvas.isSoundMuted());
        Phone.tick(Phone.FIRE);
        assertFalse(canvas.isSoundMuted());
        // The right soft key returns to page 0, where entry 4 closes the menu.
        Phone.tick(Phone.RIGHT_SOFT);
        assertEquals(0, game.menuPage);
        game.cursor = 4;
        Phone.tick(Phone.FIRE);
        assertEquals(200, game.state);
    }

    @Test
    public void theOneKeyShowsTheVisitedRoomsAndThePlayer() {
        GameScreen game = Phone.play(false);
        assertEquals(128, Phone.canvas.getWidth());
        assertEquals(128, Phone.canvas.getHeight());
        // Key code 49, the 1 key, has no game action on this device, so the scene gets the raw
        // code and opens the map, state 600.
        assertEquals("the 1 key reaches the game as 49", 0, Phone.canvas.getGameAction(49));
        Phone.tick(49);
        assertEquals(600, game.state);
        Phone.tick(0);
        // The map draws each 16-pixel tile as 2 pixels from an offset of 16: a player at pixel 24
        // shows at 16 + 24 * 2 / 16 = 19.
        int x = 16 + game.player.getCoord(0) * 2 / 16, y = 16 + game.player.getCoord(1) * 2 / 16;
        assertEquals(0xff0000, Phone.pixel(x, y));
        int floor = 0;
        // Counts floor-grey pixels along the row below and the column right of the player's dot;
        // any at all shows the room is drawn.
        for (int i = 0; i < 128; i++)
            floor += Phone.pixel(i, y + 1) == 0x7d7d7d || Phone.pixel(x + 1, i) == 0x7d7d7d ? 1 : 0;
        assertTrue("the room's floor shows", floor > 0);
        Phone.tick(Phone.RIGHT_SOFT);
        assertEquals(200, game.state);
    }

    @Test
    public void theStairsCanBeReachedAndStartTheNextFloorAfterSaving() {
        GameScreen game = Phone.play(false);
        Phone.clear(game);
        int[] stairs = null;
        // Scans all 48x48 tiles for floor 0's secondary tile, the stairs; the last match is kept.
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                if (game.board.map.getTile(x, y) == GameBoard.getSecondaryTile(0))
                    stairs = new int[]{x, y};
            }
        }
        // A path from the player's tile to the stairs shows they are reachable on this map.
        assertTrue(game.player.findPath(game.player.getCoord(0) / 16, game.player.getCoord(1) / 16, stairs[0], stairs[1]));
        // One tile left of the stairs, so RIGHT steps onto them.
        Phone.moveTo(game, stairs[0] - 1, stairs[1]);
        Phone.tick(0);
        Phone.tick(Phone.RIGHT);
        Phone.ticks(6);
        // Reaching the stairs moves to floor 1, saves it as int 18, and starts the new floor's
        // text screens in state 0.
        assertEquals(1, PSMIDlet.level);
        assertEquals(1, MenuScreen.loadInts("bj")[18]);
        assertEquals(0, game.state);
        while (game.state != 200)
            Phone.tick(0);
        assertEquals(GameBoard.getPrimaryTile(1), game.board.map.getTile(game.player.getCoord(0) / 16, game.player.getCoord(1) / 16));
    }

    @Test
    public void noHpLeftShowsTheFallThenTheMainMenu() {
        GameScreen game = Phone.play(false);
        // With no hp left the fall starts within three ticks: state 400, sprite sequence 8 and a
        // black pixel at (2, 2).
        game.player.hp = 0;
        Phone.ticks(3);
        assertEquals(400, game.state);
        assertEquals(8, game.player.sprite.sequence);
        assertEquals(0, Phone.pixel(2, 2));
        // At most 60 ticks for the scene to change; the loop stops as soon as the menu replaces
        // the game.
        for (int i = 0; i < 60 && canvas.scene == game; i++)
            Phone.tick(0);
        assertTrue(canvas.scene instanceof MenuScreen);
    }

    @Test
    public void hidingThePhonePausesPlayUntilFire() {
        GameScreen game = Phone.play(false);
        // Hiding then showing pauses play in state 2000; UP is ignored and FIRE resumes.
        canvas.hideNotify();
        canvas.showNotify();
        assertEquals(2000, game.state);
        Phone.tick(Phone.UP);
        assertEquals(2000, game.state);
        Phone.tick(Phone.FIRE);
        assertEquals(200, game.state);
    }

    @Test
    public void rightSoftKeyInPlayReturnsToTheMainMenu() {
        GameScreen game = Phone.play(false);
        // The right soft key starts leaving (1500), and fourteen ticks later the main menu is the
        // scene.
        Phone.tick(Phone.RIGHT_SOFT);
        assertEquals(1500, game.state);
        Phone.ticks(14);
        assertTrue(canvas.scene instanceof MenuScreen);
    }
}
