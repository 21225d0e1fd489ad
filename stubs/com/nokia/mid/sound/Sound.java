// Stand-in for the Nokia UI API (not served by any registry): keeps the tune's data; nothing is played.
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;

    /**
     * The type is ignored here; in the Nokia API it names the data's format.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    // nothing plays, so there is nothing to stop
    public void stop() {
    }
}
