/*
 * Drives the MainCanvas intro sequence and the menu-to-game transition from a timer that fires
 * every 50 ms. Each run adds 50 to elapsed and acts on the canvas state. It moves from the
 * publisher logo to the developer logo at 1000 ms and to the splash at 2000 ms, then blinks the
 * prompt. In the menu state it widens the wipe until it hands over to the midlet's startGame.
 */
package unnamed;

import java.util.TimerTask;

public class FrameTask extends TimerTask {
    
    /** The canvas this task drives */
    public MainCanvas canvas;
    
    public int elapsed;
    public FrameTask(MainCanvas canvas) {
        this.canvas = canvas;
        elapsed = 0;
    }
    
    public void run() {
        // Counts ticks instead of reading the clock, so it relies on the 50 ms schedule set by
        // MainCanvas; for example, 20 runs reach 1000.
        elapsed += 50;
        switch (canvas.state) {
            case MainCanvas.STATE_PUBLISHER_LOGO:
                if (elapsed >= 1000) {
                    canvas.state = MainCanvas.STATE_DEVELOPER_LOGO;
                    canvas.render();
                }
                break;
            case MainCanvas.STATE_DEVELOPER_LOGO:
                if (elapsed >= 2000) {
                    canvas.state = MainCanvas.STATE_SPLASH;
                    canvas.menuReady = true;
                    canvas.render();
                    CavemanCanvas.playSound(6, 0);
                }
                break;
            case MainCanvas.STATE_SPLASH:
                canvas.blinkPrompt();
                break;
            case MainCanvas.STATE_MENU:
                // Each step adds one thirtieth of each dimension with integer division; on a 176
                // px wide canvas wipeX grows by 5 and reaches the 88 px half on the 18th step.
                // Cancelling the timer here stops this task before startGame switches to the game.
                if (canvas.wipeX >= canvas.canvasWidth / 2) {
                    CavemanCanvas.stopSound(6);
                    canvas.timer.cancel();
                    canvas.midlet.startGame();
                } else {
                    canvas.wipeX += canvas.canvasWidth / 30;
                    canvas.wipeY += canvas.canvasHeight / 30;
                    canvas.render();
                }
                break;
        }
    }
}
