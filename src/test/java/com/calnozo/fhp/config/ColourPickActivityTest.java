/*
 * One Robolectric test of the colour picker opened from the background colour row of the settings
 * screen. Hex typed into the field is previewed live in app config. An invalid character is
 * rejected with a tone. Back returns RESULT_OK only when the colour changed, and the settings row
 * then shows the new swatch.
 */
package com.calnozo.fhp.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.EditText;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class ColourPickActivityTest {
    private final FhpApp app = (FhpApp) RuntimeEnvironment.getApplication();

    @Test
    public void hexEntryPreviewsLiveAWrongOneBeepsAndBackReturnsTheChange() {
        app.config.settingsListSetting.setValue(1);
        SettingsActivity settings = SettingsActivityTest.open(false);
        settings.findViewById(R.id.stng_bkgr_colour_row).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // The colour row starts the picker for a result with request code 667.
        assertEquals(667, started.requestCode);

        ColourPickActivity picker = Robolectric.buildActivity(ColourPickActivity.class, started.intent).setup().get();
        EditText hex = picker.findViewById(R.id.cp_hex);
        // Lowercase input is rewritten in upper case, and full alpha is added before the colour is
        // stored: "1a2b3c" becomes 0xFF1A2B3C.
        hex.setText("1a2b3c");
        assertEquals("1A2B3C", hex.getText().toString());
        assertEquals(0xFF1A2B3C, app.config.getBackgroundColor());

        // 'Z' is not a hex digit, so the field reverts to the last valid text and exactly one tone
        // is played.
        hex.setText("12345Z");
        assertEquals("1A2B3C", hex.getText().toString());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // After a change, back ends the picker with RESULT_OK, and settings then paints the row's
        // value view with a ColorDrawable of the new colour.
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
        ColorDrawable swatch = (ColorDrawable) SettingsActivityTest.value(settings, R.id.stng_bkgr_colour_row).getBackground();
        assertEquals(0xFF1A2B3C, swatch.getColor());

        // A second picker opened from the same intent, with nothing edited, returns
        // RESULT_CANCELED on back.
        ColourPickActivity unchanged = Robolectric.buildActivity(ColourPickActivity.class, started.intent).setup().get();
        unchanged.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());
    }
}
