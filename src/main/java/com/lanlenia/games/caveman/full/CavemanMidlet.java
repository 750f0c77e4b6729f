/*
 * Acts as the MIDlet entry point and the shared hub for moving between the menu screens and the
 * game. The constructor stores itself in a static field so that the static exit and returnToMenu
 * helpers can reach it. It also builds the high score screen and loads sounds, and startApp then
 * shows the intro menu canvas on first launch. startGame creates or reuses the game canvas and
 * drives it with a fresh 50 ms timer. returnToMenu and exit cancel that timer before leaving the
 * game.
 */
package com.lanlenia.games.caveman.full;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.CavemanCanvas;
import unnamed.HighScoreCanvas;
import unnamed.MainCanvas;
import unnamed.TickTask;

/** 
* The main class.
*/
public class CavemanMidlet extends MIDlet {
    
    /**
     * Set by the constructor; exit and returnToMenu dereference it, so they must not run before
     * construction or after exit has cleared it.
     */
    private static CavemanMidlet instance = null;
    
    
    /** The timer which controls the entire game. */
    public Timer timer = null;
    
    /** The game canvas. */
    public CavemanCanvas game = null;
    
    /** The timer task for the game loop. */
    public TickTask gameLoop;
    
    /** High scores record for the game. */
    public HighScoreCanvas highScores;
    
    
    public CavemanMidlet () {
        super();
        
        instance = this;
        
        highScores = new HighScoreCanvas(this);
        
        CavemanCanvas.loadSounds();
    }
    
    public void startApp () {
        Display display = Display.getDisplay(this);
        // startApp also runs again when the MIDlet resumes after a pause; the null check keeps
        // whatever screen is showing instead of replaying the intro.
        if (display.getCurrent() == null) {
            display.setCurrent(new MainCanvas(this, true));        
        }
    }
    
    public void destroyApp (boolean unconditional) {
        
    }
    
    public void pauseApp() {
        
    }
    
    public static void exit () {
        if (instance.timer != null) {
            instance.timer.cancel();
            instance.timer = null;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    public static void returnToMenu () {
        if (instance.timer != null) {
            instance.timer.cancel();
            instance.timer = null;
        }
        // Dropping the canvas and its task makes the next startGame build a new CavemanCanvas
        // instead of reusing this one.
        instance.game = null;
        instance.gameLoop = null;
        System.gc();
        Display display = Display.getDisplay(instance);
        display.setCurrent(new MainCanvas(instance, false));
    }
    
    public void startGame () {
        try {
            // A canvas that is still held is restarted at CavemanCanvas.startLevel instead of
            // being rebuilt.
            if (this.game == null) {
                game = new CavemanCanvas(this);
            } else {
                game.beginLevel(CavemanCanvas.startLevel);
            }
            
            this.gameLoop = new TickTask(game);
            
            // A cancelled Timer cannot be rescheduled, so each game gets a new one; the first tick
            // comes after 50 ms and then every 50 ms.
            this.timer = new Timer();
            this.timer.schedule(gameLoop, 50, 50);
            
            Display.getDisplay(this).setCurrent(game);
        } catch (Exception e) {
            e.printStackTrace();
            Alert alert = new Alert(
                "An exception has occured",
                e.toString(),
                null,
                AlertType.ERROR
            );
            alert.setTimeout(Alert.FOREVER);
            // The alert never times out; once it is dismissed, the menu canvas appears without the
            // intro.
            Display.getDisplay(this).setCurrent(alert, new MainCanvas(this, false));
        }
    }
}
