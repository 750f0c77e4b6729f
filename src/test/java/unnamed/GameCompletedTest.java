/*
 * Finishes level ten twice with short level data and checks that state 7 is reached each time.
 * After the first finish, a key pressed 2200 ms later opens the name form and records the score at
 * the top of the table. After the second finish, a key pressed at once does not count, so the
 * state is still 7 later.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameCompletedTest extends Handset {

    @Test
    public void theTenthExitShowsTheEndThenAKeyAsksForAName() {
        CavemanCanvas game = newGame();
        game.levelData[9] = "\003\001\007\004\003";
        CavemanCanvas.unlockedLevel = 9;
        finishLevelTen(game);
        sleep(2200);
        access.keyPressed(Canvas.KEY_NUM5);
        shown("New high score!");
        access.keyReleased(Canvas.KEY_NUM5);
        assertEquals(-1, game.gameState);
        assertEquals(20 + 50, midlet.highScores.scores[0]);

        command("OK");
        press(Canvas.KEY_NUM5);
        current(CavemanCanvas.class);
        finishLevelTen(game);
        access.keyPressed(Canvas.KEY_NUM5);
        sleep(200);
        access.keyReleased(Canvas.KEY_NUM5);
        sleep(2200);
        assertEquals("finished again, the end shows again before a key counts", 7, game.gameState);
    }

    /**
     * Opens the in-game menu with the left soft key, starts level ten through Choose level, waits
     * for state 1 and steps right twice; the callers rely on state 7 following.
     */
    private void finishLevelTen(CavemanCanvas game) {
        press(-6);
        pick("Choose level");
        pick("Level 10");
        waitUntil(() -> game.gameState == 1, 15000);
        play(game, "66");
        waitUntil(() -> game.gameState == 7, 2000);
    }
}
