package com.calnozo.fhp.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnozo.fhp.games.SoundPlayer2.SoundEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayer2Test {

    @Test
    public void effectsPlayOnlyAboveVolumeZero() {
        SoundPlayer2 effects = new SoundPlayer2(RuntimeEnvironment.getApplication());
        effects.stop();
        assertFalse(effects.playSound(SoundEffect.Deal));
        assertEquals(0, SoundEffect.Deal.streamId);

        effects.volume = 0.7f;
        assertTrue(effects.playSound(SoundEffect.Deal));
        assertTrue(effects.playSoundAt(SoundEffect.AwRest, 1.5f));
        assertTrue(SoundEffect.AwRest.streamId != 0);
    }
}
