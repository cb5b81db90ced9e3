/*
 * Robolectric test of MenuActivity as a running game opens it. A new game takes the menu key and
 * starts the menu for a result. The test builds the menu from that recorded intent, taps a
 * disabled item and then Information, and hands the menu's result back to the game. The game must
 * then start InformationActivity flagged as inside a game, and the controller is shut down at the
 * end.
 */
package com.calnozo.fhp.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.calnozo.fhp.R;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.GameScreen;
import com.calnozo.fhp.info.InformationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Test
    public void disabledItemsAreInertAndATapIsActedOnByTheGame() {
        // A new game, at the start of its first deal: the menu key opens the menu.
        GameScreen screen = GameScreen.start(GameScreen.newGameIntent());
        GameActivity game = screen.activity;
        game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The menu is started for a result, so its reply returns to the game's result handler.
        ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(MenuActivity.class.getName(), opened.intent.getComponent().getClassName());
        // Robolectric only records the start, so the menu is built here from the recorded intent.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, opened.intent).setup().get();

        // No trick yet, so the trick history is greyed and ignores taps.
        TextView label = (TextView) menu.findViewById(R.id.trickHist).findViewById(R.id.contentView);
        assertEquals(menu.getString(R.string.menu_trks), label.getText().toString());
        menu.findViewById(R.id.trickHist).performClick();
        // A disabled item neither finishes the menu nor sets a result.
        assertFalse(menu.isFinishing());

        menu.findViewById(R.id.info).performClick();
        ShadowActivity shadow = shadowOf(menu);
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Feeds the menu's result code and data back to the game as if the menu had returned.
        shadowOf(game).receiveResult(opened.intent, shadow.getResultCode(), shadow.getResultIntent());
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), next.getComponent().getClassName());
        // The flag tells the information screen that it was opened over a game.
        assertTrue(next.getBooleanExtra("com.calnozo.fhp.InsideGame", false));
        // Destroying ends the game thread, which waits for the player.
        screen.controller.pause().stop().destroy();
    }
}
