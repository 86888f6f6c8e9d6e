/*
 * Drives the player's actor. act runs once per frame: it advances the sprite, applies one level-up
 * when exp passes nextExp and forces the death state when hp is empty, then hands the frame to the
 * handler picked by action. Walking pushes the actor through pushActor, frees the previous cell in
 * game.cells and marks the new one through occupyCell, and may divert into the trap state, which
 * returns through action 0 to re-occupy the cell. Attack recovery, aiming, status rounds and death
 * each hand control back by resetting action and actionFrame. items and recipes share row
 * numbering so describeRecipe can set owned counts against required amounts, and findNextTarget
 * searches outward for a free tile.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Player actor whose per-frame behaviour is chosen by action in act; item counts live in
 * column 3 of items as decimal strings.
 */
public final class Explorer extends Actor {

    /**
     * Rows 0-5 are the materials that recipes refers to by index, and rows 6-17 line up with
     * recipes rows 0-11. Column 3 is the owned count, which loadState restores and Quest
     * increments.
     */
    public String[][] items;

    /**
     * Values for outcome; in this class only runDeathState writes OUTCOME_GAME_OVER and only
     * checkStairs writes OUTCOME_NEXT_FLOOR.
     */
    public static int OUTCOME_NONE = 0;

    public static int OUTCOME_ENDING = 1;

    public static int OUTCOME_GAME_OVER = 2;

    public static int OUTCOME_NEXT_FLOOR = 3;

    /**
     * Step counter for runStatusState: 0 means the round has not started, 1 means it is playing
     * out, and it is reset to 0 when a round ends.
     */
    int statusTime;

    /**
     * Grid offsets of the cell last marked occupied by occupyCell; runWalkState clears that cell
     * in game.cells when a step ends on different offsets.
     */
    int[] lastTile;

    {
        statusTime = 0;
        lastTile = new int[2];
        // Each row holds five strings: a name, either the row's own index (materials) or a recipe
        // text (rows 6-17), a description, the owned count starting at "0", and a number in column
        // 4 that is "0" for every material row.
        items = new String[][]{
                {"\u84dd\u8272\u836f\u8349", "0", "\u5408\u6210\u6750\u6599,\u65e0\u6cd5\u4f7f\u7528", "0", "0"},
                {"\u7ea2\u8272\u836f\u8349", "1", "\u5408\u6210\u6750\u6599,\u65e0\u6cd5\u4f7f\u7528", "0", "0"},
                {"\u9ec4\u8272\u836f\u8349", "2", "\u5408\u6210\u6750\u6599,\u65e0\u6cd5\u4f7f\u7528", "0", "0"},
                {"\u7ea2\u6c34\u6676", "3", "\u5408\u6210\u6750\u6599,\u65e0\u6cd5\u4f7f\u7528", "0", "0"},
                {"\u7eff\u6c34\u6676", "4", "\u5408\u6210\u6750\u6599,\u65e0\u6cd5\u4f7f\u7528", "0", "0"},
                {"\u84dd\u6c34\u6676", "5", "\u5408\u6210\u6750\u6599,\u65e0\u6cd5\u4f7f\u7528", "0", "0"},
                {"\u7597\u4f24\u836f", "\u84dd\u8272\u836f\u83492+\u7ea2\u8272\u836f\u83491", "\u89e3\u9664\u7740\u706b\u6548\u679c", "0", "50"},
                {"\u89e3\u6bd2\u836f", "\u7ea2\u8272\u836f\u83492+\u9ec4\u8272\u836f\u83491", "\u89e3\u9664\u4e2d\u6bd2\u6548\u679c", "0", "50"},
                {"\u9000\u9ebb\u836f", "\u9ec4\u8272\u836f\u83492+\u84dd\u8272\u836f\u83491", "\u89e3\u9664\u60ca\u8038\u6548\u679c", "0", "50"},
                {"\u5c0f\u8865\u8840\u836f", "\u84dd\u8272\u836f\u83491+\u7ea2\u8272\u836f\u83491+\u9ec4\u8272\u836f\u83491", "\u6062\u590d1/2\u4f53\u529b", "0", "80"},
                {"\u5927\u8865\u8840\u836f", "\u84dd\u8272\u836f\u83492+\u7ea2\u8272\u836f\u83492+\u9ec4\u8272\u836f\u83492", "\u6062\u590d\u6240\u6709\u4f53\u529b", "0", "150"},
                {"\u71c3\u70e7\u5f39", "\u7ea2\u6c34\u66761+\u84dd\u6c34\u66761", "\u9020\u6210\u706b\u7cfb\u4f24\u5bb3", "0", "100"},
                {"\u6bd2\u6c14\u5f39", "\u7eff\u6c34\u66761+\u84dd\u6c34\u66761", "\u9020\u6210\u6bd2\u6c14\u4f24\u5bb3", "0", "120"},
                {"\u5723\u5149\u5f39", "\u7eff\u6c34\u66761+\u7ea2\u6c34\u66761", "\u9020\u6210\u7cbe\u795e\u4f24\u5bb3", "0", "140"},
                {"\u4f5b\u73e0", "\u7ea2\u6c34\u66761+\u84dd\u6c34\u66761+\u7eff\u6c34\u66761", "\u9020\u6210\u4f24\u5bb3\uff0c\u5a01\u529b\u5de8\u5927", "0", "200"},
                {"\u653b\u51fb\u6c34\u6676", "\u7ea2\u6c34\u66763", "\u89d2\u8272\u6c38\u4e45+1\u653b\u51fb\u529b", "0", "1"},
                {"\u9632\u5fa1\u6c34\u6676", "\u84dd\u6c34\u66763", "\u89d2\u8272\u6c38\u4e45+1\u9632\u5fa1\u529b", "0", "1"},
                {"\u751f\u547d\u6c34\u6676", "\u7eff\u6c34\u66763", "\u89d2\u8272\u6c38\u4e45+4\u4f53\u529b\u4e0a\u9650", "0", "1"}
        };
    }

    /**
     * Does nothing; per-frame behaviour lives in act.
     */
    public final void update() {
    }

    /**
     * The saved array holds the 18 counts first, then the floor, level, attack, defense,
     * maxHp, nextExp, exp, money and hp at offsets 18 to 26.
     */
    public final void loadState(boolean isSaved) {
        // The stored record is read before isSaved is tested, and a null result falls back to the
        // defaults below even when isSaved is true.
        int[] saved = MenuScreen.loadInts("bj");
        if (!isSaved || saved == null) {
            hp = 24;
            attack = 14;
            defense = 8;
            level = 1;
            exp = 0;
            nextExp = 100;
            maxHp = 24;
            money = 100;
        }
        // A saved array needs at least items.length + 9 = 27 entries.
        if (isSaved && saved != null) {
            // saved[0] to saved[17] map straight onto items rows 0 to 17, converted to strings by
            // concatenation because counts are kept as text.
            for (int j = 0; j < items.length; j++) {
                items[j][3] = saved[j] + "";
            }
            // The floor goes into the static PSMIDlet.level, which runTrapState, checkStairs and
            // findTileAtDistance all read, so loading changes them too.
            PSMIDlet.level = saved[items.length];
            hp = saved[items.length + 8];
            attack = saved[items.length + 2];
            defense = saved[items.length + 3];
            level = saved[items.length + 1];
            exp = saved[items.length + 6];
            nextExp = saved[items.length + 5];
            maxHp = saved[items.length + 4];
            money = saved[items.length + 7];
        }
        // Runs for both new and loaded games. stepCount is the amount passed to pushActor on each
        // walk frame and sets how many frames runWalkState needs to finish a step.
        direction = 0;
        stepCount = 4;
        label = "\u732a\u516b\u6212";
    }

    public final void setPosition(int i, int j) {
        position[0] = i;
        position[1] = j;
    }

    /**
     * Each row is up to three (material row, required amount) pairs, with -1,-1 for an unused
     * pair. Row n describes items row n + 6.
     */
    public int[][] recipes = {
            {0, 2, 1, 1, -1, -1},
            {1, 2, 2, 1, -1, -1},
            {2, 2, 0, 1, -1, -1},
            {1, 1, 0, 1, 2, 1},
            {2, 2, 0, 2, 1, 2},
            {3, 1, 5, 1, -1, -1},
            {4, 1, 5, 1, -1, -1},
            {4, 1, 3, 1, -1, -1},
            {3, 1, 4, 1, 5, 1},
            {3, 3, -1, -1, -1, -1},
            {5, 3, -1, -1, -1, -1},
            {4, 3, -1, -1, -1, -1}
    };

    /**
     * Valid keys are 6 to 17; any other key indexes outside recipes. Row {0,2,1,1,-1,-1}
     * yields material 0's name, then "owned/2 ", then material 1's name and "owned/1 ".
     */
    public final String describeRecipe(int key) {
        String text = "";
        // Even columns name a material, and odd columns hold the amount for the material just
        // before them, so the owned count is read through recipes[key - 6][j - 1].
        for (int j = 0; j < 6; j++) {
            if (recipes[key - 6][j] != -1) {
                if (j % 2 == 0) {
                    // Each case's literal is the same string as items[n][0] for material row n.
                    switch (recipes[key - 6][j]) {
                        case 0:
                            text = text + "\u84dd\u8272\u836f\u8349";
                            break;
                        case 1:
                            text = text + "\u7ea2\u8272\u836f\u8349";
                            break;
                        case 2:
                            text = text + "\u9ec4\u8272\u836f\u8349";
                            break;
                        case 3:
                            text = text + "\u7ea2\u6c34\u6676";
                            break;
                        case 4:
                            text = text + "\u7eff\u6c34\u6676";
                            break;
                        case 5:
                            text = text + "\u84dd\u6c34\u6676";
                            break;
                    }
                } else {
                    // Each amount ends with a space as separator, so the result ends with a space
                    // whenever any pair is used, and only a row of all -1 returns "".
                    text = text + items[recipes[key - 6][j - 1]][3] + "/" + recipes[key - 6][j] + " ";
                }
            }
        }
        return text;
    }

    /**
     * maxHp is the ceiling for hp, so raising it and then copying it refills
     * hp to the new maximum.
     */
    private void levelUp() {
        // From level 1 with maxHp 24, nextExp 100, attack 14 and defense 8, this gives maxHp 30,
        // nextExp 200, attack 16, defense 9, level 2 and hp 30.
        maxHp += 6;
        nextExp += 100;
        // Uses level before its increment: level 1 adds 100 to nextExp, level 3 adds 100 + 80 = 180.
        nextExp += 40 * (level - 1);
        attack += 2;
        defense++;
        level++;
        hp = maxHp;
    }

    /**
     * Kind 0 drains hp and records the amount in messageValue; kind 1 restores it up to maxHp.
     * Other kinds do nothing.
     */
    public final void adjustHp(int kind, int amount) {
        switch (kind) {
            case 0:
                // defense absorbs part of the drain but never all of it: amount 10 against
                // defense 8 costs 2, and amount 5 still costs 1.
                if (amount - defense > 0) {
                    hp -= amount - defense;
                    messageValue = amount - defense;
                } else {
                    hp--;
                    messageValue = 1;
                }
                break;
            case 1:
                // The sum is checked before adding, so hp lands exactly on maxHp: hp 20, maxHp 24
                // and amount 10 give 24. Unlike kind 0, this leaves messageValue unchanged.
                if (hp + amount <= maxHp)
                    hp += amount;
                else
                    hp = maxHp;
                break;
        }
    }

    /**
     * Marks the actor's current cell as 1 in the four-level game.cells grid, indexed by block
     * (offset / 16) and cell within the block (offset % 16), and records the offsets in lastTile
     * so the walk can clear that cell later.
     */
    private void occupyCell(boolean snap) {
        game.cells[gridOffset(this, 0) / 16][gridOffset(this, 1) / 16][gridOffset(
                this, 0) % 16][gridOffset(this, 1) % 16] = 1;
        lastTile[0] = gridOffset(this, 0);
        lastTile[1] = gridOffset(this, 1);
        // With snap, the position moves to the centre of its cellWidth-sized cell: with cellWidth
        // 16, x 37 becomes 37 / 16 * 16 + 8 = 40.
        if (snap)
            setPosition(getCoord(0) / game.map.sheet.cellWidth * game.map.sheet.cellWidth + game.map.sheet.cellWidth / 2,
                    getCoord(1) / game.map.sheet.cellWidth * game.map.sheet.cellWidth + game.map.sheet.cellWidth / 2);
    }

    public final void act(int key, int held) {
        if (sprite != null)
            sprite.advance();
        // exp is tested against nextExp once per call, so at most one level is gained per
        // frame.
        if (exp > nextExp)
            levelUp();
        // An empty hp overrides whatever state action held.
        if (hp <= 0)
            action = 200;
        // Action 0 occupies the current cell and enters walking (100). 200 is death, 300 attack
        // recovery, 400 trap, 500 aiming and 600 a status round, and an unlisted code does nothing
        // that frame.
        switch (action) {
            case 0:
                occupyCell(true);
                action = 100;
                break;
            case 100:
                runWalkState(key, held);
                break;
            case 200:
                runDeathState();
                break;
            case 300:
                finishAttack();
                break;
            case 400:
                runTrapState();
                break;
            case 500:
                runAimState(held);
                break;
            case 600:
                runStatusState();
                break;
        }
    }

    /**
     * Runs only while status is 1 to 3. Step 0 starts the sequence and step 1 plays it out.
     */
    private void runStatusState() {
        switch (status) {
            case 1:
            case 2:
            case 3:
                switch (statusTime) {
                    case 0:
                        // Integer division means an hp below 10 loses nothing.
                        hp -= hp / 10;
                        sprite.play(direction, true);
                        statusTime++;
                        messageType = 5;
                        break;
                    case 1:
                        // patrol runs on every frame of the round. Starting from distanceTravelled
                        // 0, which both runWalkState and finishAttack leave in place before
                        // startStatusIfSet can pick action 600, the round ends on the sixteenth
                        // call in step 1.
                        patrol();
                        if (distanceTravelled++ >= 15) {
                            distanceTravelled = 0;
                            // Each finished round uses one unit of statusDelay: from 5, the fifth
                            // round clears status and refills statusDelay to 5 for the next
                            // effect.
                            statusDelay--;
                            action = 100;
                            messageType = -1;
                            statusTime = 0;
                            actionFrame = 0;
                            // After statusDelay rounds, status is cleared, so startStatusIfSet
                            // stays off until status is set again.
                            if (statusDelay == 0) {
                                status = 0;
                                statusDelay = 5;
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Held keys 1, 2, 5 and 6 move the focus one tileSize at a time, but never more than one
     * tile from the actor.
     */
    private void runAimState(int held) {
        switch (actionFrame) {
            case 0:
                switch (held) {
                    // Keys 8 and 1024 confirm only when the focused cell is marked 1 in game.cells
                    // and is not the actor's own cell corner, and step 1 then plays the animation.
                    case 8:
                    case 1024:
                        if (game.cells[game.view.focusPos[0] / game.map.sheet.cellWidth / game.map.sheet.cellWidth][game.view.focusPos[1] / game.map.sheet.cellWidth / game.map.sheet.cellWidth][game.view.focusPos[0] / game.map.sheet.cellWidth % game.map.sheet.cellWidth][game.view.focusPos[1] / game.map.sheet.cellWidth % game.map.sheet.cellWidth] == 1)
                            if (game.view.focusPos[0] != getCoord(0) / game.map.sheet.cellWidth * game.map.sheet.cellWidth
                                    || game.view.focusPos[1] != getCoord(1) / game.map.sheet.cellWidth * game.map.sheet.cellWidth)
                                actionFrame++;
                        break;
                    case 1:
                        if (game.view.focusPos[1] > getCoord(1) - tileSize)
                            game.view.focusPos[1] -= tileSize;
                        break;
                    case 2:
                        if (game.view.focusPos[0] > getCoord(0) - tileSize)
                            game.view.focusPos[0] -= tileSize;
                        break;
                    case 5:
                        if (game.view.focusPos[0] < getCoord(0) + tileSize)
                            game.view.focusPos[0] += tileSize;
                        break;
                    case 6:
                        if (game.view.focusPos[1] < getCoord(1) + tileSize)
                            game.view.focusPos[1] += tileSize;
                        break;
                    // Fills the list with name, column 2 and owned count for all 18 items rows.
                    case 1025:
                        game.view.state = 1000;
                        // The list is rebuilt from scratch on every opening, so it shows the
                        // current column 3 counts.
                        game.view.listItems.removeAllElements();
                        for (int j = 0; j < 18; j++) {
                            String[] row = new String[3];
                            row[0] = items[j][0];
                            row[1] = items[j][2];
                            row[2] = items[j][3];
                            game.view.listItems.addElement(row);
                        }
                        game.view.cursor = 0;
                        game.view.menuPage = 2;
                        break;
                }
                break;
            case 1:
                // direction + 1 with looping off is the same animation runWalkState plays for key
                // 8 before attack recovery.
                sprite.play(direction + 1, false);
                actionFrame++;
                break;
        }
    }

    /**
     * patrol runs on every frame of the trap sequence, in both steps.
     */
    private void runTrapState() {
        patrol();
        switch (actionFrame) {
            case 0:
                messageType = 1;
                // Damage grows with the floor and passes through defense: on floor 3 the amount is
                // 4, which against defense 8 still costs 1 hp and sets messageValue to 1.
                adjustHp(0, 1 + PSMIDlet.level);
                actionFrame++;
                break;
            case 1:
                // This ends on the sixth call in this phase, and action 0 then occupies the cell
                // on the next frame.
                if (distanceTravelled++ > 4) {
                    actionFrame = 0;
                    action = 0;
                    distanceTravelled = 0;
                    messageType = -1;
                    game.view.messageStep = 0;
                }
                break;
        }
    }

    private void startStatusIfSet() {
        // A status effect needs both a nonzero status and rounds left in statusDelay.
        if (status != 0 && statusDelay != 0)
            action = 600;
    }

    /**
     * Counts frames with distanceTravelled, which runWalkState zeroes before key 8. The eighth
     * call, with value 7 before the increment, returns to walking, may start a status round, and
     * restarts the looping animation for the current direction.
     */
    private void finishAttack() {
        if (distanceTravelled++ > 6) {
            actionFrame = 0;
            action = 100;
            startStatusIfSet();
            sprite.play(direction, true);
            distanceTravelled = 0;
        }
    }

    /**
     * hp stays 0, so act keeps action at 200 after this.
     */
    private void runDeathState() {
        switch (actionFrame) {
            case 0:
                hp = 0;
                sprite.play(8, true);
                actionFrame++;
                break;
            case 1:
                // actionFrame goes back to 0, so while hp stays 0, step 0 and step 1 alternate and
                // outcome is set again every second frame.
                outcome = OUTCOME_GAME_OVER;
                actionFrame = 0;
                break;
        }
    }

    /**
     * Compares the map block under the actor with the floor's secondary tile from GameBoard. With
     * no match it leaves outcome alone, so an earlier value stays.
     */
    private void checkStairs() {
        if (game.map.blocks[gridOffset(this, 0) / tileSize][gridOffset(this,
                1) / tileSize][gridOffset(this, 0) % tileSize][gridOffset(this,
                1) % tileSize] == GameBoard.getSecondaryTile(PSMIDlet.level))
            outcome = OUTCOME_NEXT_FLOOR;
    }

    private void runWalkState(int key, int held) {
        switch (actionFrame) {
            case 0:
                distanceTravelled = 0;
                // While the view reports a battle turn, no stairs check or movement happens, and
                // actionFrame stays 0 so the test repeats next frame.
                if (game.view.battleTurn)
                    break;
                checkStairs();
                // Held keys 1, 2, 5 and 6 set direction 6, 2, 4 and 0. The looping animation
                // restarts only when the direction changes, so holding a key keeps it running, and
                // each key gives one push before step 1 continues the step.
                switch (held) {
                    case 1:
                        if (direction != 6) {
                            sprite.play(6, true);
                            direction = 6;
                        }
                        pushActor(this, direction, stepCount);
                        actionFrame++;
                        break;
                    case 2:
                        if (direction != 2) {
                            sprite.play(2, true);
                            direction = 2;
                        }
                        pushActor(this, direction, stepCount);
                        actionFrame++;
                        break;
                    case 5:
                        if (direction != 4) {
                            sprite.play(4, true);
                            direction = 4;
                        }
                        pushActor(this, direction, stepCount);
                        actionFrame++;
                        break;
                    case 6:
                        if (direction != 0) {
                            sprite.play(0, true);
                            direction = 0;
                        }
                        pushActor(this, direction, stepCount);
                        actionFrame++;
                        break;
                    case 8:
                        sprite.play(direction + 1, false);
                        action = 300;
                        break;
                }
                break;
            case 1:
                pushActor(this, direction, stepCount);
                // distanceTravelled was zeroed in step 0, so with tileSize 16 and stepCount 4 the
                // threshold is 3, and the test passes on the fourth call in step 1.
                if (distanceTravelled++ >= tileSize / stepCount - 1) {
                    boolean snap = false;
                    // The old cell is freed only when the offsets changed, so a push that left the
                    // actor in place keeps its cell marked.
                    if (lastTile[0] != gridOffset(this, 0) || lastTile[1] != gridOffset(
                            this, 1))
                        game.cells[lastTile[0] / tileSize][lastTile[1] / tileSize][lastTile[0] % tileSize][lastTile[1] % tileSize] = 0;
                    distanceTravelled = 0;
                    // The position snaps to the cell centre only when no direction key is pressed
                    // or held, so continuous walking keeps its offset within the cell.
                    if (key == 2 || key == 5 || key == 1 || key == 6
                            || held == 2 || held == 5 || held == 1
                            || held == 6)
                        snap = false;
                    else
                        snap = true;
                    actionFrame = 0;
                    // 1 in 130 chance per completed step to switch to state 400
                    if (Math.abs(game.random.nextInt()) % 130 == 0) {
                        actionFrame = 0;
                        action = 400;
                    } else {
                        // 1 in 10 chance per completed step of regaining one point, capped at
                        // maxHp.
                        if (Math.abs(game.random.nextInt()) % 10 == 0) {
                            hp++;
                            if (hp >= maxHp)
                                hp = maxHp;
                        }
                        occupyCell(snap);
                        startStatusIfSet();
                    }
                    // walkCounter is reset whether or not the trap state was chosen.
                    walkCounter = 0;
                }
                break;
        }
    }

    /**
     * game.map.toScreen turns the map position into screen coordinates, and nothing is drawn
     * without a sprite.
     */
    public final void draw(Graphics graphics) {
        if (sprite != null) {
            int[] mappedCoords = game.map.toScreen(getPosition());
            sprite.draw(graphics, mappedCoords[0], mappedCoords[1]);
        }
    }

    /**
     * Returns a new array, so changing it does not move the actor; setPosition writes position in
     * place.
     */
    public final int[] getPosition() {
        return new int[]{position[0], position[1]};
    }

    /**
     * Axis 0 is the x coordinate and axis 1 is y, as findTileAtDistance uses them.
     */
    public final int getCoord(int axis) {
        return position[axis];
    }

    // Looks for a free tile at exactly the given Manhattan distance from the current tile.
    private byte[] findTileAtDistance(int hops) {
        int tileX = getCoord(0) / tileSize;
        int tileY = getCoord(1) / tileSize;
        byte range = (byte) hops;
        int minY;
        // The search box is the square of radius range around the actor's tile, clipped to 0
        // through gridSize - 1 on each axis, and only tiles on its diamond edge, where dist equals
        // range, are accepted.
        if ((minY = tileY - range) < 0)
            minY = 0;
        int maxY;
        if ((maxY = tileY + range) >= PSMIDlet.gridSize)
            maxY = PSMIDlet.gridSize - 1;
        int minX;
        if ((minX = tileX - range) < 0)
            minX = 0;
        int maxX;
        if ((maxX = tileX + range) >= PSMIDlet.gridSize)
            maxX = PSMIDlet.gridSize - 1;

        // The scan runs row by row from the top-left, so among tiles at equal distance the one
        // with the smallest y, then x, is returned.
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                int dist = Math.abs(y - tileY) + Math.abs(x - tileX);
                int walkable = game.canMoveTo(
                        x * tileSize, y * game.map.sheet.cellHeight, PSMIDlet.level);
                int allowed = 1;
                // canMoveTo only affects the result on floor 0, where any nonzero result rejects
                // the tile.
                if (PSMIDlet.level == 0 && walkable != 0)
                    allowed = 0;
                // Besides distance and floor, the candidate must be unmarked in game.cells and the
                // actor's own cell must be marked 1, so nothing is found before occupyCell has
                // run.
                if (dist == range && game.cells[x / tileSize][y / tileSize][x % tileSize][y % tileSize] == 0 &&
                        game.cells[gridOffset(this, 0) / tileSize][gridOffset(this, 1) / tileSize][gridOffset(
                                this, 0) % tileSize][gridOffset(this, 1) % tileSize] == 1
                        && allowed != 0) {
                    // The result is in tile units cast to byte, not coordinates.
                    return new byte[]{(byte) x, (byte) y};
                }
            }
        }
        return null;
    }

    /**
     * Widens the ring one step at a time from distance 1, so the nearest qualifying tile wins, and
     * gives null once range passes gridSize.
     */
    public final byte[] findNextTarget() {
        int range = 1;
        byte[] found;
        while ((found = findTileAtDistance(range)) == null) {
            range++;
            if (range > PSMIDlet.gridSize) {
                return null;
            }
        }
        return found;
    }
}
