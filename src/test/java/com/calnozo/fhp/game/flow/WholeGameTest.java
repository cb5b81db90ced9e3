package com.calnozo.fhp.game.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calnozo.fhp.R;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.GameScreen;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.menu.GameChartActivity;
import com.calnozo.fhp.menu.RoundSummary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

/**
 * A whole game, started as the app starts one (a QUICK game, the licence check failing here): the
 * player passes every bid and plays a legal card when asked, the two computer players do the rest,
 * deal after deal from 0 points until a seat reaches +500 or -500 and the chart opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WholeGameTest {
    private GameScreen g;

    @After
    public void tearDown() {
        if (g != null && !g.activity.isDestroyed()) g.controller.pause().stop().destroy();
    }

    @Test
    public void dealsArePlayedByTheRulesUntilTheGameEnds() throws Exception {
        g = GameScreen.start(GameScreen.newGameIntent());
        GameState s = g.state();
        int kitty = s.settings.optionNoJoker.isEnabled() ? 2 : 3;
        for (int deal = 1; ; deal++) {
            assertTrue("no end of the game after 100 deals", deal <= 100);
            g.playAlong(() -> g.bidPanelShown() || g.activity.isFinishing());
            if (g.activity.isFinishing()) break;

            // The player's first bid: 10 cards each, all distinct; bidding began after the dealer, so
            // only the seats between the dealer and the player have bid.
            Set<PlayingCard> cards = new HashSet<>(s.kittyHand.getCards());
            assertEquals(kitty, cards.size());
            for (int i = 0; i < 3; i++) {
                Player2 p = s.players[i];
                assertEquals(10, p.getCards().size());
                cards.addAll(p.getCards());
                assertEquals(i > s.bidderIndex, p.getLastBid() != null);
            }
            assertEquals(30 + kitty, cards.size());

            // At the player's first card the declarer, if any, has discarded back to the kitty's size.
            g.tapInPanel(g.activity.extraView.findViewById(R.id.btnPass));
            g.playAlong(() -> g.selecting() || g.bidPanelShown() || g.activity.isFinishing());
            if (g.selecting()) assertEquals(kitty, s.kittyHand.getCards().size());
        }

        // One tally row for each deal: ten tricks, the declarer won or lost the table's score for
        // the bid (250 for a slam), the others took 10 a trick (every seat, when all passed).
        int rows = s.tallies.size() - 1;
        for (int d = 0; d < rows; d++) {
            RoundSummary row = s.tallies.get(d);
            Bid bid = Bid.decode(row.bid);
            int declarer = row.scoreIndex;
            assertEquals(d, row.deal);
            assertEquals(10, row.tricksWon[0] + row.tricksWon[1] + row.tricksWon[2]);
            if (declarer >= 0) {
                int taken = row.tricksWon[declarer];
                boolean made = bid.getKind() == null ? taken >= bid.level : taken == 0;
                int score = made && taken == 10 && s.bidRules.isTerminal(bid) ? 250 : s.bidRules.scoreFor(bid);
                assertEquals(made ? score : -score, row.points[declarer]);
            }
            for (int i = 0; i < 3; i++) {
                if (i != declarer && (bid.getKind() == null || bid.getKind() == Bid.BidKind.ALLPASS_POS))
                    assertEquals(10 * row.tricksWon[i], row.points[i]);
            }
        }

        // A winner, picked at +500 or when a seat fell to -500; with the winner's 250 bonus row
        // the tallies add up to each seat's score, and the chart opens.
        int winner = s.winnerIndex;
        assertTrue(winner >= 0);
        int[] scores = new int[3];
        for (int i = 0; i < 3; i++) scores[i] = s.players[i].getPlayerScore().getScore();
        assertTrue(s.endIndex >= 0 ? scores[s.endIndex] <= -500 : scores[winner] - 250 >= 500);
        RoundSummary bonus = s.tallies.get(rows);
        assertEquals(winner, bonus.scoreIndex);
        assertEquals(250, bonus.points[winner]);
        for (int i = 0; i < 3; i++) {
            for (RoundSummary row : s.tallies) scores[i] -= row.points[i];
            assertEquals(0, scores[i]);
        }
        Intent chart = shadowOf(g.activity).getNextStartedActivity();
        assertEquals(GameChartActivity.class.getName(), chart.getComponent().getClassName());
    }
}
