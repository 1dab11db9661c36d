/*
 * Plays short sounds through a SoundPool of up to five streams on the music stream, keyed by
 * caller-chosen indexes. load maps an index to a pool sound ID, and play looks that index up.
 */
package com.velmevel.waves;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer {
	
	private SoundPool _soundPool;
	/**
	 * Maps caller indexes to SoundPool sound IDs; loading an index again replaces its entry.
	 */
	private HashMap<Integer, Integer> _soundPoolMap;
	
	private Context _context = null;
	private AudioManager _audioManager = null;
	
	public SoundPlayer(Context context) {
		
		_context = context;
		_soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		_soundPoolMap = new HashMap<Integer, Integer>();
		_audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Returns false for an index that was never loaded, or when SoundPool.play returns 0.
	 */
	public boolean play(final int id, boolean useVolume) {
		
		Integer soundId = _soundPoolMap.get(id);
        
		if (soundId == null) return false;
        
        float volume;

        if (useVolume) {
        	
        	float actualVolume = (float) _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        	float maxVolume = (float) _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        	
        	// Example: stream volume 7 of 15 plays at about 0.47 on both channels.
        	volume = actualVolume / maxVolume;
        } else {
        	volume = 1;
        }
        
        return  (_soundPool.play(
        		soundId,// soundID
        		volume,// leftVolume
        		volume,// rightVolume
        		1,// priority
        		0,// loop
        		1.0f)// rate
    			) != 0;
	}
	
	public void load(final int soundIndex, final int soundID) {
		
		// SoundPool loads asynchronously, so playing right after load may fail.
		int id = _soundPool.load(_context, soundID, 1);
		_soundPoolMap.put(soundIndex, id);
	}
}
