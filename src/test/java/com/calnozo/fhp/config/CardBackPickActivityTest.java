/*
 * One Robolectric test follows a card back choice through several screens: from the settings row
 * into the picker, back to the settings row's image, and into the renderer of a newly created
 * game. The picker writes the choice straight into the app config, and the settings result only
 * refreshes the row.
 */
package com.calnozo.fhp.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.game.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CardBackPickActivityTest {
    private final FhpApp app = (FhpApp) RuntimeEnvironment.getApplication();

    @Test
    public void theRowOpensTwelveBacksAndATapSetsTheOneTheGameDraws() {
        // The settings list value chooses which tab opens. Value 1 is used here because the card
        // back row is reached from that tab.
        app.config.settingsListSetting.setValue(1);
        SettingsActivity settings = SettingsActivityTest.open(false);
        settings.findViewById(R.id.stng_card_back_row).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // The row starts the picker for a result with request code 665.
        assertEquals(665, started.requestCode);

        CardBackPickActivity picker = Robolectric.buildActivity(CardBackPickActivity.class, started.intent).setup().get();
        ViewGroup grid = picker.findViewById(R.id.packpick_frame);
        // The twelve backs are laid out in four rows of three. Child 2 of row 1 is the back at
        // index 3·1 + 2 = 5, which is why the stored value becomes "back5".
        assertEquals(4, grid.getChildCount());
        ViewGroup row = (ViewGroup) grid.getChildAt(1);
        assertEquals(3, row.getChildCount());
        ImageView fifth = (ImageView) row.getChildAt(2);
        assertNotNull(((BitmapDrawable) fifth.getDrawable()).getBitmap());

        fifth.performClick();
        // One tap finishes the picker with RESULT_OK and stores the choice in app.config at once.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("back5", app.config.cardBackSetting.getPrefixedValue());
        // Delivering the result to settings is what gives the row's value view its drawable.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) SettingsActivityTest.value(settings, R.id.stng_card_back_row)).getDrawable());

        // Only create() runs, yet the renderer already holds the chosen back, so the game reads it
        // from config while it is being created.
        GameActivity game = Robolectric.buildActivity(GameActivity.class,
                new Intent(app, GameActivity.class)).create().get();
        assertEquals("back5", game.controller.renderer.backImageName);
    }
}
