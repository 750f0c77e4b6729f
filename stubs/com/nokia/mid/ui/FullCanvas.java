package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset's Nokia UI API: a Canvas that takes the whole
 * screen, so the soft keys reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Nokia's FullCanvas throws on addCommand; this stub allows it.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
