/*
 * Drives a live GameScreen through Phone's scripted key ticks and checks fights, traps, level-ups
 * and pathfinding against fixed numbers. Every test starts from a fresh canvas on floor 0 with no
 * "bj" save. Most tests pin a Monster's or the board's random to Phone.fixed(0) so each roll
 * repeats from run to run. The helpers faced and fight set up and finish one exchange: faced puts
 * a monster beside the player and turns the player toward it, and fight presses fire and ticks
 * until the battle turn ends, so hp can be read after each round.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import telmevia.GameCanvas;

/**
 * Fights: the player's attack and bombs, the monsters' chase and counter-attacks, traps, and the
 * last floor's spider.
 */
public class BattleTest {
    GameCanvas canvas;

    /**
     * PSMIDlet.level is static and outlives a test, so it is reset here. The "bj" record store is
     * deleted so a save written by one test cannot be loaded by the next. The exception from
     * deleting a store that does not exist is ignored.
     */
    @Before
    public void start() throws Exception {
        canvas = Phone.start();
        PSMIDlet.level = 0;
        try {
            RecordStore.deleteRecordStore("bj");
        } catch (Exception e) {
        }
    }

    /**
     * A monster on the tile next to the player, which the player has turned to face.
     */
    static Monster faced(GameScreen game, int type) {
        Phone.clear(game);
        Phone.tick(0);
        int dir = Phone.direction(game, true);
        // The monster goes on the tile next to the player in the direction the player was found
        // facing. Fixing its random makes its counter-attacks repeat exactly.
        Monster monster = Phone.put(game, new Monster(), type, Phone.next(game, dir));
        monster.random = Phone.fixed(0);
        // Pressing the arrow toward an occupied tile only turns the player. The five ticks let the
        // turn finish before the caller acts.
        Phone.tick(Phone.KEYS[dir / 2]);
        Phone.ticks(5);
        return monster;
    }

    static void fight(GameScreen game) {
        // The 60-tick cap ends the wait even if battleTurn never clears. The extra tick after the
        // loop lets the state that follows the turn settle.
        Phone.tick(Phone.FIRE);
        for (int i = 0; i < 60 && game.battleTurn; i++)
            Phone.tick(0);
        Phone.tick(0);
    }

    @Test
    public void fireHitsAFacingMonsterWhichHitsBackAndAKillPaysExpMoneyAndALevel() {
        GameScreen game = Phone.play(false);
        Explorer player = game.player;
        int[] at = player.getPosition();
        Monster wolf = faced(game, 0);
        assertArrayEquals("the monster blocks the way", at, player.getPosition());
        fight(game);
        // In integer arithmetic 3 / 2 is 1, so the hit takes 14 - 1 = 13 and leaves 1 of the
        // wolf's 14.
        assertEquals("14 hp less attack 14 - defence 3 / 2", 1, wolf.hp);
        assertEquals("its 9 against defence 8", 23, player.hp);

        // With exp already at 100, the kill's exp crosses the threshold and triggers exactly one
        // level-up, which the asserts after it check.
        player.exp = 100;
        fight(game);
        assertTrue(wolf.dead);
        assertFalse(game.board.actors.contains(wolf));
        assertEquals(100 + wolf.money, player.money);
        assertEquals(2, player.level);
        assertEquals(30, player.hp);
        assertEquals(30, player.maxHp);
        assertEquals(16, player.attack);
        assertEquals(9, player.defense);
        assertEquals(200, player.nextExp);
    }

    @Test
    public void levelUpsAddMoreExpToReachTheHigherTheLevel() {
        Explorer player = new Explorer();
        player.loadState(false);
        player.level = 3;
        // The new threshold is the old 300 plus 100 + 40 × 2 = 180, because level 3 is two levels
        // past the first. That gives 480. The same rule moves level 1's 100 to the 200 checked in
        // the first test.
        player.nextExp = 300;
        player.exp = 301;
        player.action = 300;
        player.act(0, 0);
        assertEquals(4, player.level);
        assertEquals("100 + 40 per level past the first", 480, player.nextExp);
    }

    @Test
    public void monstersFindAPathToThePlayerAndAPoisonBiteHurtsForRounds() {
        PSMIDlet.level = 1;
        GameScreen game = Phone.play(true);
        Explorer player = game.player;
        Phone.clear(game);
        Phone.moveTo(game, 8, 8);
        Phone.tick(0);
        Monster spider = Phone.put(game, new Monster(), 1, new int[]{8, 11});
        spider.random = Phone.fixed(0);
        // Tile 8 sits at pixel 8 * 16 + 8 = 136, matching the spider's 216,136 at tile 13,8 in the
        // floor-nine test. A Manhattan distance of 16 means one tile away, and the loop gives the
        // spider 40 ticks to walk there.
        for (int i = 0; i < 40 && Math.abs(spider.getCoord(0) - 136) + Math.abs(spider.getCoord(1) - 136) > 16; i++)
            Phone.tick(0);
        assertEquals("next to the player", 16, Math.abs(spider.getCoord(0) - 136) + Math.abs(spider.getCoord(1) - 136));

        fight(game);
        assertEquals("poison", 2, player.status);
        int hp = player.hp;
        Phone.tick(Phone.FIRE);
        // The poison tick is seen as statusDelay dropping from 5. Integer division rounds the loss
        // down, so 23 hp would lose 2.
        for (int i = 0; i < 40 && player.statusDelay == 5; i++)
            Phone.tick(0);
        assertEquals("a tenth of the hp each round", hp - hp / 10, player.hp);
        assertEquals(4, player.statusDelay);
        for (int i = 0; i < 40 && game.battleTurn; i++)
            Phone.tick(0);
        // Forcing the counter to 1 makes the next round the last. The counter then goes back to 5.
        player.statusDelay = 1;
        Phone.tick(Phone.FIRE);
        for (int i = 0; i < 40 && player.status != 0; i++)
            Phone.tick(0);
        assertEquals("the last round ends it", 0, player.status);
        assertEquals(5, player.statusDelay);
    }

    @Test
    public void aStepCanSpringATrapThatTakesAtLeastOnePoint() {
        GameScreen game = Phone.play(false);
        Phone.clear(game);
        // A fixed board random makes the next step spring a trap, so the single step below is
        // enough.
        game.board.random = Phone.fixed(0);
        Phone.tick(0);
        Phone.tick(Phone.KEYS[Phone.direction(game, true) / 2]);
        Phone.ticks(5);
        assertEquals(400, game.player.action);
        Phone.tick(0);
        assertEquals(1, game.player.messageType);
        assertEquals(23, game.player.hp);
        Phone.ticks(8);
        assertEquals(-1, game.player.messageType);
        assertEquals(100, game.player.action);
    }

    @Test
    public void aBombIsAimedWithTheArrowsAndThrownWithFire() {
        GameScreen game = Phone.play(false);
        Explorer player = game.player;
        Monster wolf = faced(game, 0);
        // Gives item 11 the value "2" in its slot 3 so that useItem can pick it.
        player.items[11][3] = "2";
        PlayTest.useItem(game, 11);
        assertEquals(500, player.action);
        Phone.tick(Phone.RIGHT_SOFT);
        assertEquals("the right soft key opens the items", 1000, game.state);
        // The item list opened here has 18 entries. Two more right-soft presses close it and
        // return to play state 200.
        assertEquals(18, game.listItems.size());
        Phone.tick(Phone.RIGHT_SOFT);
        Phone.tick(Phone.RIGHT_SOFT);
        assertEquals(200, game.state);

        int dir = player.direction;
        Phone.tick(Phone.KEYS[dir / 2]);
        // The focus snaps to the top-left corner of the monster's tile: each coordinate is divided
        // by 16 and multiplied back.
        assertArrayEquals(new int[]{wolf.getCoord(0) / 16 * 16, wolf.getCoord(1) / 16 * 16}, game.focusPos);
        Phone.tick(Phone.FIRE);
        boolean shown = false;
        for (int i = 0; i < 30 && !wolf.dead; i++) {
            Phone.tick(0);
            // The effect may appear and clear again before the wolf is marked dead, so the loop
            // remembers whether it was ever set.
            shown |= wolf.effect != null;
        }
        assertTrue("the effect plays", shown);
        assertTrue("14 + 11 - 3 is more than its 14 hp", wolf.dead);
        assertEquals(0, player.action);
    }

    @Test
    public void floorNineOpensOnTheSpiderWhoseDeathShowsTheEnding() {
        int[] save = new int[30];
        save[18] = 8;
        save[19] = 9;
        save[22] = 80;
        save[26] = 80;
        // These values are written under "bj", the store @Before clears, and the GameScreen built
        // next with true starts from them.
        MenuScreen.saveInts("bj", save);
        GameScreen game = new GameScreen(canvas, true);
        canvas.setScene(game);
        // Fire is pressed until the scene reaches state 500, sub-state 6. The two extra presses
        // then advance to the spider's introduction.
        while (game.state != 500 || game.subState != 6)
            Phone.tick(Phone.FIRE);
        Phone.tick(Phone.FIRE);
        Phone.tick(Phone.FIRE);
        assertArrayEquals("the camera shows the spider", new int[]{216, 128}, game.board.map.focusPos);
        assertEquals(game.texts[16], PlayTest.shown(game));
        for (int i = 0; i < 5; i++)
            Phone.tick(Phone.FIRE);
        assertEquals(200, game.state);

        Monster spider = null;
        for (int i = 0; i < game.board.actors.size(); i++) {
            Actor actor = (Actor) game.board.actors.elementAt(i);
            if (actor.type == 1)
                spider = (Monster) actor;
        }
        assertNotNull(spider);
        assertEquals("\u8718\u86db\u7cbe", spider.label);
        assertArrayEquals(new int[]{216, 136}, spider.getPosition());
        // Clearing the board and adding only the spider back leaves it as the sole actor. The
        // player on 12,8 then faces it on 13,8 by pressing right.
        Phone.clear(game);
        game.board.actors.addElement(spider);
        Phone.moveTo(game, 12, 8);
        spider.setCell(13, 8, (byte) 1);
        Phone.tick(0);
        Phone.tick(Phone.RIGHT);
        Phone.ticks(5);
        // One hit point left makes the next blow fatal, which moves the game to state 300 and the
        // ending text.
        spider.hp = 1;
        Phone.tick(Phone.FIRE);
        for (int i = 0; i < 30 && game.state == 200; i++)
            Phone.tick(0);
        assertEquals(300, game.state);
        Phone.tick(0);
        assertEquals(game.texts[22], PlayTest.shown(game));
        for (int i = 0; i < 60 && canvas.scene == game; i++)
            Phone.tick(0);
        assertSame(MenuScreen.class, canvas.scene.getClass());
    }

    @Test
    public void aHitOnAStrongDefenceStillTakesOnePoint() {
        GameScreen game = Phone.play(false);
        Monster wolf = faced(game, 0);
        // A defence of 40 outweighs the wolf attacker's hit, yet the hp still drops by exactly
        // one.
        wolf.defense = 40;
        int hp = wolf.hp;
        fight(game);
        assertEquals(hp - 1, wolf.hp);
    }

    @Test
    public void pathsGoAroundWallsAndFailWhereNoneLeads() {
        GameScreen game = Phone.play(false);
        Phone.clear(game);
        GameBoard board = game.board;
        int[] from = null;
        // The search looks for a passable tile whose right neighbour is blocked and whose next
        // tile is passable again. The x bound keeps x + 2 inside the grid.
        for (int x = 1; x < 45 && from == null; x++) {
            for (int y = 1; y < 47 && from == null; y++) {
                if (board.canMoveTo(x * 16, y * 16, 0) != 0 && board.canMoveTo(x * 16 + 16, y * 16, 0) == 0 && board.canMoveTo(x * 16 + 32, y * 16, 0) != 0)
                    from = new int[]{x, y};
            }
        }
        Explorer player = game.player;
        assertTrue(player.findPath(from[0], from[1], from[0] + 2, from[1]));
        assertTrue("around the wall", player.pathPoints.size() > 3);
        // The path runs from goal back to start: the first point is the target two tiles right and
        // the last is the origin.
        assertArrayEquals(new int[]{from[0] + 2, from[1]}, (int[]) player.pathPoints.firstElement());
        assertArrayEquals(from, (int[]) player.pathPoints.lastElement());
        for (int i = 1; i < player.pathPoints.size(); i++) {
            int[] a = (int[]) player.pathPoints.elementAt(i - 1), b = (int[]) player.pathPoints.elementAt(i);
            // Consecutive points differ by one tile on one axis only, and every point is a
            // passable cell.
            assertEquals(1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]));
            assertTrue(board.canMoveTo(b[0] * 16, b[1] * 16, 0) != 0);
        }
        assertFalse("the walled-in corner", player.findPath(from[0], from[1], 47, 47));
    }
}
