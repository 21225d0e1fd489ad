// Stand-in for the Nokia UI API (not served by any registry): keeps the tune's data; nothing is played.
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int type;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void stop() {
        playing = false;
    }
}
