/*
 * Exercises the ad flow of a game screen under Robolectric. openGame resets the stored consent
 * choice, runs the full activity setup and waits; reachTheAdDeal then moves the deal counter to
 * the point where ads are allowed and runs layout again. Because the consent lookup finishes on
 * another thread, both steps end by pumping the main looper for a while. The field screen is
 * shared with the @After hook, which tears the activity down unless a test has already done so and
 * cleared it.
 */
package com.calnozo.fhp.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.flow.GameController;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** An unlicensed game: the licence check stays in force here, so every game is one. */
@RunWith(RobolectricTestRunner.class)
public class AdFlowControllerTest {
    private final FhpApp app = (FhpApp) RuntimeEnvironment.getApplication();
    /**
     * Kept so close() can finish the activity even after a failed assertion; a test that destroys
     * the screen itself sets this to null.
     */
    private ActivityController<GameActivity> screen;

    /** Starts the game and lets its first layout, consent check and game loop run. */
    private GameController openGame() {
        // Resetting to UNKNOWN keeps a choice stored by an earlier test from skipping the consent
        // check.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        Intent intent = new Intent(app, GameActivity.class)
                .putExtra("com.calnozo.fhp.LcsType", Constants.Stage.STANDARD - 1);
        screen = Robolectric.buildActivity(GameActivity.class, intent).setup();
        GameController controller = screen.get().controller;
        settle();
        return controller;
    }

    /** What the game loop does at the end of each deal, here up to the deal that allows ads. */
    private static void reachTheAdDeal(GameController controller) {
        // Setting dealCount equal to skipAllowance puts the game on the deal that allows ads
        // before the next layout pass.
        controller.state.dealCount = controller.state.skipAllowance;
        controller.relayout();
        settle();
    }

    /** The consent lookup runs on its own thread and the game loop posts the ad request. */
    private static void settle() {
        // 100 rounds of idling the main looper, with a 20 ms sleep between them, give the
        // background thread about two seconds to finish and post its result; an interrupt only
        // cuts one sleep short.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }

    @After
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void consentIsCheckedAtTheStartAndTheBannerShowsUnderTheBoard() {
        GameController controller = openGame();
        AdFlowController ads = controller.adFlow;
        // Before the ad deal, consent must be known to apply and still be unanswered, and no
        // banner view may exist.
        assertEquals(Boolean.TRUE, app.config.consentApplies);
        assertEquals(ConsentStatus.UNKNOWN.ordinal(), app.config.consentSetting.getIntValue());
        assertNull(ads.adController.adView);

        reachTheAdDeal(controller);
        // On the ad deal the unanswered consent has become non-personalized, and the banner sits
        // in the board container's second child with a laid-out height above zero.
        assertEquals(ConsentStatus.NON_PERSONALIZED.ordinal(), app.config.consentSetting.getIntValue());
        assertTrue(ads.isBannerShown());
        ViewGroup container = (ViewGroup) ads.adController.adView.getParent();
        assertEquals(container, screen.get().boardContainer.getChildAt(1));
        assertTrue(container.getHeight() > 0);

        // A pause followed by a resume must leave the banner showing.
        screen.pause().resume();
        assertTrue(ads.isBannerShown());
        // Destroying the activity must release the ad view and detach its container; screen is
        // cleared so close() does not destroy it a second time.
        screen.pause().stop().destroy();
        screen = null;
        assertNull(ads.adController.adView);
        assertNull(container.getParent());
    }

    @Test
    public void withNoNetworkTheGameOverDialogOffersRetryOrQuit() {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the game opens.
        shadowOf(network).setActiveNetworkInfo(null);
        GameController controller = openGame();
        reachTheAdDeal(controller);

        // Offline, the ad deal shows a dialog with both a positive and a negative button, and no
        // ad view is created.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNull(controller.adFlow.adController.adView);
    }
}
