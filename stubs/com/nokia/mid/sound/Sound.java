package com.nokia.mid.sound;

/**
 * Stand-in for the handset's Nokia UI API: a sound keeps its playing or
 * stopped state and plays nothing.
 */
public class Sound {

    public static final int SOUND_PLAYING = 0;

    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    /**
     * Plays until stop(), ignoring loop, unlike Nokia's.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
