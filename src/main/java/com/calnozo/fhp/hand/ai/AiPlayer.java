/*
 * Drives a computer-controlled seat: it scores every suit to choose a bid, builds a card-play
 * strategy object once a bid is made, and hands discards, card plays and suit picks to that
 * strategy. For plays and suit picks it falls back to a random legal choice when the strategy's
 * answer is unusable. onBid or refreshStrategy must run before any discard or play, because
 * chooseStrategy is what sets the strategy field. Each decision first sets a random deadline, then
 * waits on the controller for whatever time is left, so moves appear paced.
 */
package com.calnozo.fhp.hand.ai;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.SystemClock;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.Scorer;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.animation.HandLayout;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.game.phase.PhaseType;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.PlayerType;
import com.calnozo.fhp.start.Tweaks;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class AiPlayer extends Player2
{
	/**
	 * Indexed by the player type's ordinal in riskFactor.
	 */
	private static final float[] riskFactors = {.75f, .5f, .25f};
	/**
	 * Exponent for the bid noise, also indexed by type ordinal. A larger exponent pushes
	 * pow(random, exponent) toward zero: a draw of 0.5 adds 0.25 of the noise coefficient at 2f
	 * but only about 0.03 at 5f.
	 */
	private static final float[] noiseRanges = {2f, 3.5f, 5f};
	private HandChooser strategy;
	/**
	 * Used only for move delays, so pacing draws never shift the sequence that `random` gives the
	 * decisions.
	 */
	private Random delayRandom;
	Random random;
	Suit bidSuit;
	/**
	 * Seats after and before this one, recomputed in updateSeats; leftSeat feeds the flush-option
	 * bonus in chooseBid.
	 */
	int leftSeat;
	int rightSeat;

	public AiPlayer(String name, PlayerType playerType, GameState game, int seatIndex, HandLayout layout)
	{
		super(name, game, seatIndex, layout);
		type = playerType;
		delayRandom = new Random();
		random = new Random();
	}

	@Override
	public final void resetToDefault()
	{
		super.resetToDefault();
		updateSeats();
	}

	private void updateSeats()
	{
		// The seat is re-derived from this object's position in game.players, and both
		// neighbouring seats follow from it.
		seatIndex = CompatUtils.indexOfObject(game.players, this);
		leftSeat = GameState.nextSeat(seatIndex);
		rightSeat = GameState.prevSeat(seatIndex);
	}

	public final void refreshStrategy()
	{
		// Re-derives the seats, then rebuilds the strategy from the game's current bid; with no
		// bid yet, the old strategy is kept.
		updateSeats();
		Bid bid = game.currentBid;
		if (bid != null) {
			chooseStrategy(bid);
		}
	}

	@Override
	public final void onBid(Bid bid)
	{
		super.onBid(bid);
		chooseStrategy(bid);
	}

	private void chooseStrategy(Bid lastBid)
	{
		// A pass leaves both strategy and bidSuit unchanged. A null kind or a positive all-pass
		// gets BidAndPlayStrategy, and misere, open misere and negative all-pass each get their
		// own chooser. Any other kind keeps the previous strategy but still updates bidSuit.
		Bid.BidKind kind = lastBid.getKind();
		if (kind == Bid.BidKind.PASS) {
			return;
		}
		if (kind != null && kind != Bid.BidKind.ALLPASS_POS) {
			if (kind == Bid.BidKind.MISERE) {
				strategy = new BaseStrategy(this, game);
			}
			else if (kind == Bid.BidKind.MISERE_OPEN) {
				strategy = new CardPlayStrategy(this, game);
			}
			else if (kind == Bid.BidKind.ALLPASS_NEG) {
				strategy = new SmartChooser(this, game);
			}
		}
		else {
			strategy = new BidAndPlayStrategy(this, game);
		}
		bidSuit = lastBid.getSuit();
	}

	final float riskFactor()
	{
		return riskFactors[type.ordinal()];
	}

	@SuppressLint("DefaultLocale")
	@Override
	public final Bid chooseBid()
	{
		final int maxSingleBid = 10;
		// The deadline lies 50 to 450 ms ahead, and evaluation time counts against it, so a slow
		// evaluation shortens the final wait.
		final long startTime = SystemClock.elapsedRealtime() + randomDelay(9);
		BidAndPlayStrategy evaluator = new BidAndPlayStrategy(this, game);
		// eval[suit][scope] holds the strategy's value for that suit in each rank scope, so every
		// candidate trump reuses one table.
		float[][] eval = new float[GameConstants.MAX_SUIT_INDEX][GameState.RankScope.values().length];
		Suit[] suitSet = Suit.values();

		int lastBidder = game.bidderIndex;
		boolean mustBid = game.canPassTurn();
		boolean safe = game.settings.optionFlush.isEnabled();
		boolean verySafe = game.dealType == Tweaks.ModeOption.MODE_TWO;
		boolean aggressive = game.settings.optionRedeal.isEnabled();
		final Scorer scorer = game.bidRules;
		final int leaderIndex = game.currentIndex;

		final int minBid;
		// minBid is the score to beat: with another player leading, it is the leader's score plus
		// what their last bid scores; otherwise it is the best score among the other seats.
		if (leaderIndex >= 0 && leaderIndex != seatIndex) {
			Player2 leader = game.players[leaderIndex];
			minBid = leader.getPlayerScore().getScore() + scorer.scoreFor(leader.getLastBid());
		}
		else {
			// highest score among the other players
			int seat = GameState.nextSeat(seatIndex);
			int highest = Integer.MIN_VALUE;
			do {
				highest = Math.max(highest, game.players[seat].getPlayerScore().getScore());
				seat = GameState.nextSeat(seat);
			} while (seat != seatIndex);
			minBid = highest;
		}
		final int currentScore = playerScore.getScore();
		final float noiseRange = noiseRanges[type.ordinal()];

		new StringBuilder("EvaluateBid for ").append(playerScore.name);
		for (int s=0; s<GameConstants.MAX_SUIT_INDEX; ++s) {
			final Suit suit = suitSet[s];
			for (int scope=0; scope<eval[s].length; ++scope) {
				eval[s][scope] = evaluator.evaluateBid(suit, GameState.RankScope.values()[scope]);
			}
		}

		int bestScore = 0;
		Bid bidSuggest = null;
		float smallestShortfall = Float.MAX_VALUE;
		final int misereOpenBase = scorer.baseScore(Bid.BidKind.MISERE_OPEN);

		for (int s = 0; s < GameConstants.SUIT_COUNT; ++s) {
			final Suit trump = Bid.SUIT_ORDER[s];
			final int trumpIndex = trump.ordinal();
			final int cards = rankLists[trumpIndex].size();
			final int minLevel = lowestLevelFor(s);
			Suit leftSuit;
			int leftIndex;
			float adjustedEval;
			float suitEval;

			// A minLevel of 0 means no level from 6 to 10 is playable in this suit.
			if (minLevel < 6)
				continue;
			if (trump == Suit.NOSUIT) {
				// For no trump, a hand with no no-suit cards while jokers are off starts from
				// twice the bid scale minus 2; otherwise it starts at 1, before the per-suit
				// values are added.
				float checkEval = cards<=0 && !game.jokersEnabled ? (evaluator.getBidScale()*2-2) : 1;
				String.format("Joker evaluation:  %.1f", checkEval);
				suitEval = checkEval;
				leftSuit = null;
				leftIndex = -1;
			}
			else {
				// A suit with fewer than three cards is ruled out as trump.
				if (cards < 3)
					continue;
				if (noLeftBower) {
					suitEval = 0;
					leftSuit = null;
					leftIndex = -1;
				}
				else {
					leftSuit = trump.next();
					leftIndex = leftSuit.ordinal();
					suitEval = 0;
				}
			}
			int gaps = 0;
			for (int i = 0; i < GameConstants.MAX_SUIT_INDEX; ++i) {
				// With leftIndex of -1, no suit is scored as Adjacent.
				final GameState.RankScope scope = i==trumpIndex?GameState.RankScope.Trump : i==leftIndex?GameState.RankScope.Adjacent : GameState.RankScope.Other;
				final float value = eval[i][scope.ordinal()];
				// Suits worth under 1.25 count as gaps. No trump is dropped with more than one
				// gap, or with more than two when jokers are off and no-suit cards are held.
				if (value < 1.25f)
					++gaps;
				suitEval += value;
			}
			if (trump==Suit.NOSUIT) {
				if (gaps > (game.jokersEnabled || rankLists[Suit.NOSUIT.ordinal()].isEmpty() ? 1: 2)) {
					continue;
				}
			}
			String.format("Suit evaluation: [%s] = %.1f", trump.name(), suitEval);

			// With the flush option on, a random bonus of up to 0.9 is added when this seat was
			// the last bidder, or up to 0.4 when the left seat was.
			if (safe) {
				if (lastBidder == this.seatIndex) {
					suitEval += random.nextFloat()*0.9f;
				} else if (lastBidder == leftSeat) {
					suitEval += random.nextFloat()*0.4f;
				}
				String.format("After fist leades: [%s] = %.1f", trump.name(), suitEval);

			}
			adjustedEval = suitEval;

			if (adjustedEval < minLevel) {
				// Noise only lifts an evaluation that falls short. The base coefficient shrinks as
				// the level rises: minLevel 6 gives 2.8, 8 gives 1.4 and 10 gives 0.
				float noiseCoef = 2.8f * (maxSingleBid - minLevel) / (maxSingleBid-6);
				// When behind, the coefficient grows by 1.2 if a leader exists and minBid reaches
				// game.highScore. Otherwise it is capped by the deficit: 50 points behind caps it
				// at 0.5.
				if (minBid > currentScore) {
					if (leaderIndex >= 0 && minBid >= game.highScore) {
						noiseCoef *= 1.2f;
					}
					else {
						noiseCoef = Math.min((minBid-currentScore)*0.010f, noiseCoef);
					}
				}
				else if (verySafe) {
					noiseCoef *= 1.2f;
				}
				if (noiseCoef > 0) {
					adjustedEval += (float) Math.pow(random.nextDouble(), noiseRange) *noiseCoef;
				}
			}

			final int rawScore = scorer.rawScore(minLevel, s);
			if (adjustedEval >= minLevel) {
				// The called level is the whole part of the evaluation, capped at 10, so 7.8 calls
				// 7. Across suits, the suggestion with the highest raw score wins.
				int bidCallValue = Math.min((int) adjustedEval, 10);
				int bidScore;
				if (adjustedEval > minLevel) {
					bidScore = scorer.rawScore(bidCallValue, s);
				}
				else {
					bidScore = rawScore;
				}
				if (bidScore > bestScore) {
					bidSuggest = new Bid(bidCallValue, s);
					bestScore = bidScore;
				}
				if (bidCallValue > minLevel && !aggressive && game.penaltyRule == Tweaks.SpeedOption.SPEED_FAST
						&& game.currentIndex != seatIndex) {
					// draws and discards a random value
					random.nextFloat();
				}
			}
			else if (mustBid && bestScore<=0){
				// When a bid is required and nothing scoring above 0 has been found, the suit that
				// misses its lowest level by the least is kept as a fallback at that level.
				float shortfall = minLevel - adjustedEval;
				if (shortfall < smallestShortfall) {
					bidSuggest = new Bid(minLevel, s);
					smallestShortfall = shortfall;
				}
			}
		}

		// Open misere is tried only when no suit bid already scores at least its base.
		if (bestScore < misereOpenBase && game.canPlay(Bid.MISERE_OPEN_BID)) {
			BaseStrategy misere = new BaseStrategy(this, game);
			float misereEval = 0;
			for (Suit s : Suit.values())
				misereEval += misere.misereSuitValue(s);
			String.format("Total misere evaluation %1f", misereEval);

			float noiseCoef;
			// Noise is subtracted here because a lower misere total is better. The coefficient is
			// 3 when trailing a leader at or above highScore, the deficit times 0.005 capped at
			// 1.25 when otherwise behind (100 behind gives 0.5), and 0.8 when level or ahead.
			if (minBid > currentScore) {
				if (leaderIndex >= 0 && minBid >= game.highScore) {
					noiseCoef = 3;
				}
				else {
					noiseCoef = Math.min((minBid-currentScore)*0.005f, 1.25f);
				}
			}
			else {
				noiseCoef = 0.8f;
			}
			String.format("Misere range: %1f", noiseCoef);

			if (noiseCoef > 0) {
				misereEval -= ((float) Math.pow(random.nextDouble(), noiseRange)) *noiseCoef;
			}
			String.format("Final  misere evaluation %1f", misereEval);
			String.format("Misere threshold: %1f", misere.highThreshold);

			// At or below the low threshold the hand bids open misere. Between the two thresholds
			// it bids plain misere, if that is allowed and beats the current best.
			if (misereEval <= misere.lowThreshold) {
				bestScore = misereOpenBase;
				bidSuggest = Bid.MISERE_OPEN_BID;
			}
			else if (misereEval <= misere.highThreshold) {
				if (game.canPlay(Bid.MISERE_BID)) {
					final int misereBase = scorer.baseScore(Bid.BidKind.MISERE);
					if (bestScore < misereBase) {
						bidSuggest = Bid.MISERE_BID;
						bestScore = misereBase;
					}
				}
			}
		}

		// A fallback found only by shortfall may be dropped at random: a shortfall of 1.5 drops it
		// half the time, and a shortfall under 0.75 always keeps it.
		if (bidSuggest != null && bestScore<=0 && random.nextFloat() * smallestShortfall >= 0.75f) {
			bidSuggest = mustBid ? new Bid(6, 0) : null;
		}
		if (bidSuggest == null) {
			if (mustBid) {
				// Last resort: a level-6 bid in a random suit index when a bid is required,
				// otherwise a pass.
				bidSuggest = new Bid(6, random.nextInt(GameConstants.SUIT_COUNT));
			}
			else {
				bidSuggest = new Bid(Bid.BidKind.PASS);
			}
		}

		int remaining = (int) (startTime - SystemClock.elapsedRealtime());
		// remaining can be negative when evaluation overran the deadline. If waitForFlags returns
		// true, the bid is withdrawn and null is returned.
		return controller.waitForFlags(remaining) ? null : bidSuggest;
	}

	/**
	 * Returns the lowest level from 6 to 10 that the game accepts for the suit index, or 0 if none.
	 */
	private int lowestLevelFor(int suitIndex)
	{
		for (int i = 6; i <= 10; i++)
			if (game.canPlay(new Bid(i, suitIndex)))
				return i;
		return 0;
	}

	public final LinkedList<Rank> sortedRanks(Suit suit, GameState.RankScope scope)
	{
		// Starting from the suit's ranks, trump scope pushes the left bower, right bower and joker
		// to the front in turn, giving JOKER, RBOWER, LBOWER, then the rest.
		LinkedList<Rank> ranks = rankLists[suit.ordinal()].toLinkedList();
		switch (scope) {
		case Trump:
			if (!noLeftBower && rankLists[suit.next().ordinal()].contains(bowerRank))
				ranks.addFirst(Rank.LBOWER);
			if (ranks.remove(bowerRank))
				ranks.addFirst(Rank.RBOWER);
			if (rankLists[Suit.NO_SUIT.ordinal()].contains(Rank.JOKER))
				ranks.addFirst(Rank.JOKER);
			break;
		case Adjacent:
			// With left bowers in play, the bower rank leaves the adjacent suit, because trump
			// scope counts it as LBOWER.
			if (!noLeftBower)
				ranks.remove(bowerRank);
			break;
		default:
			break;
		}
		return ranks;
	}

	@Override
	public final int chooseCardToDiscard(int discardCount)
	{
		final long startTime = SystemClock.uptimeMillis() + randomDelay(8);
		// Needs a strategy already set by chooseStrategy. A true waitForFlags result returns -1
		// instead of a card index.
		PlayingCard discard = strategy.chooseDiscard();
		int remaining = (int) (startTime - SystemClock.uptimeMillis());
		return controller.waitForFlags(remaining) ? -1 : toCardIndex(discard, game.getCardFilter(PhaseType.DISCARD));
	}

	@Override
	public final int chooseCardToPlay()
	{
		final long startTime = SystemClock.uptimeMillis() + randomDelay(7);
		PlayingCard choice = null;
		GameState.CardFilter filter = game.getCardFilter(PhaseType.PLAY);
		List<PlayingCard> stillInHand = filteredCards(filter);

		// With a single legal card the strategy is skipped, and the random pick below returns that
		// card.
		if (stillInHand.size() > 1) {
			List<PlayingCard> trick = game.trick;
			switch (trick.size()) {
			case 0:
				// The lead flag is true unless the bid is no suit and the hand lacks the joker.
				choice = strategy.chooseLeadCard(game.currentBid.getSuit() != Suit.NO_SUIT || stillInHand.contains(PlayingCard.of(Suit.NOSUIT, Rank.JOKER)));
				break;
			case 1:
				choice = strategy.chooseFollowCard(trick.get(0));
				break;
			default:
				choice = strategy.chooseTrickCard(trick);
				break;
			}
			// A strategy card that is not among the legal cards is discarded, so the random
			// fallback picks instead.
			if (choice!=null && !stillInHand.contains(choice)) {
				new StringBuilder("Wrong card to play: ").append(choice);
				choice = null;
			}
		}
		if (choice == null) {
			choice = pickRandomCard(stillInHand);
		}
		int remaining = (int) (startTime - SystemClock.uptimeMillis());
		return controller.waitForFlags(remaining) ? -1 : toCardIndex(choice, filter);
	}

	private int toCardIndex(PlayingCard choice, GameState.CardFilter filter)
	{
		int index = indexOfCard(choice);
		// A card missing from the hand or rejected by the phase filter is replaced by a random
		// card that the filter accepts.
		if (index<0 || !filter.accepts(choice)) {
			new StringBuilder("Wrong card to play: ").append(index).append(". ").append(choice.toString());
			choice = pickRandomCard(filteredCards(filter));
			index = indexOfCard(choice);
		}
		return index;
	}

	private PlayingCard pickRandomCard(List<PlayingCard> stillInHand)
	{
		String prolog = describeState(stillInHand);
		// An empty list would make nextInt throw; the assertion message carries the bid, the trick
		// count and the hand.
		assert !stillInHand.isEmpty() : "Stuck" + prolog;
		PlayingCard choice = stillInHand.get(random.nextInt(stillInHand.size()));
		return choice;
	}

	private String describeState(List<PlayingCard> stillInHand)
	{
		StringBuilder prolog = new StringBuilder();
		prolog.append("Bid: ").append(game.currentBid.toString())
				.append(" Trick Ord: ").append(game.trickCount).append('\n');
		prolog.append("Cards:\n");
		for (PlayingCard c : stillInHand) {
			prolog.append(' ').append(c.toString());
		}
		return prolog.toString();
	}

	private int randomDelay(int max)
	{
		final int minDelay = 50;	// in ms
		// Gives multiples of 50 ms from 50 up to max times 50, so randomDelay(9) yields 50 to 450
		// ms.
		return (delayRandom.nextInt(max) + 1) * minDelay;
	}

	@Override
	public final boolean isHumanControlled()
	{
		return type == PlayerType.SMART || (type == PlayerType.AVERAGE && random.nextBoolean());
	}

	@Override
	public final String getStatusText(Resources resources)
	{
		return describe(resources, type, playerScore.name);
	}

	@Override
	public final int getNameResourceId()
	{
		return R.string.name_ai_player;
	}

	@Override
	public final Suit pickSuit(Set<Suit> allowed)
	{
		// The strategy's suit is used only if allowed contains it. Otherwise the pick is uniform
		// at random from allowed, which must be non-empty.
		Suit chosen = strategy.chooseSuit(allowed);
		if (chosen!=null && !allowed.contains(chosen)) {
			new StringBuilder("Invalid jokerSuit ").append(String.valueOf(chosen));
			chosen = null;
		}
		if (chosen == null){
			Suit[] choices = allowed.toArray(new Suit[allowed.size()]);
			chosen = choices[random.nextInt(choices.length)];
		}
		return chosen;
	}
}
