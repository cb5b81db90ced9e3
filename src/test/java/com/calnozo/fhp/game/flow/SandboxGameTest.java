package com.calnozo.fhp.game.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.ai.AiPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * A sandbox game (all three seats computer players) on the game screen. GameActivity is started as
 * NewSessionActivity starts a sandbox game; the environment check fails for this build, so its
 * onCreate makes a QUICK game, and the sandbox game the intent asks for is built here the way
 * onCreate builds one, before the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SandboxGameTest {
    private ActivityController<GameActivity> screen;

    /** With startScreen false the screen is only created, and the test lays out the board itself. */
    private GameController openSandbox(boolean startScreen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("com.calnozo.fhp.LcsType", Constants.Stage.VALUE_3 - 1);
        screen = Robolectric.buildActivity(GameActivity.class, intent).create();
        GameActivity activity = screen.get();
        FhpApp app = (FhpApp) activity.getApplication();
        GameState state = new GameState(activity, Constants.Stage.VALUE_3, 0, null, null);
        state.rollSkip();
        TableRenderer renderer = new TableRenderer(activity, app.gameController, activity.controller.renderer.boardView, state);
        GameController controller = new GameController(activity, app.config, state, renderer);
        controller.initPhases();
        renderer.updateInfoText();
        renderer.refreshState();
        controller.refreshSettings();
        activity.controller = controller;
        if (startScreen) {
            screen.start().resume().visible();
        } else {
            // What the screen's layout listener does once the board has its size.
            renderer.boardView.layout(0, 0, 480, 720);
            renderer.boardView.resizeBuffers();
            controller.relayout();
        }
        return controller;
    }

    /** Taps the board (which ends each wait) while the game thread runs, until done() or the limit. */
    private static void tapWhile(GameController c, Thread worker, long limitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + limitMs;
        while (worker.isAlive() && System.currentTimeMillis() < end) {
            c.requestRedraw();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertTrue("game thread still running", !worker.isAlive());
    }

    private static boolean runPhase(final GameController c, final int phase) throws InterruptedException {
        final boolean[] aborted = new boolean[1];
        Thread worker = new Thread(() -> aborted[0] = c.switchPhase(phase));
        worker.start();
        tapWhile(c, worker, 60000);
        return aborted[0];
    }

    private static void assertDeckComplete(GameState s) {
        Set<PlayingCard> all = new HashSet<>(s.roundManager.getCards());
        int count = s.roundManager.getCards().size();
        for (Player2 p : s.players) {
            all.addAll(p.getCards());
            count += p.getCards().size();
        }
        assertEquals(GameConstants.CARD_COUNT, count);
        assertEquals(count, all.size());
    }

    @Test
    public void aDealRunsThroughEveryPhase() throws InterruptedException {
        GameController c = openSandbox(false);
        GameState s = c.state;
        int kitty = s.settings.optionNoJoker.isEnabled() ? 2 : 3;
        for (int deal = 0; deal < 12; deal++) {
            assertTrue(s.players[0] instanceof AiPlayer);
            runPhase(c, 0);
            for (Player2 p : s.players) assertEquals(10, p.getCards().size());
            assertEquals(kitty, s.roundManager.getCards().size());
            assertDeckComplete(s);
            assertEquals(GameState.nextSeat(s.bidderIndex), s.turnIndex);

            runPhase(c, 1);
            Bid bid = s.currentBid;
            int declarer = s.currentIndex;
            int before = declarer < 0 ? 0 : s.players[declarer].getPlayerScore().getScore();
            int tallies = s.tallies.size();
            for (int phase = 2; phase <= 4; phase++) runPhase(c, phase);
            if (bid.isPassing()) {
                for (int phase = 5; phase <= 6; phase++) runPhase(c, phase);
                s.bidderIndex = GameState.nextSeat(s.bidderIndex);
                continue;
            }
            // The declarer took the kitty and discarded back to its size; all ten tricks were played.
            assertEquals(kitty, s.roundManager.getCards().size());
            int tricks = 0;
            for (Player2 p : s.players) tricks += p.getTakenTricks();
            assertEquals(10, tricks);

            runPhase(c, 5);
            GameState.Outcome outcome = s.outcome;
            int delta = s.players[declarer].getPlayerScore().getScore() - before;
            int defenders = 0;
            for (int i = 0; i < 3; i++) if (i != declarer) defenders += s.players[i].getPlayerScore().collectedPoints;
            if (outcome == GameState.Outcome.SLAM) assertEquals(250, delta);
            else if (outcome == GameState.Outcome.SUCCESS) assertEquals(s.bidRules.scoreFor(bid), delta);
            else assertEquals(-s.bidRules.scoreFor(bid), delta);
            if (bid.getKind() == null) assertEquals(10 * (10 - s.players[declarer].getTakenTricks()), defenders);
            assertEquals(tallies + 1, s.tallies.size());
            return;
        }
        throw new AssertionError("every deal was passed");
    }

    @Test
    public void aSandboxGameIsPlayedToItsEndByTheComputerPlayers() throws InterruptedException {
        GameController c = openSandbox(true);
        // The screen starts the game thread 200 ms after its first draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        long end = System.currentTimeMillis() + 300000;
        while (!screen.get().isFinishing() && System.currentTimeMillis() < end) {
            c.requestRedraw();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertTrue(screen.get().isFinishing());
        GameState s = c.state;
        assertTrue(s.winnerIndex >= 0);
        assertTrue(s.tallies.size() > 0);
        int best = Integer.MIN_VALUE, worst = Integer.MAX_VALUE;
        for (Player2 p : s.players) {
            best = Math.max(best, p.getPlayerScore().getScore());
            worst = Math.min(worst, p.getPlayerScore().getScore());
        }
        assertTrue(best >= 500 || worst <= -500);
        // No bonus row and no chart for a sandbox game.
        assertEquals(null, shadowOf(screen.get()).getNextStartedActivity());
    }
}
