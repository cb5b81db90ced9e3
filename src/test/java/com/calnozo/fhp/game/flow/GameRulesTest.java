/*
 * Checks rule logic straight on a GameState built in setUp, with no activity running: bid values
 * and which bids may follow, which cards the PLAY filter accepts and which seat takes a trick, how
 * tricks taken turn into an outcome, how pickWinner chooses from alertQueue and scores, and that
 * the skip allowance comes back from a save. Each test sets by hand the fields the checked method
 * reads (currentBid, turnIndex, trick, leadIndex, takenTricks) before calling it, so the order of
 * those assignments matters.
 */
package com.calnozo.fhp.game.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.phase.PhaseType;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.start.Tweaks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

/** The rules as GameState, Bid, Scorer and EventQueue apply them, on a fresh sandbox state. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    /**
     * Rebuilt before every test by setUp, so fields changed by one test never reach the next.
     */
    private GameState state;

    @Before
    public void setUp() {
        // No saved map here, unlike the restore in unlimitedSkipsSurviveASave, which passes
        // Stage.RESTORED, -1, a slot name and the map.
        state = new GameState(RuntimeEnvironment.getApplication(), Constants.Stage.VALUE_3, 0, null, null);
    }

    private static PlayingCard card(Suit suit, Rank rank) {
        return PlayingCard.of(suit, rank);
    }

    /**
     * Works on the seat's own Player2 in state.players, so the filter and the bids see these
     * cards; reset first makes each call replace the hand, which the no-trumps part relies on when
     * it refills seat 2 twice.
     */
    private Player2 hand(int seat, PlayingCard... cards) {
        Player2 p = state.players[seat];
        p.reset();
        for (PlayingCard c : cards) p.addCard(c);
        return p;
    }

    @Test
    public void biddingAcceptsOnlyHigherBidsAndForcesTheDealer() {
        // Default table (Modern): 6 spades 40 ... +100 a level; misère 250, open misère 500.
        assertEquals(40, state.bidRules.scoreFor(new Bid(6, 0)));
        // Ten no-trumps is 40 for six spades, plus 4 levels at 100, plus 4 columns at 20 (as six
        // hearts at 100 and seven clubs at 160 show): 40 + 400 + 80 = 520.
        assertEquals(520, state.bidRules.scoreFor(new Bid(10, 4)));
        assertEquals(250, state.bidRules.scoreFor(Bid.MISERE_BID));

        // Seat 1 holds the standing bid and seat 2 is asked, so each canPlay below is judged
        // against 140.
        state.currentBid = new Bid(7, 0); // 7 spades, 140
        state.currentIndex = 1;
        state.turnIndex = 2;
        assertFalse(state.canPlay(new Bid(6, 3)));  // 6 hearts, 100
        // An equal bid is refused; only a higher score passes.
        assertFalse(state.canPlay(new Bid(7, 0)));
        assertTrue(state.canPlay(new Bid(7, 1)));   // 7 clubs, 160
        assertTrue(state.canPlay(Bid.MISERE_BID));  // 250 over 140
        assertTrue(state.canPlay(new Bid(Bid.BidKind.PASS)));

        // The dealer may not pass a hand nobody bid on when all-pass means "the dealer bids".
        state.dealType = Tweaks.ModeOption.MODE_THREE;
        // With no standing bid, the pass is refused only while turnIndex is on bidderIndex; one
        // seat on it is accepted again.
        state.currentBid = null;
        state.turnIndex = state.bidderIndex;
        assertFalse(state.canPlay(new Bid(Bid.BidKind.PASS)));
        state.turnIndex = GameState.nextSeat(state.bidderIndex);
        assertTrue(state.canPlay(new Bid(Bid.BidKind.PASS)));
    }

    @Test
    public void tricksFollowSuitMustTrumpAndGoToTheRightSeat() {
        Bid hearts = new Bid(6, 3);
        state.currentBid = hearts;
        Player2 left = hand(1, card(Suit.CLUBS, Rank.NINE), card(Suit.HEARTS, Rank.SEVEN));
        Player2 right = hand(2, card(Suit.SPADES, Rank.ACE), card(Suit.HEARTS, Rank.EIGHT),
                card(Suit.DIAMONDS, Rank.JACK), card(Suit.HEARTS, Rank.JACK), card(Suit.NOSUIT, Rank.JOKER));
        // onBid must run before getOwnRankList, since it moves the jack of diamonds and the joker
        // under hearts and leaves diamonds empty.
        right.onBid(hearts);
        // Both jacks of the trump colour and the joker join the trump suit.
        assertEquals(Arrays.asList(Rank.JOKER, Rank.RBOWER, Rank.LBOWER, Rank.EIGHT),
                right.getOwnRankList(Suit.HEARTS).ranks);
        assertTrue(right.getOwnRankList(Suit.DIAMONDS).isEmpty());

        state.trickCount = 0;
        state.trick.clear();
        state.trick.add(card(Suit.CLUBS, Rank.KING));
        // Fetched once but asked again after turnIndex, optionTurn, currentBid and seat 2's hand
        // change, so its answers follow the live state.
        GameState.CardFilter play = state.getCardFilter(PhaseType.PLAY);
        // Seat 1 holds a club, so it must follow the king of clubs and may not play its heart.
        state.turnIndex = 1;
        assertTrue(play.accepts(card(Suit.CLUBS, Rank.NINE)));
        assertFalse(play.accepts(card(Suit.HEARTS, Rank.SEVEN)));
        state.turnIndex = 2;
        // Seat 2 has no club: any card goes until optionTurn is set, then only a trump.
        assertTrue(play.accepts(card(Suit.SPADES, Rank.ACE)));
        state.settings.optionTurn.setBooleanValue(true);
        assertFalse(play.accepts(card(Suit.SPADES, Rank.ACE)));
        assertTrue(play.accepts(card(Suit.HEARTS, Rank.EIGHT)));

        // With seat 0 leading, the listed cards belong to seats 0, 1, 2, so the seven of hearts at
        // seat 1 beats the ace of clubs at seat 2.
        state.leadIndex = 0;
        assertEquals(1, hearts.findWinningSeat(state, Arrays.asList(card(Suit.CLUBS, Rank.KING),
                card(Suit.HEARTS, Rank.SEVEN), card(Suit.CLUBS, Rank.ACE))));
        assertEquals(2, hearts.findWinningSeat(state, Arrays.asList(card(Suit.CLUBS, Rank.KING),
                card(Suit.SPADES, Rank.ACE), card(Suit.CLUBS, Rank.ACE))));
        assertEquals(2, hearts.findWinningSeat(state, Arrays.asList(card(Suit.HEARTS, Rank.ACE),
                card(Suit.HEARTS, Rank.RBOWER), card(Suit.HEARTS, Rank.JOKER))));

        // No trumps: the joker may go only on a suit its holder cannot follow, and then wins.
        Bid noTrumps = new Bid(6, 4);
        state.currentBid = noTrumps;
        // Seat 2 could follow the king of clubs still in the trick, so the joker is refused; with
        // only a spade beside it, it is accepted.
        hand(2, card(Suit.CLUBS, Rank.TEN), card(Suit.NOSUIT, Rank.JOKER));
        assertFalse(play.accepts(card(Suit.NOSUIT, Rank.JOKER)));
        hand(2, card(Suit.SPADES, Rank.TEN), card(Suit.NOSUIT, Rank.JOKER));
        assertTrue(play.accepts(card(Suit.NOSUIT, Rank.JOKER)));
        assertEquals(1, noTrumps.findWinningSeat(state, Arrays.asList(card(Suit.CLUBS, Rank.ACE),
                card(Suit.NOSUIT, Rank.JOKER), card(Suit.CLUBS, Rank.KING))));
    }

    @Test
    public void contractOutcomeAndTheWinnerPicks() {
        state.currentBid = new Bid(8, 0);
        state.currentIndex = 0;
        // Reset so evaluateResult judges from the bid and takenTricks, not from an earlier
        // outcome.
        state.outcome = GameState.Outcome.UNKNOWN;
        state.trickCount = 5;
        state.players[0].getPlayerScore().takenTricks = 2;
        assertEquals(GameState.Outcome.FAIL, state.evaluateResult());
        state.players[0].getPlayerScore().takenTricks = 8;
        assertEquals(GameState.Outcome.SUCCESS, state.evaluateResult());
        state.trickCount = 10;
        state.players[0].getPlayerScore().takenTricks = 10;
        assertEquals(GameState.Outcome.SLAM, state.evaluateResult());
        // Under misère a single trick taken by the declarer is already a FAIL.
        state.currentBid = Bid.MISERE_BID;
        state.players[0].getPlayerScore().takenTricks = 1;
        assertEquals(GameState.Outcome.FAIL, state.evaluateResult());

        // Seats that reached 500 queue by deal, trick, then higher score; the first one wins.
        state.alertQueue.insert(1, 0, 510);
        state.alertQueue.insert(2, 1, 530);
        // Seat 2 at 530 comes before seat 1 at 510.
        assertEquals(2, state.pickWinner(0));
        // A seat that falls back below 500 leaves the queue.
        assertTrue(state.alertQueue.removeIndex(2));
        assertEquals(1, state.pickWinner(0));
        // Without a queue, the best other seat wins when seat 0 falls to -500.
        state.alertQueue.removeIndex(1);
        state.players[1].getPlayerScore().addPoints(200);
        state.players[2].getPlayerScore().addPoints(300);
        // With the queue empty, seat 2 at 300 beats seat 1 at 200.
        assertEquals(2, state.pickWinner(0));
    }

    @Test
    public void unlimitedSkipsSurviveASave() {
        state.rollSkip();
        state.outcome = GameState.Outcome.UNKNOWN;
        HashMap<String, Serializable> saved = new HashMap<>();
        state.saveState(saved);
        // The same map takes both the state and the settings, as a saved game holds them, before
        // the restoring constructor reads it.
        state.settings.putValues(saved);
        GameState restored = new GameState(RuntimeEnvironment.getApplication(), Constants.Stage.RESTORED, -1, "slot", saved);
        assertEquals(Integer.MAX_VALUE, restored.skipAllowance);
    }
}
