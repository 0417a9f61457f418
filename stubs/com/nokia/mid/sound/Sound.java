// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound): hands the sound's bytes on
// to a javax.microedition.media player.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        try {
            // The type argument is ignored here; data always plays as MIDI.
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // the phone plays nothing for data it cannot play
        }
    }
}
