package com.calnozo.fhp.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calnozo.fhp.R;
import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.game.animation.HandLayout;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.game.phase.PhaseType;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.anim.HumanPlayer;
import com.calnozo.fhp.start.NewSessionActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the game screen the way a player does: started from the new-game screen, with taps on
 * the views and on the board. The game runs on its own thread; pump lets the UI thread work.
 */
public final class GameScreen {
    public final ActivityController<GameActivity> controller;
    public final GameActivity activity;
    public final HumanPlayer human;

    public GameScreen(ActivityController<GameActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.human = (HumanPlayer) activity.controller.state.players[0];
    }

    /** The intent NewSessionActivity's start button sends, started as StartupActivity does (unlicensed). */
    public static Intent newGameIntent() {
        NewSessionActivity ns = Robolectric.buildActivity(NewSessionActivity.class,
                new Intent().putExtra("com.calnozo.fhp.LcsType", Constants.Stage.FAILED - 1)).setup().get();
        ns.findViewById(R.id.start_game).performClick();
        return shadowOf(ns).getNextStartedActivity();
    }

    public static GameScreen start(Intent intent) {
        return new GameScreen(Robolectric.buildActivity(GameActivity.class, intent).setup());
    }

    public GameState state() {
        return activity.controller.state;
    }

    /** Lets the UI thread run until done holds; an impatient player taps the board to skip pauses. */
    public void pump(BooleanSupplier done, boolean tapBoard) throws InterruptedException {
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            if (tapBoard) tap(activity.boardView, 10, activity.boardView.getHeight() * 0.45f);
            Thread.sleep(2);
        }
        assertTrue("timed out", false);
    }

    public boolean bidPanelShown() {
        return activity.extraView != null && activity.extraView == human.bidPanel.overlay;
    }

    public boolean selecting() {
        return activity.touchHandler.extraTouchListener == human.cardPanel;
    }

    public void tapBoard(float x, float y) {
        tap(activity.boardView, x, y);
    }

    public void longPressBoard(float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.boardView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        t = SystemClock.uptimeMillis();
        activity.boardView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps a view of the bid panel, whose touch listener sits on panelCards. */
    public void tapInPanel(View cell) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup panel = (ViewGroup) activity.extraView.findViewById(R.id.panelCards);
        int[] p = new int[2], c = new int[2];
        panel.getLocationInWindow(p);
        cell.getLocationInWindow(c);
        tap(panel, c[0] - p[0] + cell.getWidth() / 2f, c[1] - p[1] + cell.getHeight() / 2f);
    }

    /** The grid cell of a level 6..10 and a column of Bid.SUIT_ORDER. */
    public View bidCell(int level, int column) {
        ViewGroup table = (ViewGroup) activity.extraView.findViewById(R.id.extra);
        return ((ViewGroup) table.getChildAt(level - 5)).getChildAt(column + 1);
    }

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Bids 10 no-trumps, the top bid, and confirms it in the dialog. */
    public void bidTenNoTrumps() throws InterruptedException {
        pump(this::bidPanelShown, true);
        tapInPanel(bidCell(10, 4));
        dialog().findViewById(R.id.btnOK).performClick();
        assertFalse(bidPanelShown());
    }

    /** Says yes to the game's questions on the way, and names the first suit the joker may take. */
    private boolean answered(BooleanSupplier done) {
        Dialog d = dialog();
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        if (!done.getAsBoolean() && activity.extraView != null && activity.extraView.findViewById(R.id.pkr_confirm) != null) {
            ViewGroup suits = activity.extraView.findViewById(R.id.body);
            for (int i = 0; i < suits.getChildCount(); i++) {
                if (suits.getChildAt(i).isEnabled()) {
                    suits.getChildAt(i).performClick();
                    break;
                }
            }
            activity.extraView.findViewById(R.id.pkr_confirm).performClick();
        }
        return done.getAsBoolean();
    }

    /** Waits for the next card choice. */
    public void awaitSelection() throws InterruptedException {
        pump(() -> answered(() -> selecting() || state().getPhase() == PhaseType.ENDDEAL), true);
    }

    /** A player who passes and plays the first card allowed, until done holds. */
    public void playAlong(BooleanSupplier done) throws InterruptedException {
        while (true) {
            pump(() -> answered(() -> done.getAsBoolean() || bidPanelShown() || selecting()), true);
            if (done.getAsBoolean()) return;
            if (bidPanelShown()) tapInPanel(activity.extraView.findViewById(R.id.btnPass));
            else doubleTapCard(firstCard(true, false) >= 0 ? firstCard(true, false) : firstCard(true, true));
        }
    }

    public int firstCard(boolean playable, boolean joker) {
        List<PlayingCard> cards = human.getCards();
        List<PlayingCard> legal = Player2.filterCards(cards, state().getCardFilter(state().getPhase()));
        for (int i = 0; i < cards.size(); i++) {
            if (legal.contains(cards.get(i)) == playable && (cards.get(i).getRank() == Rank.JOKER) == joker) return i;
        }
        return -1;
    }

    /** Where the player's card at index shows on the board, found with the hand's own hit test. */
    public float[] cardPoint(int index) {
        HandLayout seat = human.getSeat();
        List<PlayingCard> cards = human.getCards();
        float y = seat.bounds.centerY();
        for (float x = seat.bounds.left; x < seat.bounds.right; x += 1) {
            if (seat.indexAt(x, y, cards, null) == index) return new float[] { x, y };
        }
        throw new AssertionError("card " + index + " not on the board");
    }

    /** Tap to select, tap again to confirm. */
    public void doubleTapCard(int index) {
        float[] p = cardPoint(index);
        tap(activity.boardView, p[0], p[1]);
        tap(activity.boardView, p[0], p[1]);
    }
}
