/*
 * Checks two choices that the computer strategies make for the player in seat 1. The game state is
 * set up as the bid phase leaves it, and cards are added straight to that player's hand. A
 * strategy is built over the player and the shared state, and each choice is read from the
 * player's own rank list for a suit. The random source is seeded so that any random step repeats
 * from run to run.
 */
package com.calnozo.fhp.hand.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.RankList;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.Player2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Random;

/** Choices the computer players' strategies make from their rank lists (kept highest first). */
@RunWith(RobolectricTestRunner.class)
public class ComputerChoicesTest {
    private GameState state;
    private AiPlayer ai;

    @Before
    public void setUp() {
        state = new GameState(RuntimeEnvironment.getApplication(), Constants.Stage.VALUE_3, 0, null, null);
        state.currentBid = new Bid(6, 0); // six spades
        for (Suit s : Suit.values()) state.rankLists[s.ordinal()] = state.rankListFor(s); // as the bid phase does
        // The cast expects players[1] to be an AiPlayer in this stage; reset runs before any card
        // is added and before its random source is replaced.
        ai = (AiPlayer) state.players[1];
        ai.reset();
        ai.random = new Random(1);
    }

    private RankList hold(Suit suit, Rank... ranks) {
        // Adds each card to the hand and returns the AI's rank list for that suit.
        for (Rank r : ranks) ai.addCard(PlayingCard.of(suit, r));
        return ai.getOwnRankList(suit);
    }

    @Test
    public void aSuitWhoseTopCardIsOursIsNeitherContestedNorOvertaken() throws Exception {
        // Holding the ace, the top card of hearts, leaves nothing to contest.
        RankList hearts = hold(Suit.HEARTS, Rank.ACE, Rank.SEVEN);
        assertFalse(new BaseStrategy(ai, state).shouldContest(Suit.HEARTS.ordinal(), hearts));

        // shouldOvertake is private, so it is reached by reflection; the parameter types must
        // match its declaration exactly or getDeclaredMethod throws NoSuchMethodException.
        Method overtake = CardPlayStrategy.class.getDeclaredMethod("shouldOvertake",
                Player2.class, int.class, RankList.class, RankList.class);
        overtake.setAccessible(true);
        // Even when the next player holds king, queen and eight, our ace means no overtake.
        RankList next = new RankList(Arrays.asList(Rank.KING, Rank.QUEEN, Rank.EIGHT));
        assertEquals(false, overtake.invoke(new CardPlayStrategy(ai, state),
                state.players[2], Suit.HEARTS.ordinal(), hearts, next));
    }

    @Test
    public void theSuitNamedIsTheOneWithFewestRanksAboveOurTopCard() {
        hold(Suit.DIAMONDS, Rank.KING);  // only the ace is above it
        hold(Suit.HEARTS, Rank.SEVEN);
        // Diamonds has one rank above our king and hearts has more above our seven, so diamonds is
        // chosen.
        assertEquals(Suit.DIAMONDS, new BidAndPlayStrategy(ai, state).chooseSuit(EnumSet.of(Suit.DIAMONDS, Suit.HEARTS)));
    }
}
