package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import telmevia.Animation;

/**
 * Base of everything that stands on the map: the Explorer, the Monsters and the Quest pickups.
 * Positions are pixels at tile centres; the stats keep the names their users give them.
 */
public abstract class Actor {

    public int[] position = new int[2];

    /**
     * 0-4 monsters, 5-10 materials, 11 the shop keeper.
     */
    public int type;

    /**
     * 0 down, 2 left, 4 right, 6 up; also the walk sequence that faces that way.
     */
    public int direction;

    public int stepCount;

    public String label = "";

    public Animation sprite;

    public Explorer target;

    public GameBoard game;

    public int action, actionFrame, distanceTravelled;

    /**
     * Pixels pushed in the current one-tile step.
     */
    public int walkCounter;

    public int tileSize = 16;

    /**
     * Message over the actor: -1 none, 0 hit, 1 trap, 2 item, 3/4 craft, 5 burn, poison or fear.
     */
    public int messageType = -1;

    public int messageValue;

    /**
     * One of Explorer.OUTCOME_NONE, OUTCOME_GAME_OVER, OUTCOME_ENDING and OUTCOME_NEXT_FLOOR.
     */
    public int outcome;

    public boolean dead, acted;

    /**
     * Burn, poison or fear (1-3), the rounds it has left, and the item used last.
     */
    public int status, statusDelay = 5, usedItem;

    /**
     * hp, max hp, attack, defence and level.
     */
    public int hp, maxHp, attack, defense, level;

    /**
     * Exp for the next level, exp, and money.
     */
    public int nextExp, exp, money;

    /**
     * The last path found, goal first and start last, as int[]{tileX, tileY}.
     */
    public Vector pathPoints = new Vector();

    public Vector openList, closedList;

    public abstract void act(int key, int held);

    public abstract void draw(Graphics g);

    public int[] getPosition() {
        return new int[]{position[0], position[1]};
    }

    public int getCoord(int axis) {
        return position[axis];
    }

    public void setPosition(int x, int y) {
        position[0] = x;
        position[1] = y;
    }

    public final int[] distanceTo(int[] pos) {
        return new int[]{Math.abs(pos[0] - target.getCoord(0)), Math.abs(pos[1] - target.getCoord(1))};
    }

    public final int gridOffset(Actor actor, int axis) {
        return actor.getCoord(axis) / tileSize;
    }

    public final void setCell(int tileX, int tileY, byte value) {
        game.cells[tileX / 16][tileY / 16][tileX % 16][tileY % 16] = value;
    }

    /**
     * Keeps this actor's own cell marked while it fights in place.
     */
    public final void patrol() {
        setCell(gridOffset(this, 0), gridOffset(this, 1), (byte) 1);
    }

    public final void turnToward(Actor actor) {
        int dx = actor.target.getCoord(0) - actor.getCoord(0);
        int dy = actor.target.getCoord(1) - actor.getCoord(1);
        if (Math.abs(dx) > Math.abs(dy))
            actor.direction = dx < 0 ? 2 : 4;
        else
            actor.direction = dy < 0 ? 6 : 0;
        actor.sprite.play(actor.direction, true);
    }

    /**
     * Moves the actor step pixels toward dir. A step starts only onto a walkable, free tile and
     * stops after one tile, until the caller resets walkCounter.
     */
    public final void pushActor(Actor actor, int dir, int step) {
        int dx = dir == 2 ? -1 : dir == 4 ? 1 : 0;
        int dy = dir == 6 ? -1 : dir == 0 ? 1 : 0;
        if (actor.walkCounter >= tileSize)
            return;
        if (actor.walkCounter == 0) {
            int x = actor.getCoord(0) + dx * tileSize;
            int y = actor.getCoord(1) + dy * tileSize;
            if (game.canMoveTo(x, y, PSMIDlet.level) == 0 || game.cells[x / tileSize / 16][y / tileSize / 16][x / tileSize % 16][y / tileSize % 16] != 0)
                return;
        }
        actor.setPosition(actor.getCoord(0) + dx * step, actor.getCoord(1) + dy * step);
        actor.walkCounter += step;
        if (actor == game.player)
            game.map.scrollTo(actor.getPosition());
    }

    /**
     * Breadth-first search over walkable, free tiles of the grid. The goal is taken whatever it
     * holds. On success pathPoints runs from the goal back to the start.
     */
    public final boolean findPath(int fromX, int fromY, int toX, int toY) {
        pathPoints.removeAllElements();
        openList = new Vector();
        closedList = new Vector();
        boolean[][] seen = new boolean[PSMIDlet.gridSize][PSMIDlet.gridSize];
        // A node is {tileX, tileY, index of its parent in closedList}.
        openList.addElement(new int[]{fromX, fromY, -1});
        seen[fromX][fromY] = true;
        while (openList.size() > 0) {
            int[] node = (int[]) openList.elementAt(0);
            openList.removeElementAt(0);
            closedList.addElement(node);
            if (node[0] == toX && node[1] == toY) {
                while (node != null) {
                    pathPoints.addElement(new int[]{node[0], node[1]});
                    node = node[2] < 0 ? null : (int[]) closedList.elementAt(node[2]);
                }
                return true;
            }
            for (int dir = 0; dir < 8; dir += 2) {
                int x = node[0] + (dir == 2 ? -1 : dir == 4 ? 1 : 0);
                int y = node[1] + (dir == 6 ? -1 : dir == 0 ? 1 : 0);
                if (x < 0 || y < 0 || x >= PSMIDlet.gridSize || y >= PSMIDlet.gridSize || seen[x][y])
                    continue;
                if (x == toX && y == toY || game.canMoveTo(x * tileSize, y * tileSize, PSMIDlet.level) != 0
                        && game.cells[x / 16][y / 16][x % 16][y % 16] == 0) {
                    seen[x][y] = true;
                    openList.addElement(new int[]{x, y, closedList.size() - 1});
                }
            }
        }
        return false;
    }
}
