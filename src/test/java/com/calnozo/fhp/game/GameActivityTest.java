/*
 * Robolectric tests that drive GameActivity through a game. They check the table and its relayout
 * on rotation, the pixels of the card back stack, destroying before the first draw, and bidding on
 * the grid. They also cover taking the kitty and discarding, legal play including naming the
 * joker's suit, playing to the end of the game and opening the chart, and the back dialog with
 * save and restore. Taps and drags are sent as MotionEvents to the board view. The game state is
 * read between steps while the main looper and real time are advanced.
 */
package com.calnozo.fhp.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnozo.fhp.R;
import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.flow.SaveData;
import com.calnozo.fhp.game.phase.PhaseType;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.ai.AiPlayer;
import com.calnozo.fhp.menu.GameChartActivity;
import com.calnozo.fhp.saved.SavedGameStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * tearDown destroys the activity of the screen held here if the test did not.
     */
    private GameScreen g;

    @After
    public void tearDown() {
        // Destroying ends the game thread, which waits for the player here.
        if (g != null && !g.activity.isDestroyed()) g.controller.pause().stop().destroy();
    }

    private static void idle() {
        // This runs only the tasks already due on the main looper and does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tableShowsTheHandsAndRelayoutsOnRotation() throws Exception {
        g = GameScreen.start(GameScreen.newGameIntent());
        g.playAlong(() -> g.selecting() && g.state().getPhase() == PhaseType.PLAY);
        TableRenderer r = g.activity.controller.renderer;
        Player2[] players = g.state().players;
        assertTrue(players[0].isVisible());
        // Besides the human's hand, the other hands stay hidden unless the contract is
        // MISERE_OPEN.
        if (g.state().currentBid.getKind() != Bid.BidKind.MISERE_OPEN) assertFalse(players[1].isVisible() || players[2].isVisible());
        assertTrue(r.isInfoShown() && r.isOverlayShown());
        assertNotNull(r.infoBitmap);

        // The table centre before rotation is kept. Once "+land" is applied and the change is
        // sent, the test waits until the centre moves. It then checks that the same activity
        // instance handled the change and that isLandscape flipped.
        float width = r.getCenter().x;
        boolean orientation = g.activity.isLandscape;
        RuntimeEnvironment.setQualifiers("+land");
        g.controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        g.pump(() -> r.getCenter().x != width, false);
        assertSame(g.activity, g.controller.get());
        assertNotEquals(orientation, g.activity.isLandscape);
        assertTrue(g.selecting());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardBackStackReachesItsRightEdge() throws Exception {
        g = GameScreen.start(GameScreen.newGameIntent());
        g.pump(g::bidPanelShown, true);
        TableRenderer r = g.activity.controller.renderer;
        // Backs side by side, as a hidden hand takes the kitty: the last one fills the right end.
        Bitmap stack = r.createStackBitmap(3, r.cardWidth);
        assertNotEquals(0, Color.alpha(stack.getPixel(stack.getWidth() - r.cardWidth / 2, stack.getHeight() / 2)));
    }

    @Test
    public void gameClosedBeforeItsFirstDrawIsDestroyed() {
        // No pre-draw yet, so there is no game thread to stop.
        ActivityController<GameActivity> ac = Robolectric.buildActivity(GameActivity.class, GameScreen.newGameIntent()).create();
        ac.destroy();
        assertTrue(ac.get().isDestroyed());
    }

    @Test
    public void humanBidsOnTheGrid() throws Exception {
        g = GameScreen.start(GameScreen.newGameIntent());
        g.pump(g::bidPanelShown, true);
        // Rows 6 to 10 and columns 0 to 4 are checked, and each cell must be enabled exactly when
        // state.canPlay accepts that bid.
        for (int level = 6; level <= 10; level++) {
            for (int column = 0; column < 5; column++) {
                assertEquals(g.state().canPlay(new Bid(level, column)), g.bidCell(level, column).isEnabled());
            }
        }
        // The bid for row 10, column 4 asks for confirmation. Cancelling the dialog leaves the bid
        // panel up.
        g.tapInPanel(g.bidCell(10, 4));
        Dialog confirm = GameScreen.dialog();
        assertNotNull(confirm);
        confirm.cancel();
        idle();
        assertTrue(g.bidPanelShown());

        g.tapInPanel(g.activity.extraView.findViewById(R.id.btnPass));
        assertFalse(g.bidPanelShown());
        // Passing closes the panel without a new dialog, so the latest dialog is still the
        // cancelled one. The pass is recorded as the human's last bid.
        assertSame(confirm, ShadowDialog.getLatestDialog());
        g.pump(() -> g.human.getLastBid() != null, false);
        assertTrue(g.human.getLastBid().isPassing());
    }

    @Test
    public void declarerTakesTheKittyAndDiscards() throws Exception {
        g = GameScreen.start(GameScreen.newGameIntent());
        g.bidTenNoTrumps();
        g.awaitSelection();
        assertEquals(PhaseType.DISCARD, g.state().getPhase());
        // The declarer holds 13 cards after taking the kitty. One card goes by double tap (13 to
        // 12), one by an upward drag (12 to 11), and one more by double tap (11 to 10). That
        // reaches PLAY with three cards in the kitty hand.
        assertEquals(13, g.human.getCards().size());

        g.doubleTapCard(0);
        g.awaitSelection();
        assertEquals(12, g.human.getCards().size());

        // A drag upward throws the card away.
        float[] p = g.cardPoint(0);
        // A down event followed by a move 60 px upward 150 ms later, both at the card's point,
        // throws the card away.
        long t = SystemClock.uptimeMillis();
        View board = g.activity.boardView;
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, p[0], p[1] - 60, 0));
        g.awaitSelection();
        assertEquals(11, g.human.getCards().size());

        g.doubleTapCard(0);
        g.awaitSelection();
        assertEquals(PhaseType.PLAY, g.state().getPhase());
        assertEquals(10, g.human.getCards().size());
        assertEquals(3, g.state().kittyHand.getCards().size());
    }

    @Test
    public void humanPlaysLegalCardsAndNamesTheJokerSuit() throws Exception {
        // A fixed shuffle deals the joker to the player, and the computer players choose alike every run.
        ActivityController<GameActivity> ac = Robolectric.buildActivity(GameActivity.class, GameScreen.newGameIntent()).create();
        // Reflection replaces the private random of the DEAL phase and of the AI players in seats
        // 1 and 2. This is done between create() and start(), so the fixed seeds are in place
        // before the game runs.
        Field random = ac.get().controller.phases[PhaseType.DEAL.ordinal()].getClass().getDeclaredField("random");
        random.setAccessible(true);
        random.set(ac.get().controller.phases[PhaseType.DEAL.ordinal()], new Random(2));
        random = AiPlayer.class.getDeclaredField("random");
        random.setAccessible(true);
        for (int seat = 1; seat < 3; seat++) random.set(ac.get().controller.state.players[seat], new Random(1));
        g = new GameScreen(ac.start().resume().visible());
        g.bidTenNoTrumps();
        // Three double taps bring the hand from 13 cards back to 10 and the game into PLAY.
        for (int i = 0; i < 3; i++) {
            g.awaitSelection();
            g.doubleTapCard(g.firstCard(true, false));
        }
        g.awaitSelection();
        assertEquals(PhaseType.PLAY, g.state().getPhase());

        // Leading the joker in no-trumps asks for its suit.
        g.doubleTapCard(g.firstCard(true, true));
        // The suit picker has its own confirm button. The first enabled suit is clicked and then
        // confirmed, which clears extraView.
        g.pump(() -> g.activity.extraView != null && g.activity.extraView.findViewById(R.id.pkr_confirm) != null, false);
        ViewGroup suits = g.activity.extraView.findViewById(R.id.body);
        View suit = null;
        for (int i = 0; suit == null; i++) if (suits.getChildAt(i).isEnabled()) suit = suits.getChildAt(i);
        suit.performClick();
        g.activity.extraView.findViewById(R.id.pkr_confirm).performClick();
        assertEquals(null, g.activity.extraView);

        // Then cards go by hold and by tap; a card that may not be played is not taken.
        boolean held = false, refused = false;
        // The loop ends only after one illegal card has been refused and one legal card has been
        // played by holding it. Each round first lets play reach the human's turn.
        while (!(held && refused)) {
            g.playAlong(g::selecting);
            int size = g.human.getCards().size();
            int illegal = g.firstCard(false, false);
            // A negative index means the hand has no such card this turn. A refused tap leaves
            // both the selecting state and the hand size unchanged.
            if (illegal >= 0) {
                g.doubleTapCard(illegal);
                idle();
                assertTrue(g.selecting());
                assertEquals(size, g.human.getCards().size());
                refused = true;
            }
            // If the first lookup finds nothing, the second lookup is used.
            int legal = g.firstCard(true, false) >= 0 ? g.firstCard(true, false) : g.firstCard(true, true);
            if (!held) {
                // A tap selects the card; held down again, it goes after two seconds.
                float[] p = g.cardPoint(legal);
                g.tapBoard(p[0], p[1]);
                long t = SystemClock.uptimeMillis();
                g.activity.boardView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
                // The hold is waited out for at most 200 rounds. Each round advances the looper
                // 100 ms and sleeps 50 ms of real time, so the game thread can take the card.
                for (int i = 0; i < 200 && g.selecting(); i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(50);
                }
                assertFalse(g.selecting());
                held = true;
            } else {
                g.doubleTapCard(legal);
            }
        }
    }

    private TextView resultBar() {
        View bar = g.activity.extraView;
        // This returns null while no bar is shown.
        return bar == null ? null : (TextView) bar.findViewById(R.id.message);
    }

    @Test
    public void dealsFollowToTheEndAndTheChartOpens() throws Exception {
        g = GameScreen.start(GameScreen.newGameIntent());
        g.pump(g::bidPanelShown, true);
        // 490 points are added to every player, so a game end is reached after only a few deals.
        for (Player2 p : g.state().players) p.getPlayerScore().addPoints(490);
        // The result of a played deal stays up until the player taps; a deal all passed has none.
        // A deal that ends the game all passed ends it without one.
        TextView result = null;
        // The loop stops at the first result bar, or when the activity finishes because an
        // all-passed deal ended the game.
        while (result == null && !g.activity.isFinishing()) {
            g.playAlong(() -> g.state().getPhase() == PhaseType.ENDDEAL || g.activity.isFinishing());
            g.pump(() -> resultBar() != null || g.state().getPhase() != PhaseType.ENDDEAL || g.activity.isFinishing(), false);
            result = resultBar();
        }
        // Either no bar appeared, or the bar that did appear has text.
        assertTrue(result == null || result.length() > 0);
        g.playAlong(g.activity::isFinishing);
        assertTrue(g.state().winnerIndex >= 0);
        // At the finish a winner index is set and GameChartActivity is started.
        Intent chart = shadowOf(g.activity).getNextStartedActivity();
        assertEquals(GameChartActivity.class.getName(), chart.getComponent().getClassName());
    }

    @Test
    public void backAsksToContinueQuitOrSave() throws Exception {
        g = GameScreen.start(GameScreen.newGameIntent());
        g.pump(g::bidPanelShown, true);
        g.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) GameScreen.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(g.activity.isFinishing());
        assertTrue(g.bidPanelShown());

        // A save file on the device (this game, written by the app's store) opens as the main menu
        // opens its only save; the restored game has the file as its slot.
        String file = SavedGameStore.newSaveFileName();
        // The game is saved under a fresh name, and the negative button quits. After the activity
        // finishes, exactly one save is listed.
        assertTrue(new SavedGameStore(g.activity).saveGame(file, SaveData.of(g.activity.controller)));
        g.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) GameScreen.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        g.pump(g.activity::isFinishing, false);
        assertEquals(1, SavedGameStore.listSaves(g.activity).size());
        g.controller.pause().stop().destroy();

        // The game is reopened from the file, with Stage.FAILED - 1 under LcsType and the file
        // name under FileName.
        g = GameScreen.start(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("com.calnozo.fhp.LcsType", Constants.Stage.FAILED - 1).putExtra("com.calnozo.fhp.FileName", file));
        // A restored game has nothing new to save until it moves on.
        g.playAlong(() -> g.state().unsaved);
        File saved = new File(g.activity.getFilesDir(), file);
        // Setting the time to 0 makes any later write show up as a newer modification time. The
        // positive button saves back to this same file, which then loads again.
        assertTrue(saved.setLastModified(0));
        g.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) GameScreen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        g.pump(g.activity::isFinishing, false);
        assertTrue(saved.lastModified() > 0);
        assertNotNull(new SavedGameStore(g.activity).loadGame(file));
    }
}
