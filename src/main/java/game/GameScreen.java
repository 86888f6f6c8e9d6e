/*
 * Runs one floor of play as a frame-driven state machine: update() and paint() both switch on
 * state, and subState and timer step each state through its phases. A floor starts in state 0,
 * which creates the player and string table, then passes through state 500, which loads sprites,
 * builds the board and places the player, and settles in state 200, where the scene runs. The menu
 * and pause states return through returnState, the shop and map go back to state 200, and credits
 * and game over go through state 1500 to a MenuScreen. Box text flows through lines, boxWidth and
 * boxHeight.
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import telmevia.BaseScreen;
import telmevia.Sprite;

/**
 * Gets its canvas from BaseScreen as host, which supplies key input (keyAction, heldKey), resource
 * loading, sound and scene switching. State codes are plain ints, so a code that update() handles
 * is only drawn if paint() also has a case for it.
 */
public final class GameScreen extends BaseScreen {
    /**
     * State to restore when the menu (1000) or pause screen (2000) closes; it is set from state
     * just before either one opens.
     */
    int returnState = 0;
    /**
     * state picks the handler in both update() and paint(); subState is the step inside that
     * handler; timer counts frames for waits and is shared by every state, so each wait sets it
     * back to 0 when it finishes, otherwise the next wait would end early.
     */
    int state = 0, subState = 0, timer = 0;
    /**
     * Bomb effect fields that Monster clears when a bomb's hit ends.
     */
    int shakeTicks = 0, shakeCount = 0, scale = 0;
    boolean paused = false;
    int gridStep = 16;
    GameBoard board;
    telmevia.TileMap tileMap;
    Explorer player = null;
    telmevia.Animation[] animations;
    /**
     * Flat save record filled by saveProgress: one count per item, then nine player values, so
     * player.items can hold at most 21 entries before the last index passes 29.
     */
    int[] saveData = new int[30];
    /**
     * MIDP small plain system font (face 0, style 0, size 8), used to measure wrapped text in
     * loadTexts, initStage, drawCredits and drawHitMessage.
     */
    Font font = Font.getFont(0, 0, 8);
    /**
     * Names for the slots of animations. Its length sets the array size, and initStage fetches
     * some slots through spriteNames[i], so an entry's position must match the slot it fills.
     */
    String[] spriteNames = {"lang", "zz", "klb", "ss", "str", "leafg", "leafr", "leafy", "sr", "sb", "sg", "sz"};
    // Colour palettes applied to recoloured sprite images
    public static final byte[][] palettes = {{0, 0, 0, 20, 20, 20, 120, 0, 0, 0, 27, 0, 1, 52, 4, -72, 3, 2, 27, 89, 31, -20,
            53, 52, 50, 126, 59, 69, -107, 83, -63, -63, -63, -1, -1, -1},
            {0, 0, 0, 20, 20, 20, 120, 0, 0, 99, 81, 91, 75, 61, 71, -72, 3, 2, -114, 121, -123, -20, 53, 52, -73, -98,
            -86, -45, -73, -62, -63, -63, -63, -1, -1, -1},
            {0, 0, 0, 20, 20, 20, 40, 40, 40, 20, 87, 14, 74, 74, 73, 28, -120, 17, 122, 122, 121, -77, -78, -79, -17,
            -17, 0, -5, -21, -73},
            {0, 0, 0, 20, 20, 20, 41, 39, 41, 6, 0, 79, 74, 74, 73, 10, 0, 122, 52, 52, 52, 97, 97, 99, -113, 120, -26,
            -120, 113, -31},
            {0, 0, 0, 20, 20, 20, 1, 23, -78, 58, 67, 6, 0, 120, -12, 74, 85, 11, 2, -67, -7, 122, 0, -2, 96, 122, 20,
            104, -8, -5, -63, -122, -1, 124, -103, 40, -104, -12, -111},
            {0, 0, 0, 20, 20, 20, -78, 0, 4, 54, 54, 54, -14, 0, 94, 87, 87, 87, -7, 0, -93, 55, -69, -57, 84, 84, 84,
            -1, 97, -21, -97, -32, -26, -126, -126, -126, -100, -100, -100},
            {0, 0, 0, 20, 20, 20, 88, -127, 93, -82, 0, 0, -43, 0, 0, -117, -117, -117, -28, 33, 32, -74, -52, -71, -64,
            -64, -64, -24, -27, -27, -2, 101, 100, -1, -1, -1, -4, -60, 125},
            {0, 0, 0, 20, 20, 20, 35, 35, 35, -82, 0, 0, -43, 0, 0, 122, 0, 6, -28, 33, 32, 60, 60, 60, -104, 2, 9, -70,
            8, 17, -2, 101, 100, -42, 86, -64, -4, -60, 125},
            {0, 0, 0, 20, 20, 20, 76, 65, 64, 107, 90, 89, -101, -118, -123, -88, -99, -112, 58, -41, -16, -73, -77,
            -94, -47, -2, -2, -44, -48, -63},
            {0, 0, 0, 20, 20, 20, 74, 57, 19, 110, 80, 29, -100, -119, 63, -90, -81, 67, 58, -41, -16, -89, -50, 107,
            -47, -2, -2, -21, -14, -104},
            {0, 0, 0, 20, 20, 20, 0, 42, -57, 74, 74, 74, -98, 0, 19, -38, 21, 44, 43, 88, -4, -1, 123, -118, 91, -123,
            -1, -43, -73, -1, -12, -21, -1, -6, -2, -2},
            {0, 0, 0, 20, 20, 20, 0, -115, 36, 74, 74, 74, -118, -106, 0, -42, -54, 18, 2, -51, 55, -1, -6, -89, 59, -8,
            108, -67, -8, -21, -19, -3, -6, -6, -2, -2}};
    // Rooms of the 3x3 map that have been visited
    public static int[][] visitedRooms = new int[3][3];
    boolean fromLoad = false;
    /**
     * Tile-aligned pixel position of the player, captured when items 11 to 14 are used. Dividing
     * and then multiplying drops the remainder, e.g. coordinate 37 with cellWidth 8 gives 32.
     */
    int[] focusPos = new int[2];
    /**
     * Index into texts for the shop's hint box: 5 to 12 on the first visit, 13 before the list
     * opens, 14 on leaving.
     */
    int hintIndex;
    boolean firstShopVisit = true;
    /**
     * Selected row in the current list; on menu page 3 it is also the item index, which is why
     * that page starts at 6 and is clamped there.
     */
    int cursor = 0;
    int menuPage = 0;
    /**
     * Labels for menu pages 0 and 1, five per page to match the cursor range 0 to 4; drawMenu only
     * indexes this array for those two pages.
     */
    static final String[][] MENU_ITEMS = {{"\u72b6\u6001", "\u7269\u54c1", "\u5408\u6210", "\u7cfb\u7edf", "\u9000\u51fa"},
            {"\u8fd4\u56de", "\u8bb0\u5f55", "\u5e2e\u52a9", "\u97f3\u6548", "\u7ed3\u675f"}, new String[0]};
    /**
     * Rows of String arrays copied from player.items when the item, craft or shop list opens.
     * Every exit path empties it, so the next list does not append to the old rows.
     */
    Vector listItems = new Vector();
    String[] listRow = null;
    /**
     * Set after an item is used; together with craftResult it makes handleMainInput count frames
     * until the use message times out.
     */
    boolean itemUsed = false;
    /**
     * -1 while no craft message is showing, 0 for a failed craft and 1 for a success; drawMenu
     * adds it to messageType 3 to pick message 3 or 4.
     */
    int craftResult = -1;
    int frameCount = 0;
    /**
     * Position in attackers of the actor whose turn runs in subState 1 of a battle turn.
     */
    int attackIndex = 0;
    /**
     * True from the frame the player's action becomes 300 or 500 until subState 2 of the battle
     * turn in updateScene clears it.
     */
    boolean battleTurn = false;
    /**
     * Actors found next to the player when a battle turn starts, in board order; they take their
     * turns one at a time.
     */
    Vector attackers = new Vector();
    String[] texts;
    /**
     * Scratch list for depth sorting, filled and emptied within each call of drawSprites.
     */
    Vector drawOrder = new Vector();
    private Random random = new Random();
    /**
     * Step counter of drawHitMessage: at 0 it draws only an empty box and moves to 1; at 1 it
     * builds and draws the message text.
     */
    int messageStep = 0;
    /**
     * Box size shared by wrapText (wrap width), drawBox (which overwrites both per style) and
     * drawLines (centring). Callers set the width right before wrapping, because an earlier
     * drawBox may have changed it.
     */
    int boxWidth = 0;
    int boxHeight = 0;
    /**
     * Upper bound on how many lines drawLines draws, counted from its first line.
     */
    int maxLines = 10;
    /**
     * 0xFFFFFF, white; drawLines sets it before each block of text.
     */
    int textColor = 16777215;
    /**
     * Output of wrapText, one String per line, replaced by each wrap that runs with a non-zero
     * boxWidth.
     */
    Vector lines = new Vector();
    /**
     * Progress labels shown by drawLoading, indexed by the subState of initStage from 0 to 4.
     */
    String[] loadingSteps = {"\u8f7d\u5165\u5730\u56fe", "\u521b\u5efa\u4eba\u7269", "\u8bbe\u7acb\u573a\u666f",
            "\u8bfb\u53d6\u4fe1\u606f", "\u8bbe\u7f6e\u754c\u9762"};

    /**
     * A new game sets PSMIDlet.level to 0, and a loaded game keeps the current level; fromLoad is
     * later passed to player.loadState in loadTexts.
     */
    public GameScreen(telmevia.GameCanvas canvas, boolean fromLoad) {
        super(canvas);
        this.fromLoad = fromLoad;
        if (!fromLoad) {
            PSMIDlet.level = 0;
        }
    }

    /**
     * Called once per frame. frameCount grows on every call, then the handler for state runs;
     * states 200, 600 and 2000 read keys in this switch, and the others read them inside their
     * handlers.
     */
    public final void update() {
        ++frameCount;
        switch (state) {
            case 0:
                loadTexts();
                return;
            case 200:
                // The scene updates before keys are read and may already have moved state to 0,
                // 300 or 400 this frame; the 1025 branch checks state again, so it only leaves for
                // state 1500 while play is still running.
                updateScene();
                if (host.keyAction == 1024) {
                    returnState = state;
                    state = 1000;
                    subState = 0;
                    return;
                }
                if (host.keyAction == 1025 && state == 200) {
                    returnState = state;
                    state = 1500;
                    subState = 0;
                    return;
                }
                if (host.keyAction == 49) {
                    state = 600;
                    return;
                }
                break;
            case 300:
                delayScreen();
                return;
            case 400:
                showGameOver();
                return;
            case 500:
                initStage();
                return;
            case 600:
                switch (subState) {
                    // The first frame in the map view only advances subState, so the map is drawn
                    // at least once before key 1025 can close it.
                    case 0:
                        ++subState;
                        return;
                    case 1:
                        if (host.keyAction == 1025) {
                            subState = 0;
                            System.gc();
                            state = 200;
                        }
                        return;
                    default:
                        return;
                }
            case 1000:
                handleMainInput(host.keyAction);
                return;
            case 1500:
                loadWorld();
                return;
            case 2000:
                // While paused, only key action 8 resumes play; returnState is overwritten with
                // 2000 on the way out.
                if (host.keyAction == 8) {
                    returnState = state;
                    state = 200;
                    subState = 0;
                    return;
                }
                break;
            case 7000:
                handleShopInput(host.keyAction);
                return;
            default:
                break;
        }
    }

    /**
     * Credits sequence for state 300: one idle frame, then 35 frames in subState 1 (the timer is
     * checked against 35 after it is incremented), a call to playSound(-1, false), and a move to
     * state 1500.
     */
    private void delayScreen() {
        switch (subState) {
            case 0:
                ++subState;
                return;
            case 1:
                ++timer;
                if (timer >= 35) {
                    ++subState;
                    host.playSound(-1, false);
                    timer = 0;
                    return;
                }
                break;
            case 2:
                subState = 0;
                state = 1500;
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the game for a new MenuScreen in three steps: free this screen's data and the host's
     * resources, wait, then switch the scene. The post-increment test compares the old value, so
     * subState 1 advances on its twelfth frame (timer 11 > 10). subState then stays 2.
     */
    private void loadWorld() {
        switch (subState) {
            case 0:
                // releaseResources reads animations and player, so this path relies on a floor
                // that finished loading.
                releaseResources();
                host.unloadResources();
                System.gc();
                ++subState;
                return;
            case 1:
                if (timer++ > 10) {
                    timer = 0;
                    ++subState;
                    return;
                }
                break;
            case 2:
                host.setScene(new MenuScreen(host));
                if (!host.isSoundMuted()) {
                    host.playSound(0, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Game over for state 400: one call to playSound(-1, false), then about 32 frames (timer++ >
     * 30) before state 1500 hands over through loadWorld.
     */
    private void showGameOver() {
        switch (subState) {
            case 0:
                host.playSound(-1, false);
                ++subState;
                return;
            case 1:
                if (timer++ > 30) {
                    timer = 0;
                    state = 1500;
                    subState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shop dialogue for state 7000. subState 0 fills listItems, subStates 1 and 2 show hint texts
     * until key 1024 or 8 is pressed, 3 is the buy list, and 4 shows a farewell text before play
     * resumes.
     */
    private void handleShopInput(int key) {
        switch (subState) {
            case 0:
                // Nine rows, each holding the name (column 0) and price (column 4) of items 6 to
                // 14, so list row r is item r + 6.
                for (int i = 6; i <= 14; ++i) {
                    listRow = new String[2];
                    listRow[0] = player.items[i][0];
                    listRow[1] = player.items[i][4];
                    listItems.addElement(listRow);
                }

                // Only the first visit steps through hints 5 to 12; later visits skip straight to
                // subState 2.
                if (firstShopVisit) {
                    ++subState;
                    firstShopVisit = false;
                } else {
                    subState = 2;
                }

                cursor = 0;
                hintIndex = 5;
                return;
            case 1:
                if (key != 1024 && key != 8) {
                    break;
                }
                // One hint per key press: hintIndex 12 is the last one, and the press after it
                // moves on.
                if (hintIndex >= 12) {
                    ++subState;
                    return;
                }
                ++hintIndex;
                return;
            case 2:
                hintIndex = 13;
                if (key != 1024 && key != 8) {
                    break;
                }
                ++subState;
                return;
            case 3:
                switch (key) {
                    case 1:
                    case 50:
                        --cursor;
                        if (cursor <= 0) {
                            cursor = 0;
                        }
                        break;
                    case 6:
                    case 56:
                        ++cursor;
                        // The lower clamp keeps the cursor at 0; this one keeps it on the last
                        // row, which is 8 for the nine shop rows.
                        if (cursor >= listItems.size() - 1) {
                            cursor = listItems.size() - 1;
                        }
                        break;
                    case 8:
                    case 1024:
                        // Prices and counts are decimal strings, parsed on each press. A purchase
                        // adds 1 to the count in column 3 and takes the price from money; when
                        // money is short nothing happens. E.g. price 30 with money 50 leaves 20,
                        // and a second press is refused.
                        if (Integer.parseInt(player.items[cursor + 6][4]) <= player.money) {
                            player.items[cursor + 6][3] = Integer.parseInt(player.items[cursor + 6][3]) + 1 + "";
                            player.money -= Integer.parseInt(player.items[cursor + 6][4]);
                        }
                        break;
                    case 1025:
                        // Leaving the list empties listItems, so subState 0 of the next visit
                        // rebuilds nine fresh rows.
                        ++subState;
                        listItems.removeAllElements();
                        System.gc();
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                hintIndex = 14;
                if (key != 1024 && key != 8) {
                    break;
                }
                subState = 0;
                cursor = 0;
                state = 200;
                break;
            default:
                break;
        }
    }

    /**
     * Menu input for state 1000. menuPage 0 and 1 are the two five-entry pages, 2 is the item list
     * and 3 the craft list; keys 1/50 and 6/56 move the cursor, 8 and 1024 select, and 1025 goes
     * back. A pending item or craft message is timed out before the key is read.
     */
    private void handleMainInput(int key) {
        // Frames are only counted while a message is pending. Once the count passes 10 (the
        // eleventh frame), an item use closes the whole menu back to returnState, while a craft
        // only clears its result and the craft list stays open.
        if (itemUsed || craftResult != -1) {
            ++timer;
        }

        if (timer > 10) {
            if (itemUsed) {
                state = returnState;
                subState = 0;
                menuPage = 0;
                itemUsed = false;
                listRow = null;
                listItems.removeAllElements();
                cursor = 0;
            }

            craftResult = -1;
            player.messageType = -1;
            timer = 0;
        }

        switch (key) {
            case 1:
            case 50:
                --cursor;
                switch (menuPage) {
                    case 0:
                    case 1:
                    case 2:
                        if (cursor <= 0) {
                            cursor = 0;
                        }
                        break;
                    case 3:
                        // The craft list starts at item 6, so its cursor never goes below 6.
                        if (cursor <= 6) {
                            cursor = 6;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 6:
            case 56:
                ++cursor;
                switch (menuPage) {
                    case 0:
                    case 1:
                        if (cursor >= 4) {
                            cursor = 4;
                        }
                        return;
                    case 2:
                    case 3:
                        // The upper bound is the last list row; with 18 rows that is 17, which on
                        // page 3 is also the last craftable item index.
                        if (cursor >= listItems.size() - 1) {
                            cursor = listItems.size() - 1;
                        }
                        return;
                    default:
                        return;
                }
            case 8:
            case 1024:
                switch (menuPage) {
                    case 0:
                        // Cursor 0 on page 0 selects nothing; drawMenu shows the player's stats in
                        // its description instead.
                        switch (cursor) {
                            case 1:
                                // Item list rows hold the name, column 2 (shown as the
                                // description) and column 3 (the count) of items 0 to 17.
                                for (int i = 0; i < 18; ++i) {
                                    listRow = new String[3];
                                    listRow[0] = player.items[i][0];
                                    listRow[1] = player.items[i][2];
                                    listRow[2] = player.items[i][3];
                                    listItems.addElement(listRow);
                                }

                                cursor = 0;
                                menuPage = 2;
                                break;
                            case 2:
                                // Craft list rows hold the name and column 1. The list covers
                                // items 0 to 17, but the cursor starts at 6 because player.recipes
                                // is indexed with cursor - 6, so item 6 maps to recipe row 0.
                                for (int i = 0; i < 18; ++i) {
                                    listRow = new String[2];
                                    listRow[0] = player.items[i][0];
                                    listRow[1] = player.items[i][1];
                                    listItems.addElement(listRow);
                                }

                                cursor = 6;
                                menuPage = 3;
                                break;
                            case 3:
                                menuPage = 1;
                                cursor = 0;
                                break;
                            case 4:
                                state = returnState;
                                subState = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (cursor) {
                            case 0:
                                menuPage = 0;
                                cursor = 0;
                                break;
                            case 1:
                                saveProgress();
                                break;
                            case 2:
                                host.showMessage("\u6e38\u620f\u8bf4\u660e",
                                        "\u6e38\u620f\u8bf4\u660e\uff1a\n\u6e38\u620f\u64cd\u4f5c\u8bf4\u660e\uff1a\n\u8fd9\u662f\u4e00\u4e2a\u8ff7\u5bab\u63a2\u9669\u578b\u7684RPG\u6e38\u620f\uff0c\u6e38\u620f\u8bb2\u8ff0\u7684\u662f\u5510\u50e7\u8bef\u5165\u76d8\u4e1d\u6d1e\uff0c\u732a\u516b\u6212\u53ea\u8eab\u8fdb\u5165\u76d8\u4e1d\u6d1e\uff0c\u8425\u6551\u5510\u50e7\u7684\u6545\u4e8b\u3002\n\n\u4f7f\u7528\u89c4\u5219\u8bf4\u660e\uff1a\n\u5355\u673a\u4e0b\u8f7d\u5e94\u7528\u3002\n\n\u6309\u952e\u8bbe\u7f6e\uff1a\n\u6570\u5b57\u952e1   \u67e5\u770b\u5730\u56fe\n\u6570\u5b57\u952e2   \u5411\u4e0a\u8d70\n\u6570\u5b57\u952e4   \u5411\u5de6\u8d70\n\u6570\u5b57\u952e6   \u5411\u53f3\u8d70\n\u6570\u5b57\u952e8   \u5411\u4e0b\u8d70\n\u6570\u5b57\u952e5   \u653b\u51fb\n\u5de6\u8f6f\u952e    \u8c03\u51fa\u83dc\u5355\n\u53f3\u8f6f\u952e    \u9000\u51fa\u6e38\u620f\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u53d1\u884c\n\u5ba2\u670d\u7535\u8bdd\uff1a\n800 555 0100\n\u5ba2\u670dE-mail\uff1a\nsupport@studio.example");
                                break;
                            case 3:
                                if (host.isSoundMuted()) {
                                    host.setSoundMuted(false);
                                    host.playSound(0, true);
                                    break;
                                }
                                host.setSoundMuted(true);
                                break;
                            case 4:
                                host.quit();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        // Only items 6 and up with a count above 0 can be used, and only one per
                        // message: itemUsed blocks another use until the message times out.
                        if (!itemUsed && Integer.parseInt(player.items[cursor][3]) > 0 && cursor > 5) {
                            switch (cursor) {
                                case 6:
                                    // Items 6, 7 and 8 cure status 1, 2 and 3 and leave any other
                                    // status alone; the item is spent either way.
                                    if (player.status == 1) {
                                        player.status = 0;
                                        player.statusTime = 0;
                                        player.status = 0;
                                        player.statusDelay = 5;
                                    }
                                    break;
                                case 7:
                                    if (player.status == 2) {
                                        player.status = 0;
                                        player.statusTime = 0;
                                        player.status = 0;
                                        player.statusDelay = 5;
                                    }
                                    break;
                                case 8:
                                    if (player.status == 3) {
                                        player.status = 0;
                                        player.statusTime = 0;
                                        player.status = 0;
                                        player.statusDelay = 5;
                                    }
                                    break;
                                case 9:
                                    // Heals half of maxHp, capped at maxHp: e.g. maxHp 30 and hp
                                    // 20 give 20 + 15 = 35, cut to 30. Integer division drops the
                                    // half point when maxHp is odd.
                                    player.hp += player.maxHp / 2;
                                    if (player.hp > player.maxHp) {
                                        player.hp = player.maxHp;
                                    }
                                    break;
                                case 10:
                                    player.hp = player.maxHp;
                                    break;
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                    // Items 11 to 14 record the tile-aligned position, set the
                                    // player's action to 500 and leave the menu for play at once.
                                    focusPos[0] = player.getCoord(0) / board.map.sheet.cellWidth * board.map.sheet.cellWidth;
                                    focusPos[1] = player.getCoord(1) / board.map.sheet.cellWidth * board.map.sheet.cellWidth;
                                    player.action = 500;
                                    player.actionFrame = 0;
                                    state = 200;
                                    subState = 0;
                                    break;
                                case 15:
                                    // Items 15 to 17 raise attack or defense by 1, or maxHp by 4,
                                    // without changing hp.
                                    ++player.attack;
                                    break;
                                case 16:
                                    ++player.defense;
                                    break;
                                case 17:
                                    player.maxHp += 4;
                                    break;
                                default:
                                    break;
                            }

                            // Each successful use takes one from the count string and stores the
                            // item in usedItem, so drawHitMessage can name it under messageType 2.
                            player.items[cursor][3] = Integer.parseInt(player.items[cursor][3]) - 1 + "";
                            player.usedItem = cursor;
                            itemUsed = true;
                            player.messageType = 2;
                            // Items 11 to 14 have left the menu already, so the menu and the
                            // message are reset as when a use message ends.
                            if (state == 200) {
                                menuPage = 0;
                                itemUsed = false;
                                listRow = null;
                                listItems.removeAllElements();
                                cursor = 0;
                                player.messageType = -1;
                            }
                        }
                        break;
                    case 3:
                        // messageType 3 is set first, so the failure path and the success path
                        // both show a message: type 3 + craftResult.
                        player.messageType = 3;

                        // Each recipe holds up to three (ingredient, amount) pairs
                        for (int slot = 0; slot <= 2; ++slot) {
                            // All three ingredient slots are checked before any is spent, so a
                            // failed craft leaves the counts untouched, and a negative ingredient
                            // index marks an empty slot. E.g. a recipe row {2, 3, -1, 0, -1, 0}
                            // needs 3 of item 2; with a count of "2", craftResult becomes 0 and
                            // the method returns.
                            if (player.recipes[cursor - 6][slot * 2] >= 0 && player.recipes[cursor - 6][slot * 2 + 1] > Integer.parseInt(player.items[player.recipes[cursor - 6][slot * 2]][3])) {
                                craftResult = 0;
                                return;
                            }
                        }

                        // Each filled slot's amount is subtracted from its ingredient's count; the
                        // crafted item, the one under the cursor, then gains 1.
                        for (int slot = 0; slot <= 2; ++slot) {
                            if (player.recipes[cursor - 6][slot * 2] >= 0) {
                                player.items[player.recipes[cursor - 6][slot * 2]][3] = Integer.parseInt(player.items[player.recipes[cursor - 6][slot * 2]][3]) - player.recipes[cursor - 6][slot * 2 + 1] + "";
                            }
                        }

                        player.items[cursor][3] = Integer.parseInt(player.items[cursor][3]) + 1 + "";
                        craftResult = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 1025:
                // Going back from any page empties the list. Page 0 closes the menu to
                // returnState, and the other pages return to page 0 with the cursor at 0.
                listItems.removeAllElements();
                listRow = null;
                cursor = 0;
                if (menuPage == 0) {
                    state = returnState;
                    subState = 0;
                    return;
                }

                menuPage = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Writes the count of every item, then nine player values in a fixed order, to the record "bj"
     * through MenuScreen.saveInts, so the order here fixes the layout of that record. With 18
     * items, the floor goes to index 18 and hp to index 26.
     */
    private void saveProgress() {
        for (int i = 0; i < player.items.length; ++i) {
            saveData[i] = Integer.parseInt(player.items[i][3]);
        }

        // PSMIDlet.level is the floor and player.level the character level; both are saved.
        saveData[player.items.length] = PSMIDlet.level;
        saveData[player.items.length + 1] = player.level;
        saveData[player.items.length + 2] = player.attack;
        saveData[player.items.length + 3] = player.defense;
        saveData[player.items.length + 4] = player.maxHp;
        saveData[player.items.length + 5] = player.nextExp;
        saveData[player.items.length + 6] = player.exp;
        saveData[player.items.length + 7] = player.money;
        saveData[player.items.length + 8] = player.hp;
        MenuScreen.saveInts("bj", saveData);
        menuPage = 0;
        cursor = 0;
    }

    /**
     * Runs one frame of play: marks the room the player is in, reacts to the player's outcome,
     * lets the player act, then either runs a battle turn or lets nearby actors move, and finally
     * asks the board to remove dead actors.
     */
    private void updateScene() {
        // The room index is pixel coordinate / cellWidth (the tile) / 16 (tiles per room); e.g.
        // cellWidth 8 and x 300 give tile 37 and room 2. The first entry into a room marks it for
        // the mini-map and rebuilds the board layer.
        if (visitedRooms[player.getCoord(1) / board.map.sheet.cellWidth / 16][player.getCoord(0) / board.map.sheet.cellWidth / 16] == 0) {
            visitedRooms[player.getCoord(1) / board.map.sheet.cellWidth / 16][player.getCoord(0) / board.map.sheet.cellWidth / 16] = 1;
            board.buildLayer(board.map, PSMIDlet.level);
        }

        if (player.outcome == Explorer.OUTCOME_GAME_OVER) {
            state = 400;
            subState = 0;
        }

        if (player.outcome == Explorer.OUTCOME_ENDING) {
            state = 300;
            subState = 0;
        }

        // A finished floor raises the level, saves, and restarts at state 0 with fromLoad set, so
        // loadTexts passes true to player.loadState. releaseResources sets player to null, so the
        // method returns before any code below can use it.
        if (player.outcome == Explorer.OUTCOME_NEXT_FLOOR) {
            ++PSMIDlet.level;
            saveProgress();
            fromLoad = true;
            state = 0;
            player.outcome = Explorer.OUTCOME_NONE;
            releaseResources();
            subState = 0;
            return;
        }

        if (player != null) {
            player.act(host.keyAction, host.heldKey);
        }

        // Player actions 300 and 500 start a battle turn, which stays on until its subState 2 ends
        // it, even if the action changes first.
        if (player.action == 500 || player.action == 300) {
            battleTurn = true;
        }

        if (battleTurn) {
            switch (subState) {
                case 0:
                    // Turn setup: each actor of type below 5 whose distanceTo result is under 64
                    // on both axes acts once, and those within one cell on one axis and 0 or 1 on
                    // the other become attackers. The turn only moves on once the player's action
                    // is no longer 300, 500 or 600.
                    attackIndex = 0;
                    attackers.removeAllElements();

                    for (int i = 0; i < board.actors.size(); ++i) {
                        Actor actor = (Actor) board.actors.elementAt(i);
                        int[] distance = actor.distanceTo(actor.getPosition());
                        if (distance[0] < 64 && distance[1] < 64 && actor.type < 5) {
                            actor.act(host.keyAction, host.heldKey);
                            if (distance[0] <= board.map.sheet.cellWidth && (distance[1] == 0 || distance[1] == 1) || distance[1] <= board.map.sheet.cellWidth && (distance[0] == 0 || distance[0] == 1)) {
                                attackers.addElement(actor);
                            }
                        }
                    }

                    if (player.action != 300 && player.action != 500 && player.action != 600) {
                        ++subState;
                    }
                    break;
                case 1:
                    // Attackers act one at a time. The current one gets action 4 if it is still
                    // adjacent, has not acted and its action is not 6; attackIndex moves on once
                    // its acted flag is set. A dead attacker ends the turn early.
                    if (attackers.size() > 0) {
                        Actor actor = (Actor) attackers.elementAt(attackIndex);
                        if (!actor.dead) {
                            int[] distance = actor.distanceTo(actor.getPosition());
                            if (distance[0] <= 64 && distance[1] <= 64) {
                                if ((distance[0] <= board.map.sheet.cellWidth && (distance[1] == 0 || distance[1] == 1) || distance[1] <= board.map.sheet.cellWidth && (distance[0] == 0 || distance[0] == 1)) && !actor.acted && actor.action != 6) {
                                    actor.action = 4;
                                }

                                actor.act(host.keyAction, host.heldKey);
                            }
                        } else {
                            subState = 2;
                        }

                        if (actor.acted) {
                            ++attackIndex;
                        }

                        if (attackIndex >= attackers.size()) {
                            subState = 2;
                        }
                        break;
                    }
                    // With no attackers the turn ends without anyone acting.
                    subState = 2;
                    break;
                case 2:
                    // Clearing acted on every board actor lets each one act again in the next
                    // turn.
                    for (int i = 0; i < board.actors.size(); ++i) {
                        ((Actor) board.actors.elementAt(i)).acted = false;
                    }

                    attackers.removeAllElements();
                    subState = 0;
                    battleTurn = false;
                    break;
                default:
                    break;
            }
        } else {
            // Outside a battle turn, every actor whose distanceTo result is within 64 on both axes
            // acts each frame, whatever its type.
            for (int i = 0; i < board.actors.size(); ++i) {
                Actor actor = (Actor) board.actors.elementAt(i);
                int[] distance = actor.distanceTo(actor.getPosition());
                if (distance[0] <= 64 && distance[1] <= 64) {
                    actor.act(host.keyAction, host.heldKey);
                }
            }
        }

        if (board != null) {
            board.removeDeadActors();
        }
    }

    /**
     * Builds the floor for state 500 over several frames: sprites, then the tile map and board,
     * then the player's start and the room flags, then short waits and an intro. drawLoading shows
     * a progress bar for subStates 0 to 4.
     */
    private void initStage() {
        switch (subState) {
            case 0:
                animations = new telmevia.Animation[spriteNames.length];
                host.loadResources("/lang.bin");
                // Each level fills its own animation slots: loadLayer recolours a sprite with
                // palettes[n], while getSprite takes the sprite as loaded. Slots a level does not
                // fill stay null.
                switch (PSMIDlet.level) {
                    case 0:
                        animations[0] = loadLayer("lang", "lang.png", 1, "lang");
                        animations[4] = loadLayer("str", "str.png", 8, "lang");
                        break;
                    case 1:
                        animations[1] = loadLayer("zz", "zz.png", 3, "lang");
                        animations[4] = loadLayer("str", "str.png", 8, "lang");
                        break;
                    case 2:
                        animations[0] = host.getSprite(spriteNames[0]);
                        animations[1] = host.getSprite(spriteNames[1]);
                        break;
                    case 3:
                        animations[1] = host.getSprite(spriteNames[1]);
                        animations[4] = host.getSprite(spriteNames[4]);
                        break;
                    case 4:
                        animations[3] = host.getSprite(spriteNames[3]);
                        animations[0] = loadLayer("lang", "lang.png", 0, "lang");
                        break;
                    case 5:
                        animations[3] = host.getSprite(spriteNames[3]);
                        animations[2] = host.getSprite(spriteNames[2]);
                        break;
                    case 6:
                        animations[4] = loadLayer("str", "str.png", 9, "lang");
                        animations[3] = loadLayer("ss", "ss.png", 6, "lang");
                        break;
                    case 7:
                        animations[3] = loadLayer("ss", "ss.png", 6, "lang");
                        animations[2] = loadLayer("klb", "klb.png", 4, "lang");
                        break;
                    case 8:
                        animations[3] = loadLayer("ss", "ss.png", 7, "lang");
                        animations[2] = loadLayer("klb", "klb.png", 5, "lang");
                        animations[1] = loadLayer("zz", "zz.png", 2, "lang");
                        break;
                    default:
                        break;
                }

                // Slots 5 to 11 are filled the same way on every level; slots 6 and 7 recolour
                // "leaf" with palettes 10 and 11, and slots 9 and 10 recolour "store" with the
                // same two.
                host.loadResources("/ls.bin");
                animations[5] = host.getSprite("leaf");
                animations[8] = host.getSprite("store");
                animations[6] = loadLayer("leaf", "wp.png", 10, "ls");
                animations[7] = loadLayer("leaf", "wp.png", 11, "ls");
                animations[9] = loadLayer("store", "wp.png", 10, "ls");
                animations[10] = loadLayer("store", "wp.png", 11, "ls");
                // loadLayer ends with unloadResources, so ls.bin is loaded again before getSprite
                // fills slot 11.
                host.loadResources("/ls.bin");
                animations[11] = host.getSprite("sz");
                ++subState;
                return;
            case 1:
                // Levels share maps in pairs (0-1, 2-3, 4-5, 6-7), and level 8 uses map "block40"
                // from block3.bin. A level above 8 leaves tileMap as it was.
                switch (PSMIDlet.level) {
                    case 0:
                    case 1:
                        host.loadResources("/block0.bin");
                        tileMap = host.loadMap("/block0.bin", "stage0");
                        break;
                    case 2:
                    case 3:
                        host.loadResources("/block1.bin");
                        tileMap = host.loadMap("/block1.bin", "stage1");
                        break;
                    case 4:
                    case 5:
                        host.loadResources("/block2.bin");
                        tileMap = host.loadMap("/block2.bin", "stage2");
                        break;
                    case 6:
                    case 7:
                        host.loadResources("/block3.bin");
                        tileMap = host.loadMap("/block3.bin", "stage3");
                        break;
                    case 8:
                        host.loadResources("/block3.bin");
                        tileMap = host.loadMap("/block3.bin", "block40");
                        break;
                    default:
                        break;
                }

                // The board keeps references to the host, this screen and the player, and
                // startStage builds the floor from the map; the player gets its link to the board
                // in the next step.
                board = new GameBoard();
                board.canvas = host;
                board.view = this;
                board.player = player;
                board.startStage(64, 64, tileMap, PSMIDlet.level);
                ++subState;
                return;
            case 2:
                player.game = board;
                if (PSMIDlet.level != 8) {
                    int tileX;
                    int tileY;
                    // Pick random tiles until one is walkable floor
                    do {
                        // Math.abs(random.nextInt()) % gridSize gives a tile index on each axis;
                        // blocks is looked up by dividing and taking the remainder of that index
                        // with cellWidth.
                        tileX = Math.abs(random.nextInt()) % PSMIDlet.gridSize;
                        tileY = Math.abs(random.nextInt()) % PSMIDlet.gridSize;
                    } while (board.map.blocks[tileX / board.map.sheet.cellWidth][tileY / board.map.sheet.cellWidth][tileX % board.map.sheet.cellWidth][tileY % board.map.sheet.cellWidth] != GameBoard.getPrimaryTile(PSMIDlet.level));

                    // The player stands at the tile's centre: e.g. cellWidth 8 and tileX 5 give 5
                    // * 8 + 4 = 44.
                    player.setPosition(tileX * board.map.sheet.cellWidth + board.map.sheet.cellWidth / 2, tileY * board.map.sheet.cellWidth + board.map.sheet.cellWidth / 2);
                } else {
                    // Level 8 always starts at the fixed pixel position (104, 88).
                    player.setPosition(104, 88);
                }

                board.map.scrollTo(player.getPosition());
                tileMap = board.map;

                // Each pass clears one flag and then sets the player's room, so when the loops end
                // only the starting room is marked as visited.
                for (int column = 0; column < 3; ++column) {
                    for (int row = 0; row < 3; ++row) {
                        visitedRooms[row][column] = 0;
                        visitedRooms[player.getCoord(1) / board.map.sheet.cellWidth / 16][player.getCoord(0) / board.map.sheet.cellWidth / 16] = 1;
                    }
                }

                board.buildLayer(board.map, PSMIDlet.level);
                // Even levels show an intro text, texts[level / 2], in a 118 by 32 box (level 4
                // shows texts[2]); odd levels show none.
                if (PSMIDlet.level % 2 == 0) {
                    boxWidth = 118;
                    boxHeight = 32;
                    wrapText(texts[PSMIDlet.level / 2], font);
                }

                ++subState;
                return;
            case 3:
                // Two waits: subState 3 advances on its seventh frame (timer 6 > 5), subState 4 on
                // its twelfth, and timer returns to 0 after each.
                if (timer++ > 5) {
                    ++subState;
                    timer = 0;
                    return;
                }
                break;
            case 4:
                if (timer++ > 10) {
                    ++subState;
                    timer = 0;
                    return;
                }
                break;
            case 5:
                // Even levels wait for key 1024 or 8 so the intro can be read, while odd levels go
                // straight on. Every level except 8 then starts play.
                if (host.keyAction != 1024 && host.keyAction != 8 && PSMIDlet.level % 2 != 1) {
                    break;
                }

                if (!host.isSoundMuted()) {
                    host.playSound(0, true);
                }

                if (PSMIDlet.level != 8) {
                    state = 200;
                    subState = 0;
                    return;
                }
                ++subState;
                return;
            case 6:
                // Level 8 plays a six-step intro, one step per press of key 1024 or 8. Timer
                // values 0 to 5 pick texts[15] to texts[20] and the scroll target; steps 1 and 3
                // look at a fixed point derived from gridSize / 3 instead of at the player. The
                // press after step 5 starts play.
                if (host.keyAction != 1024 && host.keyAction != 8) {
                    break;
                }

                if (timer > 5) {
                    timer = 0;
                    subState = 0;
                    if (!host.isSoundMuted()) {
                        host.playSound(0, true);
                    }

                    state = 200;
                    return;
                }

                switch (timer) {
                    case 0:
                    case 2:
                    case 4:
                    case 5:
                        board.map.scrollTo(player.getPosition());
                        break;
                    case 1:
                    case 3:
                        board.map.scrollTo(new int[]{PSMIDlet.gridSize / 3 * board.map.sheet.cellWidth - 40, PSMIDlet.gridSize / 3 * board.map.sheet.cellWidth / 2});
                        break;
                    default:
                        break;
                }

                wrapText(texts[timer + 15], font);
                ++timer;
                break;
            default:
                break;
        }
    }

    /**
     * First phase of a floor, state 0. subState 0 loads lang.bin and creates the player, passing
     * fromLoad to loadState; subState 1 takes the host's string table; subState 2 shows the
     * opening text and then the floor label; subState 3 waits before state 500.
     */
    private void loadTexts() {
        String text = "";
        // A full-screen 128 by 128 wrap area, set on every call because drawBox and the menu paths
        // change it.
        boxWidth = 128;
        boxHeight = 128;
        switch (subState) {
            case 0:
                host.loadResources("/lang.bin");
                player = new Explorer();
                player.loadState(fromLoad);
                player.sprite = host.getSprite("zbj");
                ++subState;
                return;
            case 1:
                texts = host.stringTable;
                ++subState;
                // Only level 0 has an opening text, texts[21]; other levels wrap an empty string,
                // which leaves lines empty.
                if (PSMIDlet.level == 0) {
                    text = texts[21];
                }

                wrapText(text, font);
                return;
            case 2:
                // Odd levels skip the 20-frame wait. The label shows level + 1, so level 0 is
                // floor 1.
                if (timer++ > 20 || PSMIDlet.level % 2 == 1) {
                    timer = 0;
                    ++subState;
                    wrapText("\u7b2c" + (PSMIDlet.level + 1) + "\u5c42", font);
                    return;
                }
                break;
            case 3:
                // The floor label stays for about 22 frames (timer++ > 20) before building starts.
                if (timer++ > 20) {
                    timer = 0;
                    state = 500;
                    subState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Centres each wrapped line across boxWidth. In subState 2 the opening text wrapped in
     * subState 1 starts at y 5 to leave room for a long text; otherwise lines start at y 64, the
     * middle of the screen.
     */
    private void drawTitle(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        drawLines(0, graphics, 64, subState == 2 ? 5 : 64, 3, true);
    }

    /**
     * Fills the 128 by 128 screen with the current colour, then draws the view for state. An
     * exception is printed rather than thrown, so the play HUD below still draws.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setFont(Font.getFont(0, 0, 8));
            graphics.fillRect(0, 0, 128, 128);
            switch (state) {
                case 0:
                    drawTitle(graphics);
                    break;
                case 200:
                    drawSprites(graphics);
                    break;
                case 300:
                    drawCredits(graphics);
                    break;
                case 400:
                    drawGameOver(graphics);
                    break;
                case 500:
                    drawLoading(graphics);
                    break;
                case 600:
                    drawMiniMap(graphics);
                    break;
                // The menu draws over the live scene, so drawSprites runs first.
                case 1000:
                    drawSprites(graphics);
                    drawMenu(graphics);
                    break;
                case 2000:
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.setColor(8, 254, 248);
                    graphics.drawString("\u63095\u7ee7\u7eed", 64, 64, 17);
                    break;
                case 7000:
                    drawSprites(graphics);
                    drawShop(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The play HUD shows the floor (level + 1), the character level and hp/maxHp along the top
        // row.
        if (state == 200) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0, 20, 240);
            graphics.drawString(PSMIDlet.level + 1 + " F", 16, 4, 20);
            graphics.drawString("lv " + player.level, 36, 4, 20);
            graphics.drawString("HP " + player.hp + "/" + player.maxHp, 73, 4, 20);
        }
    }

    /**
     * Re-wraps texts[22] at full-screen width on every frame and draws it from (5, 42).
     */
    private void drawCredits(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        boxWidth = 128;
        boxHeight = 128;
        wrapText(texts[22], font);
        drawLines(0, graphics, 5, 42, 3, false);
    }

    /**
     * From subState 5 on even levels, the floor is drawn under the intro box. Below subState 5, a
     * progress bar fills 16 pixels per step, so subState 3 shows 48 of 80 pixels, and
     * loadingSteps[subState] names the step.
     */
    private void drawLoading(Graphics graphics) {
        if (subState >= 5 && PSMIDlet.level % 2 == 0) {
            if (board != null) {
                board.draw(graphics);
            }

            if (player != null) {
                player.draw(graphics);
            }

            for (int i = 0; i < board.actors.size(); ++i) {
                ((Actor) board.actors.elementAt(i)).draw(graphics);
            }

            drawBox(graphics, 64, 91, 1);
        }

        if (subState < 5) {
            graphics.setColor(16777215);
            graphics.drawString("\u8bfb\u53d6\u4e2d..." + loadingSteps[subState], 64, 64, 17);
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(120, 125, 134);
            graphics.fillRect(24, 84, 80, 6);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(24, 84, 16 * subState, 6);
        }
    }

    private static void drawGameOver(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawString("\u732a\u516b\u6212\u5012\u4e0b\u4e86...", 64, 64, 17);
    }

    /**
     * Draws the shop overlay for state 7000: the buy list in subState 3, a hint box whenever
     * subState is not 0, and the money box while buying.
     */
    private void drawShop(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        // Wrapping an empty string clears lines, so the style 2 list box shows no leftover text.
        wrapText("", graphics.getFont());
        switch (subState) {
            case 3: {
                drawBox(graphics, 5, 2, 2);
                // Five rows per page, starting at cursor / 5 * 5: e.g. cursor 7 shows rows 5 to 9
                // and highlights row 7 % 5 = 2.
                int first = cursor / 5 * 5;
                graphics.setColor(16777215);

                for (int row = 0; row < 5; ++row) {
                    if (listItems.size() > first + row) {
                        graphics.drawString(((String[]) listItems.elementAt(first + row))[0], 10, 6 + row * (graphics.getFont().getHeight() + 4), 20);
                        graphics.drawString(((String[]) listItems.elementAt(first + row))[1], 61, 6 + row * (graphics.getFont().getHeight() + 4), 20);
                    }
                }

                graphics.setColor(16711816);
                graphics.drawString(((String[]) listItems.elementAt(cursor))[0], 10, 6 + cursor % 5 * (graphics.getFont().getHeight() + 4), 20);
                graphics.drawString(((String[]) listItems.elementAt(cursor))[1], 61, 6 + cursor % 5 * (graphics.getFont().getHeight() + 4), 20);
                break;
            }
            default:
                break;
        }

        if (subState != 0) {
            String hint = texts[hintIndex];
            boxWidth = 118;
            boxHeight = 32;
            wrapText(hint, graphics.getFont());
        }

        // The hint box is drawn even in subState 0, when lines is still empty from the wrap above.
        drawBox(graphics, 64, 91, 1);
        if (subState == 3) {
            // The money text is wrapped at a width of 32 pixels and drawn in a style 4 box at (93,
            // 32).
            String money = "\u91d1\u94b1   " + player.money;
            boxWidth = 32;
            boxHeight = 32;
            wrapText(money, graphics.getFont());
            drawBox(graphics, 93, 32, 4);
        }
    }

    /**
     * Draws the menu over the scene: the page or list box first, then a description box chosen by
     * cursor, then any pending item or craft message.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        String description = "";
        // Clears lines, so the style 2 list box carries no old text.
        wrapText(description, graphics.getFont());
        switch (menuPage) {
            case 0:
            case 1:
                drawBox(graphics, 5, 2, 0);
                graphics.setColor(16777215);

                for (int row = 0; row < 5; ++row) {
                    graphics.drawString("" + MENU_ITEMS[menuPage][row], 10, 6 + row * (graphics.getFont().getHeight() + 4), 20);
                }

                graphics.setColor(16711816);
                graphics.drawString("" + MENU_ITEMS[menuPage][cursor], 10, 6 + cursor * (graphics.getFont().getHeight() + 4), 20);
                break;
            case 2: {
                drawBox(graphics, 5, 2, 2);
                // Paged like the shop list, starting at cursor / 5 * 5; column 2 holds the count
                // shown at x 74.
                int first = cursor / 5 * 5;
                if (listItems.size() > 0) {
                    for (int row = 0; row < 5; ++row) {
                        if (listItems.size() > first + row) {
                            // Items with none left are greyed out
                            if ("0".equals(((String[]) listItems.elementAt(first + row))[2])) {
                                graphics.setColor(8947848);
                            } else {
                                graphics.setColor(16777215);
                            }

                            graphics.drawString(((String[]) listItems.elementAt(first + row))[0], 10, 6 + row * (graphics.getFont().getHeight() + 4), 20);
                            graphics.drawString(((String[]) listItems.elementAt(first + row))[2], 74, 6 + row * (graphics.getFont().getHeight() + 4), 20);
                        }
                    }

                    graphics.setColor(16711816);
                    graphics.drawString(((String[]) listItems.elementAt(cursor))[0], 10, 6 + cursor % 5 * (graphics.getFont().getHeight() + 4), 20);
                    graphics.drawString(((String[]) listItems.elementAt(cursor))[2], 74, 6 + cursor % 5 * (graphics.getFont().getHeight() + 4), 20);
                }
                break;
            }
            case 3: {
                drawBox(graphics, 5, 2, 2);
                // Page 3 counts its pages from item 6: cursor 13 gives (13 - 6) / 5 * 5 + 6 = 11,
                // so rows 11 to 15 show and the highlight sits on screen row (13 - 6) % 5 = 2.
                int first = (cursor - 6) / 5 * 5 + 6;
                graphics.setColor(16777215);
                if (listItems.size() > 0) {
                    for (int row = 0; row < 5; ++row) {
                        if (listItems.size() > first + row) {
                            graphics.drawString(((String[]) listItems.elementAt(first + row))[0], 10, 6 + row * (graphics.getFont().getHeight() + 4), 20);
                        }
                    }

                    graphics.setColor(16711816);
                    graphics.drawString(((String[]) listItems.elementAt(cursor))[0], 10, 6 + (cursor - 6) % 5 * (graphics.getFont().getHeight() + 4), 20);
                }
                break;
            }
            default:
                break;
        }

        switch (menuPage) {
            case 0:
                switch (cursor) {
                    case 0:
                        description = "\u653b\u51fb:  " + player.attack + "   \u9632\u5fa1\uff1a  " + player.defense + "   \u7ecf\u9a8c\uff1a  " + player.exp + "/" + player.nextExp;
                        break;
                    case 1:
                        description = "\u67e5\u770b\u73b0\u6709\u7269\u54c1";
                        break;
                    case 2:
                        description = "\u5408\u6210\u7279\u6b8a\u7269\u54c1";
                        break;
                    case 3:
                        description = "\u4fee\u6539\u7cfb\u7edf\u8bbe\u7f6e,\u8bb0\u5f55\u6e38\u620f\u8fdb\u5ea6\u548c\u67e5\u770b\u5e2e\u52a9";
                        break;
                    case 4:
                        description = "\u9000\u51fa\u83dc\u5355,\u8fd4\u56de\u6e38\u620f";
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (cursor) {
                    case 0:
                        description = "\u8fd4\u56de\u4e0a\u7ea7\u83dc\u5355";
                        break;
                    case 1:
                        description = "\u8bb0\u5f55\u6e38\u620f\u8fdb\u5ea6";
                        break;
                    case 2:
                        description = "\u6e38\u620f\u5e2e\u52a9\u4fe1\u606f";
                        break;
                    case 3:
                        description = "\u8bbe\u7f6e\u97f3\u6548";
                        break;
                    case 4:
                        description = "\u9000\u51fa\u6e38\u620f.\u5efa\u8bae:\u5148\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6";
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 3:
                // Both lists show a small label box at (93, 42). While no craft result is pending,
                // the description is the item's column 2 text or player.describeRecipe(cursor).
                description = menuPage == 2 ? "\u4f7f\u7528" : "\u5408\u6210";
                wrapText(description, graphics.getFont());
                drawBox(graphics, 93, 42, 3);
                if (craftResult == -1) {
                    description = menuPage == 2 ? ((String[]) listItems.elementAt(cursor))[1] : player.describeRecipe(cursor);
                }
                break;
            default:
                break;
        }

        // The description box is hidden while a craft result is pending, leaving the craft message
        // on its own.
        if (craftResult == -1) {
            boxWidth = 118;
            boxHeight = 32;
            wrapText(description, graphics.getFont());
            graphics.setClip(0, 0, 128, 128);
            drawBox(graphics, 64, 91, 1);
        }

        if (player.messageType != -1 && craftResult == -1) {
            drawHitMessage(graphics, player, player.messageType, 0);
        }

        // Craft messages use messageType 3 plus craftResult: 3 for failure and 4 for success.
        if (player.messageType != -1 && craftResult != -1) {
            drawHitMessage(graphics, player, player.messageType + craftResult, 0);
        }
    }

    /**
     * Draws visited rooms at 2 pixels per tile, centred on the 128-pixel screen: with gridSize 48
     * the offset is (128 - 96) / 2 = 16. Primary tiles are grey, as is tile 10 on levels 4 and 5;
     * secondary tiles are 4-pixel blue squares; the player is a red square.
     */
    private void drawMiniMap(Graphics graphics) {
        int offsetX = (128 - PSMIDlet.gridSize * 2) / 2;
        int offsetY = (128 - PSMIDlet.gridSize * 2) / 2;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        if (board != null) {
            for (int roomY = 0; roomY < 3; ++roomY) {
                for (int roomX = 0; roomX < 3; ++roomX) {
                    for (int cellY = 0; cellY < 16; ++cellY) {
                        for (int cellX = 0; cellX < 16; ++cellX) {
                            if (visitedRooms[roomY][roomX] != 0) {
                                if (board.map.blocks[roomX][roomY][cellX][cellY] == GameBoard.getPrimaryTile(PSMIDlet.level) || (PSMIDlet.level == 4 || PSMIDlet.level == 5) && board.map.blocks[roomX][roomY][cellX][cellY] == 10) {
                                    graphics.setColor(125, 125, 125);
                                    graphics.fillRect(offsetX + 2 * roomX * 16 + cellX * 2, offsetY + 2 * roomY * 16 + cellY * 2, 2, 2);
                                }

                                if (board.map.blocks[roomX][roomY][cellX][cellY] == GameBoard.getSecondaryTile(PSMIDlet.level)) {
                                    graphics.setColor(0, 0, 255);
                                    graphics.fillRect(offsetX + 2 * roomX * 16 + cellX * 2 - 1, offsetY + 2 * roomY * 16 + cellY * 2 - 1, 4, 4);
                                }
                            }
                        }
                    }
                }
            }
        }

        graphics.setColor(255, 0, 0);
        // Pixel coordinate * 2 / cellWidth puts the player on the same 2-pixel grid, and the -1
        // centres the 4-pixel marker.
        graphics.fillRect(offsetX + player.getCoord(0) * 2 / board.map.sheet.cellWidth - 1, offsetY + player.getCoord(1) * 2 / board.map.sheet.cellWidth - 1, 4, 4);
    }

    /**
     * Draws the board, then every actor and the player in order of position[1], then each pending
     * hit message, so the messages sit above all sprites.
     */
    private void drawSprites(Graphics graphics) {
        if (board != null) {
            board.draw(graphics);
        }

        if (player != null) {
            player.draw(graphics);
        }

        for (int i = 0; i < board.actors.size(); ++i) {
            Actor actor = (Actor) board.actors.elementAt(i);
            drawOrder.addElement(actor);
        }

        drawOrder.addElement(player);

        // Sort by y so that lower actors are drawn on top
        for (int pass = 1; pass < drawOrder.size(); ++pass) {
            // Each pass moves the largest remaining position[1] to the end; e.g. values 40, 10, 25
            // become 10, 25, 40.
            for (int i = 0; i < drawOrder.size() - pass; ++i) {
                Actor upper = (Actor) drawOrder.elementAt(i);
                Actor lower = (Actor) drawOrder.elementAt(i + 1);
                if (upper.position[1] > lower.position[1]) {
                    drawOrder.setElementAt(lower, i);
                    drawOrder.setElementAt(upper, i + 1);
                }
            }
        }

        for (int i = 0; i < drawOrder.size(); ++i) {
            ((Actor) drawOrder.elementAt(i)).draw(graphics);
        }

        for (int i = 0; i < drawOrder.size(); ++i) {
            Actor actor = (Actor) drawOrder.elementAt(i);
            if (actor.messageType != -1) {
                drawHitMessage(graphics, actor, actor.messageType, actor.messageValue);
            }
        }

        // Emptying the list keeps the next frame from adding every actor a second time.
        drawOrder.removeAllElements();
    }

    /**
     * Message box for actor and player events. messageType selects the text, and value gives the
     * damage for type 0. Type 5 reports status damage as player.hp / 10, e.g. 45 hp gives 4.
     */
    private void drawHitMessage(Graphics graphics, Actor actor, int messageType, int value) {
        graphics.setClip(0, 0, 128, 128);
        switch (messageStep) {
            case 0:
                drawBox(graphics, 64, 128, 1);
                ++messageStep;
                return;
            case 1: {
                String message = null;
                switch (messageType) {
                    case 0:
                        message = actor.label + "\u53d7\u5230" + value + "\u70b9\u4f24\u5bb3\u3002";
                        break;
                    case 1:
                        message = actor.label + "\u89e6\u53d1\u9677\u9631\u53d7\u5230" + (PSMIDlet.level + 1) + "\u70b9\u4f24\u5bb3\u3002";
                        break;
                    case 2:
                        message = "\u732a\u516b\u6212\u4f7f\u7528\u4e86" + player.items[player.usedItem][0];
                        break;
                    case 3:
                        message = "\u5408\u6210\u5931\u8d25\uff0c\u6750\u6599\u4e0d\u8db3\u3002";
                        break;
                    case 4:
                        message = "\u5408\u6210\u6210\u529f\u3002";
                        break;
                    case 5:
                        switch (player.status) {
                            case 1:
                                message = actor.label + "\u6b63\u5904\u4e8e\u7740\u706b\u72b6\u6001\u53d7\u5230" + player.hp / 10 + "\u70b9\u4f24\u5bb3";
                                break;
                            case 2:
                                message = actor.label + "\u6b63\u5904\u4e8e\u4e2d\u6bd2\u72b6\u6001\u53d7\u5230" + player.hp / 10 + "\u70b9\u4f24\u5bb3";
                                break;
                            case 3:
                                message = actor.label + "\u6b63\u5904\u4e8e\u6050\u60e7\u72b6\u6001\u53d7\u5230" + player.hp / 10 + "\u70b9\u4f24\u5bb3";
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                boxWidth = 118;
                boxHeight = 32;
                wrapText(message, font);
                drawBox(graphics, 64, 91, 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws a dark blue box with a bevel: light lines on the top and left, grey and dark lines on
     * the bottom and right, each one pixel further out, so the box covers boxWidth + 2 by
     * boxHeight + 2 pixels. Each style sets both sizes, and style 1 also forces x to 5 so its
     * 118-wide box sits centred.
     */
    private void drawBox(Graphics graphics, int x, int y, int style) {
        switch (style) {
            case 0:
                boxWidth = 32;
                boxHeight = 85;
                break;
            case 1:
                boxWidth = 118;
                boxHeight = 32;
                x = 64 - boxWidth / 2;
                break;
            case 2:
                boxWidth = 85;
                boxHeight = 85;
                break;
            case 3:
                boxWidth = 32;
                boxHeight = 18;
                break;
            case 4:
                boxWidth = 32;
                boxHeight = 32;
                break;
            default:
                break;
        }

        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0, 0, 64);
        graphics.fillRect(x, y, boxWidth, boxHeight);
        graphics.setColor(212, 208, 202);
        graphics.drawLine(x, y, x + boxWidth, y);
        graphics.drawLine(x, y, x, y + boxHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(x + 1, y, x + boxWidth + 1, y);
        graphics.drawLine(x, y + 1, x, y + boxHeight + 1);
        graphics.setColor(128, 128, 128);
        graphics.drawLine(x + boxWidth, y, x + boxWidth, y + boxHeight);
        graphics.drawLine(x, y + boxHeight, x + boxWidth, y + boxHeight);
        graphics.setColor(64, 64, 64);
        graphics.drawLine(x + boxWidth + 1, y, x + boxWidth + 1, y + boxHeight);
        graphics.drawLine(x, y + boxHeight + 1, x + boxWidth, y + boxHeight + 1);
        // Every style except 0 prints the current lines at (x + 5, y + 3); callers that use style
        // 0 draw their own text.
        if (style != 0) {
            graphics.setColor(255, 255, 255);
            drawLines(0, graphics, x + 5, y + 3, 3, false);
        }
    }

    /**
     * Drops references to this floor's data so it can be collected. It reads animations.length and
     * player.sprite, so it needs a floor that has been through loadTexts and the first step of
     * initStage.
     */
    private void releaseResources() {
        texts = null;
        attackers.removeAllElements();
        listItems.removeAllElements();
        lines.removeAllElements();
        tileMap = null;

        for (int i = 0; i < animations.length; ++i) {
            animations[i] = null;
        }

        animations = null;
        drawOrder.removeAllElements();
        if (board != null) {
            // The board's link back to the canvas is cut before the board itself is dropped.
            board.canvas = null;
        }

        board = null;
        player.sprite = null;
        player = null;
        System.gc();
    }

    // Loads a sprite and recolours its image with one of the palettes
    private telmevia.Animation loadLayer(String spriteName, String imageName, int paletteIndex, String pack) {
        // Loads the pack, takes the named animation, drops its sprite image and unloads the pack,
        // then reads the raw image bytes and gives a copy of the sprite a new image built by
        // GameCanvas.patchImage with palettes[paletteIndex]. The returned animation holds the
        // copy.
        host.loadResources("/" + pack + ".bin");
        telmevia.Animation animation = host.getSprite(spriteName);
        animation.sprite.image = null;
        host.unloadResources();
        byte[] imageData = host.loadBytes("/" + pack + ".bin", imageName);
        Sprite copy = animation.sprite.copy();
        copy.image = telmevia.GameCanvas.patchImage(imageData, 0, palettes[paletteIndex]);
        animation.sprite = copy;
        return animation;
    }

    /**
     * Only play (state 200) can pause; state 2000 draws a prompt and waits for key action 8.
     */
    public final void pause() {
        if (state == 200) {
            returnState = state;
            state = 2000;
            subState = 0;
        }
    }

    /**
     * Draws up to maxLines lines from firstLine, moving down by the font height plus spacing after
     * each; in centred mode x is ignored.
     */
    private void drawLines(int firstLine, Graphics graphics, int x, int y, int spacing, boolean centered) {
        graphics.setColor(textColor);
        for (int line = firstLine; line < firstLine + maxLines && line < lines.size(); ++line) {
            // Subtraction binds before >>, so this is (boxWidth - width) / 2: boxWidth 128 and a
            // 40-pixel line give 44.
            int centeredX = boxWidth - graphics.getFont().stringWidth(lines.elementAt(line).toString()) >> 1;
            graphics.drawString(lines.elementAt(line).toString(), centered ? centeredX : x, y, 20);
            y += graphics.getFont().getHeight() + spacing;
        }
    }

    // Splits the text into lines that fit the current box width
    private void wrapText(String text, Font font) {
        // A zero width leaves lines as they were.
        if (boxWidth == 0) {
            return;
        }
        lines.removeAllElements();
        int end;
        for (int start = 0; start < text.length(); start = end) {
            // Greedy fit: end grows while the substring from start through end, inclusive, stays
            // within boxWidth, so each line stops before the first character that would overflow.
            // E.g. 8-pixel characters and a width of 118 give 14 per line, since 15 would be 120.
            for (end = start; end < text.length() && font.substringWidth(text, start, end - start + 1) <= boxWidth; ++end) {
            }
            String line = text.substring(start, end);
            lines.addElement(line);
        }
    }
}
