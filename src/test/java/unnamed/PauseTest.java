/*
 * Tests pausing. The star key switches between states 1 and 2, and a held number key does not move
 * Fred while the game is paused. The right soft key opens the menu with the game in state 2, and
 * Back resumes it in state 1. A menu opened during the intro holds the game in state 2 until Back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest extends Handset {

    @Test
    public void starPausesAndResumesAndASoftKeyPausesIntoTheMenu() {
        CavemanCanvas game = newGame();
        press(Canvas.KEY_STAR);
        waitUntil(() -> game.gameState == 2, 2000);
        int x = game.playerPos[0];
        access.keyPressed(Canvas.KEY_NUM6);
        sleep(300);
        access.keyReleased(Canvas.KEY_NUM6);
        assertEquals("Fred stays put while paused", x, game.playerPos[0]);
        press(Canvas.KEY_STAR);
        waitUntil(() -> game.gameState == 1, 2000);
        press(-7);
        assertSame(MainCanvas.menuList, shown("Menu"));
        assertEquals(2, game.gameState);
        command("Back");
        assertSame(game, current(CavemanCanvas.class));
        assertEquals(1, game.gameState);
    }

    @Test
    public void aMenuOpenedDuringTheIntroKeepsTheGameFromStartingBehindIt() {
        openMenu();
        pick("New game");
        CavemanCanvas game = current(CavemanCanvas.class);
        press(-6);
        shown("Menu");
        waitUntil(() -> game.gameState == 2, 15000);
        command("Back");
        assertEquals(1, game.gameState);
    }
}
