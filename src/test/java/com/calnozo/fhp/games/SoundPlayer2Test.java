/*
 * Checks that game sound effects follow the sound volume setting after refreshSettings. A zero
 * volume leaves the effect unplayed with stream id 0. A setting of 7 sets the player volume to 0.7
 * and makes playing give a non-zero stream id.
 */
package com.calnozo.fhp.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.games.SoundPlayer2.SoundEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayer2Test {

    @Test
    public void gameEffectsPlayAtTheSoundVolumeAndNotAtZero() {
        FhpApp app = (FhpApp) RuntimeEnvironment.getApplication();
        GameController game = Robolectric.buildActivity(GameActivity.class,
                new Intent(app, GameActivity.class)).create().get().controller;
        game.effectPlayer.stop();

        app.config.soundVolumeSetting.setValue(0);
        game.refreshSettings();
        game.playEffect(SoundEffect.Deal);
        assertEquals(0, SoundEffect.Deal.streamId);

        app.config.soundVolumeSetting.setValue(7);
        game.refreshSettings();
        // The setting is read in tenths: 7 becomes 0.7f, checked to within 1e-6.
        assertEquals(0.7f, game.effectPlayer.volume, 1e-6f);
        game.playEffect(SoundEffect.Deal);
        assertTrue(SoundEffect.Deal.streamId != 0);
    }
}
