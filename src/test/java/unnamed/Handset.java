package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanlenia.games.caveman.full.CavemanMidlet;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts CavemanMidlet on MicroEmulator's headless handset and drives it as a player would. */
public abstract class Handset {

    protected CavemanMidlet midlet;

    protected DisplayAccess access;

    @Before
    public void startMidlet() {
        Headless.main(new String[] {"--usesystemclassloader", CavemanMidlet.class.getName()});
        midlet = (CavemanMidlet) MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    @After
    public void stopTimers() {
        if (midlet.timer != null) {
            midlet.timer.cancel();
        }
        Displayable shown = Display.getDisplay(midlet).getCurrent();
        if (shown instanceof MainCanvas) {
            ((MainCanvas) shown).timer.cancel();
        }
    }

    /** Waits until the handset shows a screen of the given type. */
    protected <T> T current(Class<T> type) {
        waitUntil(() -> type.isInstance(Display.getDisplay(midlet).getCurrent()), 5000);
        return type.cast(Display.getDisplay(midlet).getCurrent());
    }

    protected void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; the screen is " + Display.getDisplay(midlet).getCurrent());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void press(int key) {
        access.keyPressed(key);
        access.keyReleased(key);
    }

    /** Picks an item of the list on the screen by its label. */
    protected void pick(String label) {
        List list = current(List.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                access.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        assertTrue("no " + label + " in " + list.getTitle(), false);
    }

    /** Taps a key on the game screen and waits until Fred stands on the next tile. */
    protected void step(CavemanCanvas game, int key) {
        int x = game.playerPos[0], y = game.playerPos[1];
        access.keyPressed(key);
        waitUntil(() -> game.playerPos[0] != x || game.playerPos[1] != y, 2000);
        access.keyReleased(key);
        waitUntil(() -> game.moveDirection == -1, 2000);
    }

    /** Plays moves written as 2, 4, 6 and 8. */
    protected void play(CavemanCanvas game, String moves) {
        for (int i = 0; i < moves.length(); i++) {
            step(game, moves.charAt(i));
        }
    }

    /** Starts a new game from the title and waits until level 1 can be played. */
    protected CavemanCanvas newGame() {
        openMenu();
        pick("New game");
        CavemanCanvas game = current(CavemanCanvas.class);
        waitUntil(() -> game.gameState == 1, 15000);
        return game;
    }

    protected static int score(CavemanCanvas game) {
        try {
            java.lang.reflect.Field score = CavemanCanvas.class.getDeclaredField("score");
            score.setAccessible(true);
            return score.getInt(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the title splash and opens the main menu with a key. */
    protected List openMenu() {
        MainCanvas title = current(MainCanvas.class);
        waitUntil(() -> title.state == MainCanvas.STATE_SPLASH, 5000);
        press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        return current(List.class);
    }
}
