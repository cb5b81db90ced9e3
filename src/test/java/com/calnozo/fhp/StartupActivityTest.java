/*
 * Robolectric tests of the launcher activity. They check that the intro gives way to the main
 * menu, that the licence panel behaves correctly when the validator app is missing, and that the
 * menu buttons open their screens. They also check that a long idle starts the demo and that back
 * leaves after a hint. @Before gives the device a fixed ANDROID_ID. start() then takes the
 * activity through its full lifecycle and advances the main looper past the intro. Every timed
 * step is driven by idling the main looper for a set span of virtual time.
 */
package com.calnozo.fhp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnozo.fhp.config.SettingsActivity;
import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.info.InformationActivity;
import com.calnozo.fhp.perform.AchievementManager.Achievement2;
import com.calnozo.fhp.perform.PerformActivity;
import com.calnozo.fhp.start.NewSessionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    private FhpApp app;

    @Before
    public void giveTheDeviceAnId() {
        app = (FhpApp) RuntimeEnvironment.getApplication();
        // This is set before each test, so every launch reads the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c0a9e7b3f2468");
    }

    /** Starts the launcher as Android does and lets the intro and the licence check finish. */
    private StartupActivity start() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Right after setup the intro is still visible, which pins down that only idling the
        // looper hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.intro_layout).getVisibility());
        // Two seconds of looper time let the intro end and the licence check answer. Tests that
        // need later events idle further themselves.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void theIntroGivesWayToTheMenuWithBadgesCreditAndSuits() {
        // One achievement is advanced before launch, so the left badge panel is expected to hold
        // exactly one child.
        app.achievements.advance(Achievement2.Genius);
        StartupActivity activity = start();

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.intro_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_layout).getVisibility());
        assertTrue(activity.findViewById(R.id.mmb_new).isEnabled());
        // On this fresh run only the saved-games button is expected to be disabled.
        assertFalse(activity.findViewById(R.id.mmb_saved).isEnabled());
        assertTrue(activity.findViewById(R.id.mmb_stng).isEnabled());
        assertTrue(activity.findViewById(R.id.mmb_prf).isEnabled());
        assertTrue(activity.findViewById(R.id.mmb_info).isEnabled());
        ViewGroup badges = activity.findViewById(R.id.achv_panel_left);
        assertEquals(1, badges.getChildCount());
        ViewGroup credit = activity.findViewById(R.id.devcredit);
        // The credit line includes the device model from Build.MODEL, and the version text begins
        // "Version 1.0".
        assertTrue(((TextView) credit.getChildAt(0)).getText().toString().contains(Build.MODEL));
        assertTrue(((TextView) activity.findViewById(R.id.version_info)).getText().toString().startsWith("Version 1.0"));
        // The activity does not expose the suit animation thread, so the test scans every live
        // thread for a FlyingSuitThread.
        boolean flying = false;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            flying |= thread instanceof FlyingSuitThread;
        assertTrue(flying);
    }

    @Test
    public void withoutTheValidatorTheMenuSaysNoLicenceAndThePanelOpensTheStore() {
        StartupActivity activity = start();
        TextView status = activity.findViewById(R.id.status_text);
        // Robolectric has no validator installed, so the status line shows the no-licence message.
        assertEquals(app.getString(R.string.msg_lic_error_none), status.getText().toString());
        // No store on this device: no link to offer.
        assertEquals(View.GONE, activity.findViewById(R.id.status_panel).getVisibility());

        // With a store, the panel links to the validator's page.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calnozo.fhp.validator"));
        // Robolectric's package manager resolves no activity for this intent by default.
        // Registering a ResolveInfo for this exact market intent makes a store appear to exist.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, info);
        // The panel is only shown on a launch made after the store was registered.
        activity = start();
        View panel = activity.findViewById(R.id.status_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.performClick();
        // The panel opens the store for a result with request code 901 and the validator's market
        // URI.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(store.getData(), opened.intent.getData());
        assertEquals(901, opened.requestCode);
        // Back from the store, the check runs again, and fails again.
        shadowOf(activity).receiveResult(opened.intent, 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.msg_lic_error_none),
                ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_layout).getVisibility());
    }

    @Test
    public void theButtonsOpenTheirScreensBackLeavesAndIdleStartsTheDemo() {
        StartupActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // The four buttons are clicked in turn. After each click, one second of idling lets the
        // start request go out. onResume is then called by hand, because no controller drives the
        // lifecycle here.
        for (int id : new int[] { R.id.mmb_new, R.id.mmb_stng, R.id.mmb_prf, R.id.mmb_info }) {
            activity.findViewById(id).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent intent = shadow.getNextStartedActivity();
            if (id == R.id.mmb_new) {
                assertEquals(NewSessionActivity.class.getName(), intent.getComponent().getClassName());
                // The same extra key carries an int for a new session (Stage.FAILED - 1) and a
                // boolean true for the settings screen.
                assertEquals(Constants.Stage.FAILED - 1, intent.getIntExtra("com.calnozo.fhp.LcsType", -1));
            } else if (id == R.id.mmb_stng) {
                assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
                assertTrue(intent.getBooleanExtra("com.calnozo.fhp.LcsType", false));
            } else {
                assertEquals((id == R.id.mmb_prf ? PerformActivity.class : InformationActivity.class).getName(),
                        intent.getComponent().getClassName());
            }
            activity.onResume();
        }

        // Fifteen minutes of virtual idle time with no input is enough to launch GameActivity as
        // the demo, with Stage.AUTO_PLAY - 1.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        Intent demo = shadow.getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), demo.getComponent().getClassName());
        assertEquals(Constants.Stage.AUTO_PLAY - 1, demo.getIntExtra("com.calnozo.fhp.LcsType", -1));

        // The first back press shows a toast drawn from the hints array and does not finish the
        // activity at once. It finishes by itself within 500 ms of looper time, with no second
        // press.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.hints)).contains(
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }
}
