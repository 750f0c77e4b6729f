package unnamed;

import static org.junit.Assert.fail;

import com.lanlenia.games.caveman.full.CavemanMidlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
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
        // The system class loader gives the test and the midlet one copy of each class, so tests
        // can read and set the game's static fields.
        Headless.main(new String[] {"--usesystemclassloader", CavemanMidlet.class.getName()});
        midlet = (CavemanMidlet) MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Timers are cancelled so they do not run on into the next test's midlet.
     */
    @After
    public void stopTimers() {
        if (midlet.timer != null) {
            midlet.timer.cancel();
        }
        // The title's timer is reached only while this midlet is current and still shows a
        // MainCanvas.
        if (MIDletBridge.getCurrentMIDlet() == midlet
                && Display.getDisplay(midlet).getCurrent() instanceof MainCanvas) {
            ((MainCanvas) Display.getDisplay(midlet).getCurrent()).timer.cancel();
        }
    }

    /** Waits until the handset shows a screen of the given type. */
    protected <T> T current(Class<T> type) {
        waitUntil(() -> type.isInstance(Display.getDisplay(midlet).getCurrent()), 5000);
        return type.cast(Display.getDisplay(midlet).getCurrent());
    }

    /**
     * Polls every 10 ms. On timeout it fails and names the screen shown, not the condition.
     */
    protected void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; the screen is " + Display.getDisplay(midlet).getCurrent());
            }
            sleep(10);
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * A tap with no pause between press and release. It is too short for a held key; step handles
     * that.
     */
    protected void press(int key) {
        access.keyPressed(key);
        access.keyReleased(key);
    }

    /** Waits until the screen with that title is shown. */
    protected Displayable shown(String title) {
        waitUntil(() -> title.equals(Display.getDisplay(midlet).getCurrent().getTitle()), 5000);
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Picks an item of the list on the screen by its label, once a list holding it is shown. */
    protected void pick(String label) {
        waitUntil(() -> index(label) >= 0, 5000);
        List list = (List) Display.getDisplay(midlet).getCurrent();
        // Selecting and then sending SELECT_COMMAND acts as the select key does, since the
        // listener reads the selected index.
        list.setSelectedIndex(index(label), true);
        access.commandAction(List.SELECT_COMMAND, list);
    }

    /**
     * Gives the first item with that label, or -1 when the screen is not a List or holds no such
     * item.
     */
    private int index(String label) {
        Displayable shown = Display.getDisplay(midlet).getCurrent();
        if (shown instanceof List) {
            for (int i = 0; i < ((List) shown).size(); i++) {
                if (((List) shown).getString(i).equals(label)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Taps a key on the game screen and waits until Fred stands on the next tile. */
    protected void step(CavemanCanvas game, int key) {
        // The key stays down until Fred's tile changes, so a slow frame can't drop the move.
        int x = game.playerPos[0], y = game.playerPos[1];
        access.keyPressed(key);
        waitUntil(() -> game.playerPos[0] != x || game.playerPos[1] != y, 2000);
        access.keyReleased(key);
        // Waits until the move ends, or the level stops being played, so the next step starts from
        // rest.
        waitUntil(() -> game.moveDirection == -1 || game.gameState != 1, 2000);
    }

    /** Plays moves written as 2, 4, 6 and 8. */
    protected void play(CavemanCanvas game, String moves) {
        for (int i = 0; i < moves.length(); i++) {
            // A digit char is its own key code: '6' is 54, Canvas.KEY_NUM6.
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
            // score is private, so it is read by reflection.
            Field score = CavemanCanvas.class.getDeclaredField("score");
            score.setAccessible(true);
            return score.getInt(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Plays a level of the test's own from the in-game menu's New game. */
    protected void playLevel(CavemanCanvas game, String data) {
        // Level 1's data is replaced first, so the New game below loads this level.
        game.levelData[0] = data;
        press(-6);
        pick("New game");
        waitUntil(() -> game.gameState == 1, 15000);
    }

    /** Gives the screen's command with that label to its listener, as a soft key does. */
    protected void command(String label) {
        Displayable shown = Display.getDisplay(midlet).getCurrent();
        try {
            // Displayable has no public way to list its commands, so this reaches MicroEmulator's
            // own getCommands.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector) commands.invoke(shown)) {
                if (((Command) c).getLabel().equals(label)) {
                    access.commandAction((Command) c, shown);
                    return;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        fail("no " + label + " on " + shown);
    }

    /** Waits for the title splash and opens the main menu with a key. */
    protected List openMenu() {
        MainCanvas title = current(MainCanvas.class);
        // Keys during the logos are ignored, so the key waits for the splash.
        waitUntil(() -> title.state == MainCanvas.STATE_SPLASH, 5000);
        press(Canvas.KEY_NUM5);
        return (List) shown("Menu");
    }
}
