/*
 * Controls one monster on the tile map. Each act call advances its sprite and effect, refreshes
 * the distance to the target, and steps a state machine held in action and actionFrame. State 0
 * snaps the monster to its cell centre, marks the cell occupied and starts a move. The move
 * searches a path toward a tile supplied by the target, walks one cell, then returns to state 0.
 * Two checks at the end of act switch it into the hit state. Stats and label depend on the static
 * level and the monster's type, and cell occupancy is shared with other actors through setCell and
 * game.cells.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import telmevia.Animation;

public final class Monster extends Actor {
    /**
     * Tile column and row of the next path node, taken in updateMove frame 0 as the element before
     * the last in pathPoints and read in frame 1.
     */
    int[] nextStep;
    /**
     * Result of the latest findPath call; reset to false after each finished step, so a step only
     * starts from a fresh search.
     */
    boolean pathFound = false;
    /**
     * Cell column and row recorded in state 0 before snapping; updateMove frame 2 frees this cell
     * once the step is done.
     */
    int[] startTile = new int[2];
    Random random = new Random();
    /**
     * Overlay animation created during a mode-500 hit, drawn 16 pixels above the sprite and set
     * back to null when that hit ends.
     */
    Animation effect = null;
    /**
     * Per-axis result of distanceTo for the current position; both entries are compared against
     * one cell width to decide adjacency.
     */
    int[] distances;

    /**
     * Label depends on both type and level; any pairing not listed leaves label as it was. The
     * stat formulas read target.level, so target must be set before this call.
     */
    public final void setStats() {
        switch (this.type) {
            case 0: {
                switch (PSMIDlet.level) {
                    case 0: {
                        this.label = "\u7070\u72fc";
                        break;
                    }
                    case 2: {
                        this.label = "\u706b\u72fc";
                        break;
                    }
                    case 4: {
                        this.label = "\u7eff\u72fc";
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (PSMIDlet.level) {
                    case 1: {
                        this.label = "\u6bd2\u8718\u86db";
                        break;
                    }
                    case 2:
                    case 3: {
                        this.label = "\u70c8\u7130\u8718\u86db";
                        break;
                    }
                    case 8:
                        this.label = "\u8718\u86db\u7cbe";
                        break;
                }
                break;
            }
            case 2: {
                switch (PSMIDlet.level) {
                    case 5: {
                        this.label = "\u9ab7\u9ac5\u5175";
                        break;
                    }
                    case 7: {
                        this.label = "\u9ab7\u9ac5\u6218\u58eb";
                        break;
                    }
                    case 8:
                        this.label = "\u9ab7\u9ac5\u738b";
                        break;
                }
                break;
            }
            case 3: {
                switch (PSMIDlet.level) {
                    case 4:
                    case 5: {
                        this.label = "\u6050\u60e7\u4ea1\u7075";
                        break;
                    }
                    case 6:
                    case 7: {
                        this.label = "\u5de8\u6bd2\u50f5\u5c38";
                        break;
                    }
                    case 8:
                        this.label = "\u9ed1\u5c71\u8001\u5996";
                        break;
                }
                break;
            }
            case 4: {
                switch (PSMIDlet.level) {
                    case 0:
                    case 1: {
                        this.label = "\u77f3\u5934\u4eba";
                        break;
                    }
                    case 3: {
                        this.label = "\u7194\u5ca9\u5de8\u4eba";
                        break;
                    }
                    case 6:
                        this.label = "\u6cbc\u6cfd\u602a";
                }
                break;
            }
        }
        // Stats grow with the square of the level. E.g. level 2, type 1, target level 3: 12 + 4 +
        // 1 + 6 = 23.
        this.hp = 12 + PSMIDlet.level * PSMIDlet.level + this.type + this.target.level * 2;
        this.attack = 10 + PSMIDlet.level * PSMIDlet.level + this.type + this.target.level * 2;
        this.defense = 3 + PSMIDlet.level * PSMIDlet.level + this.type;
        // nextInt() can be negative, so nextInt() % 3 lies in -2..2 and exp and money vary by up
        // to 2 either way.
        this.exp = 10 + PSMIDlet.level * PSMIDlet.level + this.type + this.target.level * 2 + this.random.nextInt() % 3;
        this.money = 8 + PSMIDlet.level * PSMIDlet.level + this.type + this.target.level * 2 + this.random.nextInt() % 3;
        this.stepCount = 16;
        // Type 1 on level 9 overrides only hp, attack and defense; exp and money keep the formula
        // values.
        if (PSMIDlet.level == 9 && this.type == 1) {
            this.hp = 1000;
            this.attack = 50;
            this.defense = 50;
        }
    }

    /**
     * Writes into the existing position array in place.
     */
    public final void setPosition(int x, int y) {
        this.position[0] = x;
        this.position[1] = y;
    }

    /**
     * Per-tick step: dispatches on action (0 idle, 2 move, 4 attack, 6 hit), with actionFrame as
     * the sub-step.
     */
    public final void act(int key, int held) {
        if (this.sprite != null) {
            this.sprite.advance();
        }
        if (this.effect != null) {
            this.effect.advance();
        }
        // Computed before the state dispatch, so the face-to-face check below sees the position
        // from before any push made this tick.
        this.distances = this.distanceTo(this.getPosition());
        switch (this.action) {
            case 0: {
                // Marks the current cell as occupied (1) so other actors' path searches avoid it.
                this.setCell(this.gridOffset(this, 0), this.gridOffset(this, 1), (byte) 1);
                this.startTile[0] = this.getCoord(0) / this.game.map.sheet.cellWidth;
                this.startTile[1] = this.getCoord(1) / this.game.map.sheet.cellWidth;
                // Snaps to the centre of the current cell. For example, with cellWidth 16, x 37
                // gives 37 / 16 = 2, then 2 * 16 + 8 = 40.
                this.setPosition(this.getCoord(0) / this.game.map.sheet.cellWidth * this.game.map.sheet.cellWidth + this.game.map.sheet.cellWidth / 2, this.getCoord(1) / this.game.map.sheet.cellWidth * this.game.map.sheet.cellWidth + this.game.map.sheet.cellWidth / 2);
                this.turnToward(this);
                this.actionFrame = 0;
                // State 0 lasts a single tick and always hands over to the move state with
                // actionFrame 0.
                this.action = 2;
                break;
            }
            case 2: {
                this.updateMove();
                break;
            }
            case 4: {
                this.updateAttack();
                break;
            }
            case 6: {
                this.updateHit();
            }
        }
        // Also enters the hit state while the target is in mode 500 with actionFrame 2 and this
        // monster stands on the view's aim point. actionFrame 2 starts updateHit at its third
        // branch. This test uses a fixed 16 rather than the sheet's tileSize.
        if (this.target.action == 500 && this.target.actionFrame == 2 && (this.getCoord(0) / 16 * 16 == this.game.view.focusPos[0] && this.getCoord(1) / 16 * 16 == this.game.view.focusPos[1]) && this.action != 6) {
            // The hit animation plays once. Type 3 picks 8 + direction / 2, which is 8 to 11 for
            // directions 0 to 6; every other type uses 8.
            this.sprite.play(this.type == 3 ? 8 + this.direction / 2 : 8, false);
            this.action = 6;
            this.actionFrame = 2;
        }
        // Enters the hit state when the monster is within one tile of the target on a single
        // axis and the two face each other. Directions are 0, 2, 4 or 6, so opposite pairs (0 and
        // 6, 2 and 4) are the ones that sum to 6. The action != 6 check keeps a running hit
        // from restarting.
        if ((this.distances[0] <= this.game.map.sheet.cellWidth && this.distances[1] == 0 || this.distances[1] <= this.game.map.sheet.cellWidth && this.distances[0] == 0) && this.target.direction + this.direction == 6 && (this.game.view.battleTurn && this.target.sprite.sequence == this.target.direction + 1 && this.action != 6)) {
            this.sprite.play(this.type == 3 ? 8 + this.direction / 2 : 8, false);
            this.action = 6;
            this.actionFrame = 0;
        }
    }

    /**
     * Frame 0 applies damage once, may set a status, and plays the strike sequence. Frame 1 counts
     * ticks in distanceTravelled. Post-increment means values 0 to 6 keep waiting, and on the
     * eighth tick the state returns to 0 with the sprite looping its walk sequence.
     */
    private void updateAttack() {
        this.patrol();
        switch (this.actionFrame) {
            case 0: {
                this.target.messageType = 0;
                if (PSMIDlet.level < 6) {
                    // Below level 6 the damage follows the target's own defense. For example,
                    // defense 5 at level 3 gives 5 + 3 + 1 + 0..2 = 9..11.
                    this.target.messageValue = this.target.defense + PSMIDlet.level + 1 + Math.abs(this.random.nextInt() % 3);
                } else {
                    // From level 6 the damage depends only on level. Level 6 gives 8 + 36 - 18 =
                    // 26, and nextInt() % 2 adds -1..1 for 25..27.
                    this.target.messageValue = 8 + PSMIDlet.level * PSMIDlet.level - 3 * PSMIDlet.level + this.random.nextInt() % 2;
                }
                this.target.adjustHp(0, this.target.messageValue);
                // status is set only when it is 0, and then only on a 1-in-10 roll.
                if (this.target.status == 0) {
                    if (Math.abs(this.random.nextInt() % 10) == 0) {
                        switch (this.type) {
                            case 0: {
                                if (PSMIDlet.level == 4) {
                                    this.target.status = 2;
                                }
                                break;
                            }
                            case 1: {
                                if (PSMIDlet.level == 1) {
                                    this.target.status = 2;
                                }
                                if (PSMIDlet.level != 8) break;
                                // On level 8 the status is 1, 2 or 3 at random, replacing any
                                // value set just above.
                                this.target.status = Math.abs(this.random.nextInt() % 3) + 1;
                                break;
                            }
                            // Types 2 and 4 have no case here, so they never set a status.
                            case 3: {
                                if (PSMIDlet.level == 5 || PSMIDlet.level == 4) {
                                    this.target.status = 3;
                                }
                                if (PSMIDlet.level != 6 && PSMIDlet.level != 7) break;
                                this.target.status = 2;
                            }
                        }
                    }
                }
                this.sprite.play(this.direction + 1, false);
                ++this.actionFrame;
                return;
            }
            case 1: {
                if (this.distanceTravelled++ > 6) {
                    this.distanceTravelled = 0;
                    this.target.messageType = -1;
                    this.actionFrame = 0;
                    this.action = 0;
                    this.game.view.messageStep = 0;
                    this.acted = true;
                    this.sprite.play(this.direction, true);
                    return;
                }
            }
        }
    }

    /**
     * Frame 0 is a normal hit and frame 2 is a mode-500 hit, and both end in the frame-1 wait.
     * When that wait ends, frame 1 clears the mode-500 state and handles death and rewards.
     */
    private void updateHit() {
        this.patrol();
        switch (this.actionFrame) {
            case 0: {
                // defense is halved for a normal hit, and nextInt() % 3 adds -2..2. For example,
                // attack 20 against defense 10 gives 20 - 5 = 15, so 13..17. Values below 0 become
                // 1.
                this.messageValue = this.target.attack - this.defense / 2 + this.random.nextInt() % 3;
                if (this.messageValue < 0) {
                    this.messageValue = 1;
                }
                // The monster dies once its hp reaches 0 or less.
                this.hp -= this.messageValue;
                this.messageType = 0;
                ++this.actionFrame;
                return;
            }
            case 1: {
                // Same eight-tick wait as updateAttack, using distanceTravelled as the counter.
                if (this.distanceTravelled++ <= 6) break;
                this.action = 0;
                this.distanceTravelled = 0;
                this.actionFrame = 0;
                this.game.view.messageStep = 0;
                this.messageType = -1;
                this.sprite.play(this.direction, true);
                // After a mode-500 hit the target returns to action 0. The view's shake, pause and
                // scale are reset, the effect is dropped, and the resources loaded in frame 2 are
                // unloaded.
                if (this.target.action == 500) {
                    this.target.action = 0;
                    this.target.sprite.play(this.target.direction, true);
                    this.target.actionFrame = 0;
                    this.game.view.shakeTicks = 0;
                    this.game.view.shakeCount = 0;
                    this.game.view.paused = false;
                    this.game.view.scale = 0;
                    this.target.messageType = -1;
                    this.effect = null;
                    this.game.canvas.unloadResources();
                    System.gc();
                }
                if (this.hp > 0) break;
                // Frees the cell at the current grid offset so paths can pass through it again.
                this.setCell(this.gridOffset(this, 0), this.gridOffset(this, 1), (byte) 0);
                // On death the monster's exp and money are added to the target's
                // totals.
                this.target.exp += this.exp;
                this.target.money += this.money;
                this.dead = true;
                // Only type 1 on level 8 ends the game through target.outcome; other deaths stop
                // after the rewards.
                if (this.type != 1 || PSMIDlet.level != 8) break;
                this.target.outcome = Explorer.OUTCOME_ENDING;
                return;
            }
            case 2: {
                if (this.target.action == 500) {
                    // A mode-500 hit subtracts the full defense rather than half. nextInt() %
                    // target.level lies strictly between -level and level, so target.level must
                    // not be 0. usedItem is added to the damage.
                    this.messageValue = this.target.attack - this.defense + this.random.nextInt() % this.target.level + this.target.usedItem;
                    this.effect = new Animation();
                    // Resources from /ef.bin must be loaded before getSprite can return the effect
                    // animation.
                    this.game.canvas.loadResources("/ef.bin");
                    // A usedItem value of 14 loads animation "1"; any other value loads usedItem
                    // - 10.
                    this.effect = this.target.usedItem != 14 ? this.game.canvas.getSprite("" + (this.target.usedItem - 10)) : this.game.canvas.getSprite("1");
                    this.effect.play(0, false);
                }
                this.hp -= this.messageValue;
                this.messageType = 0;
                // Drops back to actionFrame 1, so the eight-tick wait and death check follow.
                --this.actionFrame;
            }
        }
    }

    /**
     * Frame 0 waits until the target stands on a cell centre, then searches a path and picks the
     * next node. Frame 1 turns toward that node and pushes the monster. Frame 2 pushes again,
     * frees startTile and returns to state 0, which marks the new cell.
     */
    private void updateMove() {
        byte[] nextTarget;
        this.distances = this.distanceTo(this.getPosition());
        switch (this.actionFrame) {
            case 0: {
                // A coordinate is on a cell centre when its remainder is half a cell. For example,
                // with cellWidth 16, 40 % 16 = 8.
                if (this.target.getCoord(0) % this.game.map.sheet.cellWidth == this.game.map.sheet.cellWidth / 2 && this.target.getCoord(1) % this.game.map.sheet.cellWidth == this.game.map.sheet.cellWidth / 2) {
                    // A search runs only when the target is more than one cell away on either
                    // axis, or exactly one cell away on both (diagonal). When the target is
                    // straight beside it, no search runs and the monster stays put.
                    if (this.distances[0] > this.game.map.sheet.cellWidth || this.distances[1] > this.game.map.sheet.cellWidth || this.distances[0] == this.game.map.sheet.cellWidth && this.distances[1] == this.game.map.sheet.cellWidth) {
                        // Frees this monster's own cell while the path is searched, then marks it
                        // again.
                        this.game.cells[this.gridOffset(this, 0) / 16][this.gridOffset(this, 1) / 16][this.gridOffset(this, 0) % 16][this.gridOffset(this, 1) % 16] = 0;
                        // findNextTarget may return null; then findPath is skipped and pathFound
                        // stays false.
                        if ((nextTarget = this.target.findNextTarget()) != null) {
                            this.pathFound = this.findPath(this.getCoord(0) / this.game.map.sheet.cellWidth, this.getCoord(1) / this.game.map.sheet.cellWidth, nextTarget[0], nextTarget[1]);
                        }
                        this.setCell(this.gridOffset(this, 0), this.gridOffset(this, 1), (byte) 1);
                    }
                    // A path of a single node means the monster is already there, so it takes no
                    // step and frame 0 repeats next tick.
                    if (this.pathFound && this.pathPoints.size() > 1) {
                        this.nextStep = (int[])this.pathPoints.elementAt(this.pathPoints.size() - 2);
                        this.actionFrame = 1;
                    }
                    // The path and the open and closed lists are discarded after every search, so
                    // each cell step plans from scratch.
                    this.pathPoints.removeAllElements();
                    this.openList = null;
                    this.closedList = null;
                    System.gc();
                    return;
                }
                break;
            }
            case 1: {
                // A smaller column turns to 2 and a larger one to 4; a smaller row turns to 6 and
                // a larger one to 0. If neither axis matches the current cell, the direction stays
                // unchanged.
                if (this.nextStep[1] == this.getCoord(1) / this.game.map.sheet.cellWidth) {
                    if (this.nextStep[0] < this.getCoord(0) / this.game.map.sheet.cellWidth) {
                        this.direction = 2;
                    } else if (this.nextStep[0] > this.getCoord(0) / this.game.map.sheet.cellWidth) {
                        this.direction = 4;
                    }
                }
                if (this.nextStep[0] == this.getCoord(0) / this.game.map.sheet.cellWidth) {
                    if (this.nextStep[1] < this.getCoord(1) / this.game.map.sheet.cellWidth) {
                        this.direction = 6;
                    } else if (this.nextStep[1] > this.getCoord(1) / this.game.map.sheet.cellWidth) {
                        this.direction = 0;
                    }
                }
                this.sprite.play(this.direction, true);
                this.pushActor(this, this.direction, this.stepCount);
                ++this.actionFrame;
                return;
            }
            case 2: {
                this.pushActor(this, this.direction, this.stepCount);
                // Releases the tile stored in startTile at state 0. State 0 then marks the tile
                // it now stands on.
                this.setCell(this.startTile[0], this.startTile[1], (byte) 0);
                this.action = 0;
                this.distanceTravelled = 0;
                this.actionFrame = 0;
                this.pathFound = false;
                // A completed step also resets walkCounter and the tick counter, leaving a clean
                // state for the next search.
                this.walkCounter = 0;
            }
        }
    }

    public final void draw(Graphics g) {
        if (this.sprite == null) return;
        // map.toScreen turns the map position into screen pixels, and both the sprite and the
        // effect are drawn relative to that point.
        int[] pos = this.game.map.toScreen(this.getPosition());
        this.sprite.draw(g, pos[0], pos[1]);
        if (this.effect != null) {
            this.effect.draw(g, pos[0], pos[1] - 16);
        }
    }

    /**
     * Returns a new array, so callers can change it without moving the monster.
     */
    public final int[] getPosition() {
        return new int[]{this.position[0], this.position[1]};
    }

    /**
     * Index 0 reads the first value given to setPosition (x) and index 1 the second (y).
     */
    public final int getCoord(int i) {
        return this.position[i];
    }
}
