// Stand-in for the Nokia UI API (not served by any registry): a Canvas in full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added here; Nokia's FullCanvas throws IllegalStateException on addCommand.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
