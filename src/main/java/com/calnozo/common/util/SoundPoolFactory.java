/*
 * Picks a factory by platform level and returns the SoundPool it builds: the builder path from 21
 * up, the reflective constructor path below that.
 */
package com.calnozo.common.util;

import android.media.SoundPool;

public abstract class SoundPoolFactory {
    
    public static SoundPool createSoundPool() {
        SoundPoolFactory soundPoolFactory;
        if (DeviceUtils.PLATFORM >= 21) { // Lollipop.
            soundPoolFactory = new LollipopSoundPoolFactory();
        } else {
            soundPoolFactory = new LegacySoundPoolFactory();
        } 
        return soundPoolFactory.buildSoundPool();
    }

    protected abstract SoundPool buildSoundPool();
}
