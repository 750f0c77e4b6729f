/*
 * Checks the level list on the main menu. With unlockedLevel set to 2 it offers three levels, and
 * Back returns to the shared menu list. Picking a level starts the game at that level, or restarts
 * a running one, as startLevel and mapWidth show.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ChooseLevelTest extends Handset {

    @Test
    public void listsTheUnlockedLevelsAndStartsThePickedOne() {
        openMenu();
        CavemanCanvas.unlockedLevel = 2;

        pick("Choose level");
        List levels = (List) shown("Choose Level");
        assertEquals(3, levels.size());
        assertEquals("Level 3", levels.getString(2));
        command("Back");
        assertSame("backing out picks nothing", MainCanvas.menuList, shown("Menu"));

        pick("Choose level");
        pick("Level 3");
        CavemanCanvas game = current(CavemanCanvas.class);
        assertEquals(2, CavemanCanvas.startLevel);
        // The width is 12 + 2 for the third level here and 11 + 2 for the second level below.
        assertEquals(12 + 2, game.mapWidth);

        press(-6);
        pick("Choose level");
        pick("Level 2");
        assertSame(game, current(CavemanCanvas.class));
        waitUntil(() -> game.gameState == 5, 2000);
        assertEquals(11 + 2, game.mapWidth);
    }
}
