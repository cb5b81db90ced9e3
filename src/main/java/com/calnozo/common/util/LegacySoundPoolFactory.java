/*
 * Builds a SoundPool for lower platform levels by looking up its three-int constructor
 * reflectively, and is chosen by SoundPoolFactory below level 21.
 */
package com.calnozo.common.util;

import android.media.AudioManager;
import android.media.SoundPool;

import java.lang.reflect.Constructor;

final class LegacySoundPoolFactory extends SoundPoolFactory {
    
    @Override
    protected final SoundPool buildSoundPool() {
        try {
            Constructor<SoundPool> constructor = SoundPool.class.getConstructor(
                    Integer.TYPE, Integer.TYPE, Integer.TYPE);
                                        //maxStreams=1,   streamType = 1 (STREAM_SYSTEM), srcQuality = 0
            return constructor.newInstance(Integer.valueOf(1), Integer.valueOf(AudioManager.STREAM_SYSTEM), Integer.valueOf(0)); 
        } catch (Exception e) {
            // A failure prints the trace and yields null, so createSoundPool can return null on
            // this path.
            e.printStackTrace();
            return null;
        }
    }
}
