// Stand-in for the Nokia UI API (not served by any registry): wraps a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            // MIDP has no alpha: the colour's RGB part is set
            public void setARGBColor(int argbColor) {
                // Colours draw opaque here; Nokia devices blend by the alpha byte.
                graphics.setColor(argbColor & 0xFFFFFF);
            }
        };
    }
}
