/*
 * Builds a single-stream SoundPool through the builder API for level 21 and up. Its audio
 * attributes mark game usage and set the legacy stream type to STREAM_SYSTEM, the same stream type
 * the legacy factory passes to its constructor.
 */
package com.calnozo.common.util;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

@TargetApi(21)
final class LollipopSoundPoolFactory extends SoundPoolFactory {
    
    @Override
    protected final SoundPool buildSoundPool() {
        AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
        audioAttributesBuilder.setLegacyStreamType(AudioManager.STREAM_SYSTEM);
        audioAttributesBuilder.setUsage(AudioAttributes.USAGE_GAME);
        // setMaxStreams: Number of samples played simultaneously. Default: 1.
        SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
        soundPoolBuilder.setMaxStreams(1);
        soundPoolBuilder.setAudioAttributes(audioAttributesBuilder.build());
        return soundPoolBuilder.build();
    }
}
