package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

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
        RecordStore levels = RecordStore.openRecordStore("levels", false);
        assertEquals(1, levels.getRecord(1)[0]);
        levels.closeRecordStore();
    }
}
