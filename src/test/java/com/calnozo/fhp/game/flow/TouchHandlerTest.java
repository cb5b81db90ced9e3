/*
 * Plays a real game through GameScreen until the player's first card in PLAY with no trick id
 * recorded, then taps the board rectangles GameController keeps and checks which activity each one
 * starts. Each opened screen is answered with RESULT_CANCELED so the board is back in front before
 * the next tap.
 */
package com.calnozo.fhp.game.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;

import com.calnozo.fhp.config.SettingsActivity;
import com.calnozo.fhp.game.GameScreen;
import com.calnozo.fhp.game.phase.PhaseType;
import com.calnozo.fhp.info.InformationActivity;
import com.calnozo.fhp.menu.MenuActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TouchHandlerTest {
    private GameScreen g;

    @After
    public void tearDown() {
        // g stays null when start failed, so there is nothing to tear down.
        if (g != null) g.controller.pause().stop().destroy();
    }

    /** Taps the middle of a board button and returns from the screen it opened. */
    private String open(RectF button, boolean longPress) {
        if (longPress) g.longPressBoard(button.centerX(), button.centerY());
        else g.tapBoard(button.centerX(), button.centerY());
        ShadowActivity board = shadowOf(g.activity);
        // Taking the intent clears it, so a null here means this tap opened nothing at all.
        Intent opened = board.getNextStartedActivity();
        if (opened == null) return null;
        board.receiveResult(opened, Activity.RESULT_CANCELED, null);
        return opened.getComponent().getClassName();
    }

    @Test
    public void boardTapsReachTheirButtons() throws Exception {
        g = GameScreen.start(GameScreen.newGameIntent());
        g.playAlong(() -> g.selecting() && g.state().getPhase() == PhaseType.PLAY && g.state().trickIds.isEmpty());
        GameController c = g.activity.controller;

        assertEquals(MenuActivity.class.getName(), open(c.infoRect, false));
        // The same rectangle held for 1000 ms of looper time opens the settings instead of the
        // menu.
        assertEquals(SettingsActivity.class.getName(), open(c.infoRect, true));
        assertEquals(InformationActivity.class.getName(), open(c.kittyRect, false));
        // The score chart and the trick history wait for a scored deal and a finished trick.
        assertNull(open(c.trickBoxRect, false));
        assertNull(open(c.suitBarRect, false));
        // Any other tap goes to the phase, which ends its pause.
        c.clearFlag(4096);
        g.tapBoard(10, c.renderer.boardView.getHeight() * 0.45f);
        assertTrue(c.hasFlag(4096));
    }
}
