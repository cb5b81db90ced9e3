/*
 * Robolectric tests of the settings screen, plus static helpers that the picker tests reuse. The
 * screen can be opened directly with a boolean LcsType extra, or through the main menu's Settings
 * button once the intro and the licence check are past. Both paths end in open(Intent), which
 * waits until the consent check on another thread has filled contentView. The tests check that
 * rows show stored values, that changes apply at once, and that back saves and notifies. They also
 * cover the main menu reapplying the change on resume, the help section chosen per tab, and the
 * consent row when unlicensed.
 */
package com.calnozo.fhp.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.StartupActivity;
import com.calnozo.fhp.info.ItemHelpActivity;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final FhpApp app = (FhpApp) RuntimeEnvironment.getApplication();

    /** As the main menu opens it: LcsType is whether the licence check failed. */
    static SettingsActivity open(boolean unlicensed) {
        // The boolean goes under the same extra key the main menu uses.
        return open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("com.calnozo.fhp.LcsType", unlicensed));
    }

    /** Through the main menu's Settings button, once the licence check has failed (no companion app here). */
    static SettingsActivity fromMainMenu() {
        return fromMainMenu(mainMenu().get());
    }

    static ActivityController<StartupActivity> mainMenu() {
        // A fixed device id is set before the menu starts, and three seconds of idling let the
        // intro and the licence check finish. The controller is returned so that callers can drive
        // the menu's lifecycle afterwards.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9b4e21c07d5f3a86");
        ActivityController<StartupActivity> menu = Robolectric.buildActivity(StartupActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        return menu;
    }

    static SettingsActivity fromMainMenu(StartupActivity menu) {
        // Robolectric only records the started intent, so that intent is replayed into a real
        // SettingsActivity.
        menu.findViewById(R.id.mmb_stng).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return open(shadowOf(menu).getNextStartedActivity());
    }

    static SettingsActivity open(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The consent check runs on its own thread, then answers on the main thread.
        for (int i = 0; i < 100 && settings.contentView == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    static View value(Activity screen, int rowId) {
        // Each row keeps its editable or displayed value under settings_item_value.
        return screen.findViewById(rowId).findViewById(R.id.settings_item_value);
    }

    @Test
    public void rowsShowTheStoredValuesChangesApplyAtOnceAndBackSaves() {
        // Value 3 opens the sound tab, so the sound pane is visible and the options pane is
        // invisible.
        app.config.settingsListSetting.setValue(3);
        SettingsActivity settings = fromMainMenu();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.sound_pane).getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.options_pane).getVisibility());
        Spinner volume = (Spinner) value(settings, R.id.stng_sound_volume_row);
        // Spinner positions are tenths of full volume: position 7 shows "70%", and position 0
        // gives 0.
        assertEquals(7, volume.getSelectedItemPosition());
        assertEquals("70%", ((TextView) volume.getSelectedView()).getText().toString());

        volume.setSelection(0);
        // The spinner's selection callback arrives through the main looper, so the looper is idled
        // before config is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, app.config.getSoundVolume(), 0f);
        assertEquals(View.GONE, settings.findViewById(R.id.stng_hints_row).getVisibility());

        settings.findViewById(R.id.tab_appearance).performClick();
        Spinner background = (Spinner) value(settings, R.id.stng_bkgr_row);
        // Background position 0 clears the key, and the content view switches to a
        // GradientDrawable at once.
        background.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, app.config.getBackgroundKey());
        assertTrue(settings.contentView.getBackground() instanceof GradientDrawable);

        settings.findViewById(R.id.tab_options).performClick();
        // One click checks the box, sets portraitSetting and fixes the requested orientation, all
        // before anything is saved.
        settings.findViewById(R.id.stng_portrait_row).performClick();
        assertTrue(((CompoundButton) value(settings, R.id.stng_portrait_row)).isChecked());
        assertTrue(app.config.portraitSetting.getBooleanValue());
        assertTrue(settings.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Back finishes the screen with RESULT_OK and a SettingsChanged extra, broadcasts
        // STNGS_MODIFIED, and saves. The options tab was last open and reads back as list value 0.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("com.calnozo.fhp.SettingsChanged", false));
        assertEquals("com.calnozo.fhp.action.STNGS_MODIFIED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        AppSettings saved = AppSettings.load(app);
        assertEquals(0, saved.soundVolumeSetting.getIntValue());
        assertEquals(0, saved.backgroundSetting.getIntValue());
        assertTrue(saved.portraitSetting.getBooleanValue());
        assertEquals(0, saved.settingsListSetting.getIntValue());
    }

    @Test
    public void backFromSettingsReachesTheMainMenuWhichAppliesTheChangeOnResume() {
        // Background value 1 gives the menu root a background that is not a gradient, so a later
        // change to a gradient can be seen.
        app.config.backgroundSetting.setValue(1);
        ActivityController<StartupActivity> menu = mainMenu();
        View root = ((ViewGroup) menu.get().findViewById(android.R.id.content)).getChildAt(0);
        assertFalse(root.getBackground() instanceof GradientDrawable);
        SettingsActivity settings = fromMainMenu(menu.get());
        // The menu is paused and stopped, as it would be while hidden behind settings, so the
        // change can only reach it through restart and resume.
        menu.pause().stop();
        settings.findViewById(R.id.tab_appearance).performClick();
        ((Spinner) value(settings, R.id.stng_bkgr_row)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        // The same root view now has a GradientDrawable, so resuming reapplies the saved
        // background.
        menu.restart().start().resume();
        assertTrue(root.getBackground() instanceof GradientDrawable);
    }

    @Test
    public void helpOpensTheSectionOfTheOpenTab() {
        // Value 2 opens the tab whose help is the "misc" section of the "stngs" asset.
        app.config.settingsListSetting.setValue(2);
        SettingsActivity settings = open(false);
        settings.findViewById(R.id.settings_help_button).performClick();
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(ItemHelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("stngs", help.getStringExtra(ItemHelpActivity.assetExtraKey));
        assertEquals("misc", help.getStringExtra(ItemHelpActivity.divIdExtraKey));
    }

    @Test
    public void unlicensedTheConsentRowShowsTheStatusAndATapStoresTheFormResult() {
        // The consent status is forced to UNKNOWN before the screen opens, so the row starts in
        // the unknown state.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        app.config.settingsListSetting.setValue(2);
        SettingsActivity settings = fromMainMenu();
        // Reached through the failed licence check, the screen is in lcsMode and shows the consent
        // row, and consentApplies becomes TRUE.
        assertTrue(settings.lcsMode);
        View row = settings.findViewById(R.id.stng_consent_row);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(Boolean.TRUE, app.config.consentApplies);
        TextView status = (TextView) value(settings, R.id.stng_consent_row);
        assertEquals(app.getString(R.string.stng_consent_unknown), status.getText().toString());

        // The tap opens the consent form. After idling, the row reads non-personalised,
        // consentSetting holds 1 and the content view is enabled again.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.stng_consent_non_personalized), status.getText().toString());
        assertEquals(1, app.config.consentSetting.getIntValue());
        assertTrue(settings.contentView.isEnabled());
    }
}
