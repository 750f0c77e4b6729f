/*
 * Checks losing lives on small levels loaded through playLevel. On MONSTER, Fred steps right and
 * dies three times. The lives fall from 2 to -1, and between deaths the level replays through
 * states 3, 4 and 1. The last death ends at the name form, with Restart level gone from the menu.
 * On MONSTER_BESIDE, setting the lives to 0 reaches state -1 and no name is asked for.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class LivesTest extends Handset {

    /** F$M / E##: a monster that comes for Fred once he stands on the coin. */
    static final String MONSTER = "\003\002\007\004\010\003\002\002";

    /** FM / #E: Fred beside a monster. */
    static final String MONSTER_BESIDE = "\002\002\007\010\002\003";

    @Test
    public void threeDeathsEndInGameOverAndTheHighScoreEntry() {
        CavemanCanvas game = newGame();
        playLevel(game, MONSTER);
        for (int life = 2; life >= 0; life--) {
            assertEquals(life, game.lives);
            step(game, Canvas.KEY_NUM6);
            waitUntil(() -> game.deathState == 1, 2000);
            // Each death is seen as deathState 1, then playerFrame at 13 or more, then state 3.
            waitUntil(() -> game.playerFrame >= 13, 1000);
            waitUntil(() -> game.gameState == 3, 3000);
            if (life > 0) {
                waitUntil(() -> game.gameState == 4, 3000);
                assertEquals(0, game.deathState);
                waitUntil(() -> game.gameState == 1, 3000);
            }
        }
        assertEquals(-1, game.lives);
        shown("New high score!");
        assertFalse(MainCanvas.menuList.getString(0).equals("Restart level"));
    }

    @Test
    public void gameOverWithoutAHighScoreTakesNoName() {
        CavemanCanvas game = newGame();
        playLevel(game, MONSTER_BESIDE);
        game.lives = 0;
        waitUntil(() -> game.gameState == -1, 5000);
        // The 1600 ms pause gives a screen change time to happen before the game screen is checked
        // to still be shown.
        sleep(1600);
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        assertEquals("New game", MainCanvas.menuList.getString(0));
    }
}
