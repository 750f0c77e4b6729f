/*
 * Picks Exit on the main menu, then waits until MIDletBridge no longer reports this midlet as the
 * current one.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Handset {

    @Test
    public void exitEndsTheMidlet() {
        openMenu();
        pick("Exit");
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 2000);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
