package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import telmevia.GameCanvas;
import telmevia.TileMap;

/**
 * One floor: the map, the actors on it other than the player, and which tiles they stand on.
 * The floor is 3x3 rooms of 16x16 tiles.
 */
public final class GameBoard {
    GameCanvas canvas;
    GameScreen view;
    Explorer player;
    TileMap map;
    Vector actors = new Vector();
    /**
     * [roomX][roomY][tileX][tileY], 1 where an actor stands.
     */
    byte[][][][] cells = new byte[3][3][16][16];
    Random random = new Random();

    public final void startStage(int focusX, int focusY, TileMap tileMap, int level) {
        map = tileMap;
        // The map's name is the name of its tile sheet.
        map.init(canvas.getTileSheet(map.name), null, 0, 0, 128, 128);
        map.redraw(new int[]{focusX, focusY});
        cells = new byte[3][3][16][16];
        actors = new Vector();
        // The last floor's spider waits at the point the opening camera shows.
        if (level == 8)
            addMonster(1, (PSMIDlet.gridSize / 3 * map.sheet.cellWidth - 40) / 16, PSMIDlet.gridSize / 3 * map.sheet.cellWidth / 2 / 16);
    }

    /**
     * Fills the player's room with monsters of this floor's kinds and material pickups; the start
     * room, the first one visited, also gets the shop keeper.
     */
    public final void buildLayer(TileMap tileMap, int level) {
        int roomX = player.getCoord(0) / 16 / 16;
        int roomY = player.getCoord(1) / 16 / 16;
        int[] kinds = new int[5];
        int kindCount = 0;
        for (int type = 0; type < 5; type++) {
            if (view.animations[type] != null && (level != 8 || type != 1))
                kinds[kindCount++] = type;
        }
        for (int i = 0; i < 3 && kindCount > 0; i++) {
            int[] tile = findFreeTile(roomX, roomY);
            if (tile != null)
                addMonster(kinds[Math.abs(random.nextInt()) % kindCount], tile[0], tile[1]);
        }
        for (int i = 0; i < 4; i++) {
            int[] tile = findFreeTile(roomX, roomY);
            if (tile != null)
                addActor(new Quest(), 5 + Math.abs(random.nextInt()) % 6, tile[0], tile[1]);
        }
        int visited = 0;
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++)
                visited += GameScreen.visitedRooms[y][x];
        }
        if (visited == 1) {
            int[] tile = findFreeTile(roomX, roomY);
            if (tile != null)
                addActor(new Quest(), 11, tile[0], tile[1]);
        }
    }

    private void addMonster(int type, int tileX, int tileY) {
        Monster monster = new Monster();
        addActor(monster, type, tileX, tileY);
        monster.setCell(tileX, tileY, (byte) 1);
        monster.setStats();
    }

    private void addActor(Actor actor, int type, int tileX, int tileY) {
        actor.game = this;
        actor.target = player;
        actor.type = type;
        actor.sprite = view.animations[type].copy();
        actor.setPosition(tileX * 16 + 8, tileY * 16 + 8);
        actors.addElement(actor);
    }

    /**
     * A random floor tile of the room with nobody on it, or null after 256 misses.
     */
    private int[] findFreeTile(int roomX, int roomY) {
        for (int tries = 0; tries < 256; tries++) {
            int x = Math.abs(random.nextInt()) % 16;
            int y = Math.abs(random.nextInt()) % 16;
            int[] pos = new int[]{(roomX * 16 + x) * 16 + 8, (roomY * 16 + y) * 16 + 8};
            boolean free = map.blocks[roomX][roomY][x][y] == getPrimaryTile(PSMIDlet.level) && cells[roomX][roomY][x][y] == 0
                    && (pos[0] != player.getCoord(0) || pos[1] != player.getCoord(1));
            for (int i = 0; free && i < actors.size(); i++) {
                Actor actor = (Actor) actors.elementAt(i);
                free = actor.getCoord(0) != pos[0] || actor.getCoord(1) != pos[1];
            }
            if (free)
                return new int[]{roomX * 16 + x, roomY * 16 + y};
        }
        return null;
    }

    public final void removeDeadActors() {
        for (int i = actors.size() - 1; i >= 0; i--) {
            if (((Actor) actors.elementAt(i)).dead)
                actors.removeElementAt(i);
        }
    }

    public final void draw(Graphics g) {
        map.draw(g);
    }

    /**
     * 1 where the tile under the pixel can be walked on, else 0.
     */
    public final int canMoveTo(int x, int y, int level) {
        int tile = map.getTile(x / map.sheet.cellWidth, y / map.sheet.cellHeight);
        return tile == getPrimaryTile(level) || tile == getSecondaryTile(level) || (level == 4 || level == 5) && tile == 10 ? 1 : 0;
    }

    /**
     * The floor tile of the level's tile set.
     */
    public static int getPrimaryTile(int level) {
        return 1;
    }

    /**
     * The stairs tile of the level's tile set.
     */
    public static int getSecondaryTile(int level) {
        return 2;
    }
}
