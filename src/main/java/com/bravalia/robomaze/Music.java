/*
 * Declares playback control, looping and volume settings, and state queries for a music track.
 */
package com.bravalia.robomaze;

public interface Music {

    void play();

    void stop();

    void pause();

    void dispose();

    boolean isLooping();

    boolean isPlaying();

    boolean isStopped();

    void setLooping(boolean isLooping);

    void setVolume(float volume);
}
