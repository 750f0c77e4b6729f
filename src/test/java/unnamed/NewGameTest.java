/*
 * Follows New game from the menu. The title canvas wipes in STATE_MENU, then the game screen opens
 * in state 5 with sounds[6] stopped and Fred above targetY. The game moves to state 6 once he
 * reaches targetY, then to state 4 with Restart level first in the menu. At state 1 the game has
 * two lives and unlockedLevel is still 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;


import org.junit.Test;

public class NewGameTest extends Handset {

    @Test
    public void wipeThenLevelOneIntroThenReadyThenPlay() {
        openMenu();
        pick("New game");
        MainCanvas wipe = current(MainCanvas.class);
        assertEquals(MainCanvas.STATE_MENU, wipe.state);
        waitUntil(() -> wipe.wipeX > 0, 2000);
        CavemanCanvas game = current(CavemanCanvas.class);
        assertEquals(Sound.SOUND_STOPPED, CavemanCanvas.sounds[6].getState());
        assertEquals(5, game.gameState);
        assertTrue("Fred starts above the level", game.playerPos[1] < game.targetY);
        waitUntil(() -> game.gameState == 6, 15000);
        assertEquals(game.targetY, game.playerPos[1]);
        waitUntil(() -> game.gameState == 4, 3000);
        assertEquals("Restart level", MainCanvas.menuList.getString(0));
        waitUntil(() -> game.gameState == 1, 3000);
        assertEquals(2, game.lives);
        assertEquals(0, CavemanCanvas.unlockedLevel);
    }
}
