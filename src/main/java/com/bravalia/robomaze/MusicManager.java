/*
 * Wraps a MediaPlayer for one raw track and keeps in isPrepared whether it must be prepared again.
 * stop clears the flag, and play prepares before starting, since a stopped MediaPlayer cannot
 * start without prepare. play and pause do nothing when the player is already in the wanted state.
 * dispose releases the player, after which it is no longer usable.
 */
package com.bravalia.robomaze;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one raw music resource with a MediaPlayer. A stopped track is prepared again on the next
 * play.
 */
public class MusicManager implements Music {
    private final MediaPlayer mediaPlayer;
    private boolean isPrepared;

    /**
     * MediaPlayer.create returns the player already prepared.
     */
    public MusicManager(Context context, int rawResourceId) {
        mediaPlayer = MediaPlayer.create(context, rawResourceId);
        isPrepared = true;
    }

    @Override
    public void play() {
        if (mediaPlayer.isPlaying()) {
            return;
        }
        try {
            if (!isPrepared) {
                // This prepare is synchronous. An IOException goes to the catch, leaving the track
                // unprepared and silent.
                mediaPlayer.prepare();
                isPrepared = true;
            }
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        mediaPlayer.stop();
        isPrepared = false;
    }

    @Override
    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void dispose() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
    }

    @Override
    public boolean isLooping() {
        return mediaPlayer.isLooping();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public boolean isStopped() {
        return !isPrepared;
    }

    @Override
    public void setLooping(boolean isLooping) {
        mediaPlayer.setLooping(isLooping);
    }

    @Override
    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }
}
