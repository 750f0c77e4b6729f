/*
 * Plays level 1 move by move. After four steps right the score is 20, and after the rest it is 4 *
 * 20 + 50 in state 5. State 6 follows with unlockedLevel at 1. A new MainCanvas reads that level
 * back after the static field is cleared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest extends Handset {

    /** Level 1 from its start to its exit: four coins, a boulder dropped on the way. */
    static final String LEVEL_1 = "666688444888466666622886";

    @Test
    public void levelOnePlayedThroughItsExitLeadsToLevelTwo() throws Exception {
        CavemanCanvas game = newGame();
        play(game, LEVEL_1.substring(0, 4));
        assertEquals(20, score(game));
        play(game, LEVEL_1.substring(4));
        waitUntil(() -> game.gameState == 5, 2000);
        assertEquals(4 * 20 + 50, score(game));
        waitUntil(() -> game.gameState == 6, 15000);
        assertEquals(1, CavemanCanvas.unlockedLevel);
        CavemanCanvas.unlockedLevel = 0;
        new MainCanvas(midlet, false).timer.cancel();
        assertEquals("the next start reads the saved level", 1, CavemanCanvas.unlockedLevel);
    }
}
