/*
 * Tests the high score table. Shown from the menu, it has ten rows that start at zero with NEW
 * names, and any key returns to the menu. Fed through addScore, each new score opens a name form
 * and moves the lower rows down. A new HighScoreCanvas reads back the same scores and names.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class HighScoresTest extends Handset {

    @Test
    public void theTableShowsAndAnyKeyReturns() {
        List menu = openMenu();
        pick("High scores");
        HighScoreCanvas table = current(HighScoreCanvas.class);
        assertEquals(10, table.names.length);
        assertEquals("NEW", table.names[9]);
        assertEquals(0, table.scores[0]);
        press(Canvas.KEY_NUM1);
        assertSame(menu, shown("Menu"));
    }

    @Test
    public void newScoresMoveTheLowerOnesDownAndAreSaved() {
        List menu = openMenu();
        HighScoreCanvas table = midlet.highScores;
        // Scores of 30, 20 and 40 end in the order 40, 30, 20. The empty name given for 30 is
        // stored as a single space, and the fourth row keeps NEW.
        enter(table, 30, "");
        enter(table, 20, "AB");
        enter(table, 40, "CD");
        assertArrayEquals(new int[] {40, 30, 20, 0, 0, 0, 0, 0, 0, 0}, table.scores);
        assertEquals(" ", table.names[1]);
        assertEquals("AB", table.names[2]);
        assertEquals("NEW", table.names[3]);

        // A score of 0 does not beat any row, so no form opens and the table stays on screen.
        table.addScore(0, menu);
        assertSame("a score below the table changes nothing", table, Display.getDisplay(midlet).getCurrent());
        assertEquals(0, table.scores[9]);

        HighScoreCanvas next = new HighScoreCanvas(midlet);
        assertArrayEquals(table.scores, next.scores);
        assertArrayEquals(table.names, next.names);
    }

    /**
     * Each entry passes the current screen to addScore, fills the form's first field and confirms
     * with OK; the table must then be shown.
     */
    private void enter(HighScoreCanvas table, int score, String name) {
        table.addScore(score, Display.getDisplay(midlet).getCurrent());
        Form form = (Form) shown("New high score!");
        ((TextField) form.get(0)).setString(name);
        command("OK");
        assertSame(table, current(HighScoreCanvas.class));
    }
}
