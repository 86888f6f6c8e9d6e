package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import telmevia.GameCanvas;

/**
 * Starts PSMIDlet once in MicroEmulator's headless mode on the play command's device (record store
 * in memory), stops the canvas's own loop, and then ticks the current scene by hand as that loop
 * does.
 */
final class Phone {
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8, LEFT_SOFT = 1024, RIGHT_SOFT = 1025;

    /**
     * By direction / 2 (0 down, 2 left, 4 right, 6 up): the key and the tile step.
     */
    static final int[] KEYS = {DOWN, LEFT, RIGHT, UP};
    static final int[][] STEPS = {{0, 1}, {-1, 0}, {1, 0}, {0, -1}};

    static PSMIDlet midlet;
    static GameCanvas canvas;
    static Image screen;
    static Graphics graphics;

    /**
     * The running canvas; after a quit ended the last MIDlet, a new one is started.
     */
    static synchronized GameCanvas start() throws InterruptedException {
        if (canvas == null || canvas.exited) {
            Headless.main(new String[]{"--device", "phone/device.xml", "--appclassloader", "system", "game.PSMIDlet"});
            midlet = (PSMIDlet) MIDletBridge.getCurrentMIDlet();
            canvas = midlet.canvas;
            // Stops the canvas's own loop, so only the tests tick it.
            canvas.exited = true;
            Thread.sleep(300);
            canvas.exited = false;
            screen = Image.createImage(128, 128);
            graphics = screen.getGraphics();
            // The intro loads the sounds and starts the music.
            while (((MenuScreen) canvas.scene).playingIntro)
                tick(0);
        }
        return canvas;
    }

    /**
     * One frame with the key pressed on it and held through it.
     */
    static void tick(int key) {
        canvas.keyAction = key;
        canvas.heldKey = key;
        canvas.scene.update();
        canvas.keyAction = 0;
        canvas.heldKey = 0;
        canvas.scene.paint(graphics);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++)
            tick(0);
    }

    /**
     * The sound the canvas plays, -1 for none.
     */
    static int track() throws Exception {
        return field("currentSoundIndex").getInt(canvas);
    }

    static javax.microedition.lcdui.Command backCommand() throws Exception {
        return (javax.microedition.lcdui.Command) field("backCommand").get(canvas);
    }

    private static java.lang.reflect.Field field(String name) throws Exception {
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * What the display shows once its event queue has shown something of that type.
     */
    static javax.microedition.lcdui.Displayable shown(Class type) throws InterruptedException {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++)
            Thread.sleep(20);
        return display.getCurrent();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * A new game (or a continued one) from the main menu, ticked until play starts on its floor.
     */
    static GameScreen play(boolean fromLoad) {
        GameScreen.visitedRooms = new int[3][3];
        GameScreen game = new GameScreen(canvas, fromLoad);
        canvas.setScene(game);
        for (int i = 0; i < 400 && game.state != 200; i++)
            tick(game.state == 500 && game.subState >= 5 ? FIRE : 0);
        return game;
    }

    /**
     * Leaves the player alone on the floor, where no step springs a trap or heals.
     */
    static void clear(GameScreen game) {
        game.board.actors.removeAllElements();
        game.board.cells = new byte[3][3][16][16];
        game.board.random = fixed(1);
    }

    static void moveTo(GameScreen game, int tileX, int tileY) {
        game.player.setPosition(tileX * 16 + 8, tileY * 16 + 8);
        game.board.cells = new byte[3][3][16][16];
        game.board.map.scrollTo(game.player.getPosition());
    }

    /**
     * The first direction from the player whose tile can (floor) or cannot be walked onto.
     */
    static int direction(GameScreen game, boolean floor) {
        for (int dir = 0; dir < 8; dir += 2) {
            int[] tile = next(game, dir);
            boolean open = game.board.canMoveTo(tile[0] * 16, tile[1] * 16, PSMIDlet.level) != 0
                    && game.board.cells[tile[0] / 16][tile[1] / 16][tile[0] % 16][tile[1] % 16] == 0;
            if (open == floor)
                return dir;
        }
        throw new AssertionError("no such neighbour");
    }

    static int[] next(GameScreen game, int dir) {
        return new int[]{game.player.getCoord(0) / 16 + STEPS[dir / 2][0], game.player.getCoord(1) / 16 + STEPS[dir / 2][1]};
    }

    /**
     * Puts an actor on a tile as GameBoard does.
     */
    static <T extends Actor> T put(GameScreen game, T actor, int type, int[] tile) {
        actor.game = game.board;
        actor.target = game.player;
        actor.type = type;
        actor.sprite = game.animations[type].copy();
        actor.setPosition(tile[0] * 16 + 8, tile[1] * 16 + 8);
        game.board.actors.addElement(actor);
        if (actor instanceof Monster) {
            actor.setCell(tile[0], tile[1], (byte) 1);
            ((Monster) actor).setStats();
        }
        return actor;
    }

    /**
     * A Random whose every draw is the given number.
     */
    static Random fixed(final int value) {
        return new Random() {
            public int nextInt() {
                return value;
            }

            public int nextInt(int bound) {
                return value;
            }
        };
    }
}
