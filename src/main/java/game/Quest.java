/*
 * Handles an actor that reacts each frame to its distance from target, whose items table it
 * updates. For type 11, coming within tileSize + 1 on one axis while 0 or 1 off on the other sets
 * reachedGoal and switches the view to state 7000, and once the view is back in state 200 the
 * actor is marked dead. Any other type is collected when it is closer than tileSize on both axes.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Quest extends Actor {

    boolean reachedGoal = false;

    public final void act(int key, int held) {
        int distances[] = distanceTo(getPosition());
        if (sprite != null)
            sprite.advance();
        if (type == 11) {
            if (game.view.state == 200 && reachedGoal) {
                dead = true;
                return;
            }
            if (distances[0] <= tileSize + 1 && (distances[1] == 0 || distances[1] == 1) ||
                    distances[1] <= tileSize + 1 && (distances[0] == 0 || distances[0] == 1)) {
                reachedGoal = true;
                game.view.state = 7000;
            }
        } else {
            if (distances[0] < tileSize && distances[1] < tileSize) {
                // type 5 maps to items row 0, so types 5-22 cover all 18 rows. Setting dead
                // keeps the count from rising twice.
                target.items[type - 5][3] = (Integer.parseInt(target.items[type - 5][3]) + 1) + "";
                dead = true;
            }
        }
    }

    public final void draw(Graphics graphics) {
        int screenPos[] = game.map.toScreen(getPosition());
        if (sprite != null)
            sprite.draw(graphics, screenPos[0], screenPos[1]);
    }
}
