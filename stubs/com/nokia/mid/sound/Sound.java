package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's Sound, the phone's sound chip, which no registry serves: it keeps whether
 * the tune plays, is stopped or released, and makes no sound.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    /**
     * loop 0 repeats until stopped; n plays n times.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public void release() {
        state = SOUND_UNINITIALIZED;
    }
}
