/*
 * Drives the new-game screen and its rules screen under Robolectric. Each test opens the screen
 * with a licence-stage extra and a token as the menu would, fills or taps its rows, then checks
 * the started intent, the toast, focus, or what Players and Tweaks load back from their files. The
 * rules test also hands the rules screen's result back to the new-game screen and starts a real
 * game, which the teardown destroys.
 */
package com.calnozo.fhp.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnozo.fhp.R;
import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.GameScreen;
import com.calnozo.fhp.hand.PlayerType;
import com.calnozo.fhp.info.ItemHelpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewSessionActivityTest {
    /**
     * Passed in by open and expected unchanged on the game intents checked below.
     */
    private static final byte[] TOKEN = {7, 8, 9};
    /**
     * Set only by the rules test; null elsewhere, so the teardown skips it.
     */
    private GameScreen game;

    /** As the main menu's New button starts it after a failed licence check, with a token to pass on. */
    private static NewSessionActivity open() {
        // FAILED - 1 is the stage value the plain start test expects to see passed on unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSessionActivity.class)
                .putExtra("com.calnozo.fhp.LcsType", Constants.Stage.FAILED - 1).putExtra("com.calnozo.fhp.ExtraBytes", TOKEN);
        return Robolectric.buildActivity(NewSessionActivity.class, intent).setup().get();
    }

    /**
     * Each row layout holds its input under the shared id data, so the row id picks which input is
     * meant.
     */
    private static <T extends View> T data(Activity activity, int rowId) {
        return activity.findViewById(rowId).findViewById(R.id.data);
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void startOpensTheGameWithTheChosenPlayersAndTheMenuExtras() {
        NewSessionActivity activity = open();
        ((EditText) data(activity, R.id.row_human_name)).setText("Ann");
        ((EditText) data(activity, R.id.row_low_name)).setText(" Lou ");
        ((Spinner) data(activity, R.id.row_right_type)).setSelection(2);
        ((Spinner) data(activity, R.id.row_score)).setSelection(0);
        // Runs what the edits and selections posted to the main looper before Start reads the
        // rows.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.start_game).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
        // The licence stage and token are forwarded from the screen's own intent.
        assertEquals(Constants.Stage.FAILED - 1, opened.getIntExtra("com.calnozo.fhp.LcsType", -1));
        assertArrayEquals(TOKEN, opened.getByteArrayExtra("com.calnozo.fhp.ExtraBytes"));
        assertTrue(activity.isFinishing());

        // Start saves the players before leaving: the padded name comes back trimmed, spinner
        // position 2 loads as SMART and score position 0 as 0.
        Players players = Players.load(activity);
        assertEquals("Ann", players.getTitle(0));
        assertEquals("Lou", players.getTitle(1));
        assertEquals(PlayerType.SMART, players.getPlayerType(2));
        assertEquals(0, players.scoreSetting.getIntValue());
    }

    @Test
    public void emptyAndDuplicateNamesAreRefusedWithFocusOnTheirRow() {
        NewSessionActivity activity = open();
        EditText human = data(activity, R.id.row_human_name);
        EditText right = data(activity, R.id.row_right_name);
        // A name of only spaces counts as empty.
        right.setText("  ");
        activity.findViewById(R.id.start_game).performClick();
        assertEquals(activity.getString(R.string.err_emptyname), toastText());
        assertTrue(right.isFocused());

        human.setText("Ann");
        human.requestFocus();
        // Differs from the human name only in case, yet is refused as a duplicate; focus leaves
        // the human row, where it was put above, for the right row.
        right.setText("ANN");
        activity.findViewById(R.id.start_game).performClick();
        assertEquals(activity.getString(R.string.err_dupename), toastText());
        assertTrue(right.isFocused());
        // A refused start launches nothing and keeps the screen open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aLongPressOnStartOpensASandboxGame() {
        NewSessionActivity activity = open();
        activity.findViewById(R.id.start_game).performLongClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
        // A long press swaps the stage for VALUE_3 - 1 instead of forwarding FAILED - 1, while the
        // token is still passed on.
        assertEquals(Constants.Stage.VALUE_3 - 1, opened.getIntExtra("com.calnozo.fhp.LcsType", -1));
        assertArrayEquals(TOKEN, opened.getByteArrayExtra("com.calnozo.fhp.ExtraBytes"));
    }

    @Test
    public void changedRulesAreSavedOnBackAndShownInTheSummary() throws InterruptedException {
        NewSessionActivity activity = open();
        TextView summary = data(activity, R.id.twksrow);
        assertEquals(activity.getString(R.string.twk_prompt), summary.getText().toString());
        summary.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The summary row opens the rules screen for a result under request code 668, which this
        // test pins.
        assertEquals(668, request.requestCode);
        TweaksActivity tweaks = Robolectric.buildActivity(TweaksActivity.class, request.intent).setup().get();

        View clearRows = tweaks.findViewById(R.id.tws_1_chest);
        assertEquals(View.VISIBLE, clearRows.getVisibility());
        tweaks.findViewById(R.id.tws_fu).performClick();
        assertEquals("undo hides the clear row", View.GONE, clearRows.getVisibility());
        tweaks.findViewById(R.id.twktabTrmp).performClick();
        assertEquals(View.VISIBLE, tweaks.findViewById(R.id.tspnTrmp).getVisibility());
        // Switching tabs makes the other spinner INVISIBLE, not GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, tweaks.findViewById(R.id.tspnSts).getVisibility());
        tweaks.findViewById(R.id.tws_nj).performClick();
        // Turning on the no-joker flag removes its dependent row entirely.
        assertEquals(View.GONE, tweaks.findViewById(R.id.tws_11_atnj).getVisibility());
        tweaks.findViewById(R.id.help).performClick();
        Intent help = shadowOf(tweaks).getNextStartedActivity();
        assertEquals(ItemHelpActivity.class.getName(), help.getComponent().getClassName());
        // Help opens the section for the tab now shown, here the trump tab.
        assertEquals("trump", help.getStringExtra(ItemHelpActivity.divIdExtraKey));

        tweaks.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back with changes finishes with RESULT_OK after writing the rules, which Tweaks.load
        // then reads.
        assertTrue(tweaks.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tweaks).getResultCode());
        assertTrue(Tweaks.load(activity).isUndoAllowed());

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // On the result the summary is rebuilt from the saved rules, one short text per change
        // joined by spaces, no-joker before undo.
        assertEquals(activity.getString(R.string.twk_nj_sum) + " " + activity.getString(R.string.twk_fu_sum),
                summary.getText().toString());

        // The game plays by them: without the joker the kitty holds two cards.
        activity.findViewById(R.id.start_game).performClick();
        game = GameScreen.start(shadowOf(activity).getNextStartedActivity());
        // Pumping until the bid panel shows means the deal is done, so the kitty can be counted.
        game.pump(game::bidPanelShown, true);
        assertTrue(game.state().settings.isUndoAllowed());
        assertEquals(2, game.state().kittyHand.getCards().size());
    }

    @Test
    public void backWithoutAChangeSavesNoRules() {
        TweaksActivity tweaks = Robolectric.buildActivity(TweaksActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was changed, so back reports cancel and writes no rules file.
        tweaks.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tweaks).getResultCode());
        assertFalse(tweaks.getFileStreamPath("Tweaks.dat").exists());
    }

    @After
    public void endTheGame() {
        // Destroying the game's activity ends its game thread; tests that started no game leave
        // game null.
        if (game != null) game.controller.pause().stop().destroy();
    }
}
