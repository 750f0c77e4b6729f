/*
 * Opens Help and then About from the main menu, and checks that each one's Back command shows the
 * very same menu List object again.
 */
package unnamed;

import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class HelpAboutTest extends Handset {

    @Test
    public void helpAndAboutGoBackToTheMenu() {
        List menu = openMenu();
        for (String item : new String[] {"Help", "About"}) {
            pick(item);
            shown(item);
            command("Back");
            assertSame(menu, shown("Menu"));
        }
    }
}
