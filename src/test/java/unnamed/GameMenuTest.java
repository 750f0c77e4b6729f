/*
 * Goes through each entry of the menu opened with the left soft key from a running game. Restart
 * level costs a life only when Fred was already down. High scores, Settings, Help, About and
 * Choose level each lead back to the menu. New game resets the lives to 2. Exit returns to the
 * title splash and clears the midlet's game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameMenuTest extends Handset {

    @Test
    public void eachItemOfTheInGameMenu() {
        CavemanCanvas game = newGame();
        press(-6);
        pick("Restart level");
        current(CavemanCanvas.class);
        // After the first restart the test waits for deathState 1 and then state 3, so the second
        // restart is made while Fred is down and the lives drop to 1.
        waitUntil(() -> game.deathState == 1, 2000);
        waitUntil(() -> game.gameState == 3, 5000);
        press(-6);
        pick("Restart level");
        current(CavemanCanvas.class);
        waitUntil(() -> game.gameState == 4, 5000);
        assertEquals("Fred was down already: one life goes", 1, game.lives);

        press(-6);
        pick("High scores");
        current(HighScoreCanvas.class);
        press(Canvas.KEY_NUM5);
        shown("Menu");
        for (String item : new String[] {"Settings", "Help", "About"}) {
            pick(item);
            shown(item);
            command(item.equals("Settings") ? "OK" : "Back");
            shown("Menu");
        }
        pick("Choose level");
        shown("Choose Level");
        command("Back");
        shown("Menu");

        pick("New game");
        current(CavemanCanvas.class);
        assertEquals(5, game.gameState);
        assertEquals(2, game.lives);
        press(-6);
        pick("Restart level");
        // This restart is made during the state 5 intro; the lives still fall from 2 to 1 once
        // state 4 is reached.
        waitUntil(() -> game.gameState == 3, 15000);
        waitUntil(() -> game.gameState == 4, 3000);
        assertEquals("restarted during the intro, level 1 is played again", 1, game.lives);

        press(-6);
        pick("Exit");
        MainCanvas title = current(MainCanvas.class);
        assertEquals(MainCanvas.STATE_SPLASH, title.state);
        assertEquals(null, midlet.game);
    }
}
