package com.bravalia.robomaze;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Process-wide singleton holding a SoundPool of preloaded effects keyed by small integer indices.
 */
public class SoundManager {
    private static SoundManager _instance;
    private static SoundPool mSoundPool;
    private static AudioManager  mAudioManager;
    private static Context mContext;
    private static HashMap<Integer, Integer> mSoundPoolMap;
    private static HashMap<Integer, Integer> mLoopStreamMap = new HashMap<Integer, Integer>();
    private boolean isSoundEnabled = true;


    private SoundManager(){ }

    /**
     * Requests the instance of the Sound Manager and creates it
     * if it does not exist.
     *
     * @return Returns the single instance of this class
     */

    public static synchronized SoundManager getInstance(Context theContext)   {
        // The first caller's context is the one kept. Later contexts are ignored.
        if (_instance == null) {
            _instance = new SoundManager();
            _instance.initSounds(theContext);
            _instance.loadSounds();
        }

        return _instance;
    }

    /**
     * Initialises the storage for the sounds
     *
     * @param theContext The context used to load sounds
     */
    private void initSounds(Context theContext) {
        mContext = theContext;
        // At most 6 sounds can play at once on the music stream.
        mSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new HashMap<Integer, Integer>();
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Add a new Sound to the SoundPool
     *
     * @param Index - The Sound Index for Retrieval
     * @param SoundID - The Android ID for the Sound asset.
     */
    public void addSound(int Index,int SoundID) {
        // Replaces any sound already at that index.
        mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
    }

    /**
     * Loads the various sound assets
     */
    private void loadSounds() {
        // Indices 1 to 9 are fixed here. Callers pass these numbers to playSound, playLoop and
        // stopSound.
        mSoundPoolMap.put(1, mSoundPool.load(mContext, R.raw.stellardrone_eternity, 1));
        mSoundPoolMap.put(2, mSoundPool.load(mContext, R.raw.wrong, 1));
        mSoundPoolMap.put(3, mSoundPool.load(mContext, R.raw.power_up, 1));
        mSoundPoolMap.put(4, mSoundPool.load(mContext, R.raw.battery_red, 1));
        mSoundPoolMap.put(5, mSoundPool.load(mContext, R.raw.click, 1));
        mSoundPoolMap.put(6, mSoundPool.load(mContext, R.raw.game_over, 1));
        mSoundPoolMap.put(7, mSoundPool.load(mContext, R.raw.game_complete, 1));
        mSoundPoolMap.put(8, mSoundPool.load(mContext, R.raw.hohoho, 1));
        mSoundPoolMap.put(9, mSoundPool.load(mContext, R.raw.jingle_bells, 1));
    }

    /**
     * Plays a sound from the sound pool
     *
     * @param index - The Index of the Sound to be played
     * @param speed - The playback rate
     */
    public void playSound(int index, float speed) {
        if(isSoundEnabled) {
            float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Scales the current volume to 0..1. For example, a volume of 5 with a maximum of 15
            // gives about 0.33.
            streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // An index that is not in the map yields null and throws when it is unboxed to int.
            mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, speed);
        }
    }

    public int playLoop(int index, float speed) {
        if(!isSoundEnabled) {
            return 0;
        } else {
            float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Loops forever (-1) at one third of the current volume. Returns a stream ID, or 0
            // when sound is disabled.
            int ret = mSoundPool.play(mSoundPoolMap.get(index), streamVolume/3.0f, streamVolume/3.0f, 1, -1, speed);
            mLoopStreamMap.put(index, ret);
            return ret;
        }
    }

    /**
     * Stop a Sound
     *
     * @param index - Index of the sound to be stopped
     */
    public void stopSound(int index){
        // Stops the stream that playLoop started for this index.
        mSoundPool.stop(mLoopStreamMap.get(index));
    }

    /**
     * Only affects new playback. Sounds that are already playing keep going.
     */
    public void enableSounds(boolean isSound) {
        this.isSoundEnabled = isSound;
    }
}
