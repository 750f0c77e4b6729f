/*
 * Checks start-up. The title canvas begins in STATE_PUBLISHER_LOGO and ignores a key. It then
 * reaches STATE_DEVELOPER_LOGO and STATE_SPLASH, waiting up to two seconds for each. A key then
 * shows the seven-entry menu from New game to Exit. Pausing and restarting the midlet leaves that
 * same menu on screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends Handset {

    @Test
    public void logosGiveWayToTheSplashAndAKeyOpensTheMenu() throws Exception {
        MainCanvas title = current(MainCanvas.class);
        assertEquals(MainCanvas.STATE_PUBLISHER_LOGO, title.state);
        press(Canvas.KEY_NUM5);
        assertSame("a key during the logos is ignored", title, Display.getDisplay(midlet).getCurrent());
        waitUntil(() -> title.state == MainCanvas.STATE_DEVELOPER_LOGO, 2000);
        waitUntil(() -> title.state == MainCanvas.STATE_SPLASH, 2000);
        press(Canvas.KEY_NUM5);
        List menu = current(List.class);
        assertEquals(7, menu.size());
        assertEquals("New game", menu.getString(0));
        assertEquals("Exit", menu.getString(6));

        // Calling pauseApp and then startApp through MIDletBridge acts like the handset suspending
        // and resuming the midlet.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame("resumed, the handset shows what it showed", menu, Display.getDisplay(midlet).getCurrent());
    }
}
