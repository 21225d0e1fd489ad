// Stand-in for the Nokia UI API (not served by any registry): the members the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {
    void setARGBColor(int argbColor);
}
