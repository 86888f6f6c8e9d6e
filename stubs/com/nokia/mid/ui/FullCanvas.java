package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's FullCanvas, which the Nokia UI API is served by no registry: a MIDP 2
 * Canvas in full-screen mode, so the game draws over the whole 128x128 screen.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
