/*
 * Checks that starting a new sound list ends the one still playing. A SoundPlayer subclass
 * replaces the real players with one that is prepared at once and never finishes by itself. The
 * finish callback therefore has to come from the second play call.
 */
package com.calnozo.fhp.games;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The plain Android Application runs here instead of the application class named in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoundPlayerTest {

    /** Ready at once, and plays until it is stopped. */
    static final class EndlessSound extends SoundPlayer.Player2 {
        /**
         * Starts in PREPARED so it can play without a preparation step; play and stop do nothing,
         * so it never ends by itself.
         */
        EndlessSound() { state = SoundPlayer.PlayerState.PREPARED; }
        @Override protected void play() { }
        @Override public void stop() { }
    }

    @Test
    public void aNewListEndsTheListStillPlaying() throws InterruptedException {
        CountDownLatch finished = new CountDownLatch(1);
        SoundPlayer player = new SoundPlayer(RuntimeEnvironment.getApplication(), 4, finished::countDown) {
            @Override
            protected List<Player2> createPlayers(int[] soundResources) {
                // Every list, whatever its resource ids, gets one endless player.
                return Collections.<Player2>singletonList(new EndlessSound());
            }
        };
        player.play(new int[] {1});
        player.play(new int[] {2});
        // Waits up to 5 seconds for the callback; the player is stopped before the assertion so it
        // is stopped either way.
        boolean firstEnded = finished.await(5, TimeUnit.SECONDS);
        player.stop();
        assertTrue(firstEnded);
    }
}
