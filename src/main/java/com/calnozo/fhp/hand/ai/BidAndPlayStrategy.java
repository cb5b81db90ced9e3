/*
 * Picks bids, discards, trump suits and cards to lead, follow or add to a trick for one seat,
 * using the shared GameState and the seat's view of its own and remaining ranks. Each card choice
 * builds a PlayingCardWeights table, adding each candidate card with a weight, and passes it to
 * chooseWeighted. estimateTricks is the common core: it merges one suit's own ranks against the
 * ranks held elsewhere and returns a fractional trick count. Several methods call it with and
 * without the last (lowest) own rank to price that single card. addSideCardWeights supplies
 * off-suit weights when a hand cannot or does not follow or trump.
 */
package com.calnozo.fhp.hand.ai;

import com.calnozo.common.ReverseIterator;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.RankList;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.Player2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Declares no fields of its own, so each call reads the current trick, bid and seat indices fresh
 * from the gameState and view it inherits from HandChooser.
 */
public final class BidAndPlayStrategy extends HandChooser {

	public BidAndPlayStrategy(AiPlayer player, GameState state) {
		super(player, state);
	}

	/**
	 * toLinkedList returns a LinkedList, so this resolves straight to the consuming overload, the
	 * most specific match.
	 */
	private static float estimateTricks(RankList ownRanks, RankList opponentRanks, boolean isTrump) {
		return estimateTricks(ownRanks.toLinkedList(), opponentRanks, isTrump);
	}

	/**
	 * Copies the list first, so callers that cast a LinkedList to List, as the follow, trick and
	 * side-card code does, keep their list intact.
	 */
	private static float estimateTricks(List<Rank> ownRanks, RankList opponentRanks, boolean isTrump) {
		return estimateTricks(new LinkedList<>(ownRanks), opponentRanks, isTrump);
	}

	/**
	 * Estimates the tricks our ranks can take against the given opponent ranks.
	 * The passed list is consumed.
	 */
	private static float estimateTricks(LinkedList<Rank> ownRanks, RankList opponentRanks, boolean isTrump) {

		// An empty own list yields 0. With no opponent ranks, every own rank counts as a full
		// trick, so three ranks give 3.0.
		int count = ownRanks.size();
		if (count == 0) return 0.0f;

		final int otherCount = opponentRanks.size();
		if (otherCount <= 0) return count;

		// otherCardsLeft is a fractional count of opponent cards still in play. Each step of 2 -
		// 2^(1 - n) removes between one and two of them: n = 3 drops to 1.25, and n = 1 drops to
		// 0.
		float otherCardsLeft = otherCount;
		final int cardsLeft = otherCount + count;
		// Trump raises the factor used for probabilities and for shrinking weight from 0.5 to
		// 0.75.
		final float winnerAbilityDelta = isTrump ? 0.75f : 0.5f;

		final Iterator<Rank> otherRanks = opponentRanks.iterator();
		// This cursor is shared across rounds and only moves forward, so the merge needs both
		// lists ordered the same way, highest first.
		Rank otherRank = otherRanks.next();

		// weight scales every later trick, starts at 1 and is multiplied down whenever an opponent
		// rank outranks ours.
		float tricks = 0.0f, weight = 1.0f;

		while (count > 0 && otherCardsLeft > 0.0f) {

			final Rank myRank = ownRanks.removeFirst();
			--count;

			float reduced = otherCardsLeft;

			// Count the opponent ranks above our current rank
			int extra = 0;
			// Stops early when the decayed count reaches zero or the opponent ranks run out.
			// reduced is then forced to 0, which also ends the outer loop after this round.
			while (otherRank.compareTo(myRank) > 0) {
				++extra;
				reduced -= 2.0f - Math.pow(2.0, 1.0f - reduced);
				if (reduced <= 0.0f || !otherRanks.hasNext()) {
					reduced = 0.0f;
					break;
				}
				otherRank = otherRanks.next();
			}

			// With no opponent rank above ours, this scores a full weighted trick. It adds a share
			// of the missing weight when fewer than one opponent card remains.
			if (extra <= 0) {
				tricks += weight;
				if (reduced < 1.0f) tricks += (1.0f - weight) * (1.0f - reduced);
				otherCardsLeft = reduced;
				otherCardsLeft -= 2.0f - Math.pow(2.0, 1.0f - reduced);
			} else if (extra <= 1) {
				// With one rank above us and no own rank left to spend, this adds half our share
				// of cardsLeft. For example, 5 cards with 3 opponent cards left add 2 * 0.5 / 5 =
				// 0.2.
				if (count <= 0) {
					return tricks + (cardsLeft - otherCardsLeft) * 0.5f / cardsLeft;
				}

				// The last own rank is spent against the lost trick. If it still outranks the
				// current opponent rank, the trick scores the average of probability and 1.
				final Rank topRank = ownRanks.removeLast();
				--count;

				float probability = winnerAbilityDelta;
				// With half an opponent card or less remaining, probability moves toward 1. A
				// trump with reduced 0.2 gives 0.75 + 0.25 * 0.8 = 0.95.
				if (reduced <= 0.5f) {
					probability += (1.0f - winnerAbilityDelta) * (1.0f - reduced);
				}

				tricks += (topRank.compareTo(otherRank) > 0 ? (probability + 1.0f) * 0.5f : probability) * weight;
				weight *= probability;

				otherCardsLeft = reduced;
				otherCardsLeft -= 2.0f - Math.pow(2.0, 1.0f - reduced);
			} else {

				// With two or more opponent ranks above, this rank answers one of them and extra -
				// 1 own ranks are dropped from the end to answer the rest.
				extra = extra - 1;
				// With too few own ranks left, the estimate stops. count is zeroed so the final
				// return adds nothing more.
				if (count >= extra) {
					// Only discharge if there is room
					while (--extra >= 0) {
						ownRanks.removeLast();
						--count;
					}
					weight *= winnerAbilityDelta;
					// The bonus halves for every remaining opponent card, so 2 opponent cards give
					// weight * 2^-3.
					tricks += weight * Math.pow(2.0, -otherCardsLeft - 1.0f);
					otherCardsLeft = reduced;
					otherCardsLeft -= 2.0f - Math.pow(2.0, 1.0f - reduced);
				} else {
					otherCardsLeft = reduced;
					count = 0;
				}
			}
		}

		// Own ranks left after the opponents are used up each add the current weight.
		return tricks + count * weight;
	}

	final float evaluateBid(Suit suit, GameState.RankScope scope) {
		final LinkedList<Rank> ownRanks = view.sortedRanks(suit, scope);
		final RankList opponentRanks = excludeRanks(suit, ownRanks, scope);

		// excludeRanks must run before this call, because estimateTricks removes ranks from the
		// LinkedList that sortedRanks returned. The result adds opponentRanks.size() times
		// valueScale to the estimate.
		final float ownCount = estimateTricks(ownRanks, opponentRanks, scope == GameState.RankScope.Trump);
		final float result = opponentRanks.size() * valueScale + ownCount;

		String.format("Bid evaluation [%s, %s]: pure : %.1f, extended : %.1f", suit.name(), scope.name(),
				Float.valueOf(ownCount), Float.valueOf(result));
		return result;
	}

	/**
	 * Returns 0 whenever jokers are enabled. The cast makes the ratio of SLOT_COUNT to CARD_COUNT
	 * - 10 a float division, not an integer one.
	 */
	public final float getBidScale() {
		if (gameState.jokersEnabled) {
			return 0.0f;
		}
		return (float) GameConstants.SLOT_COUNT / (GameConstants.CARD_COUNT - 10);
	}

	/**
	 * Scores each non-trump card by the estimated tricks its suit loses without it. The scores are
	 * then inverted so the cheapest cards get the highest weight.
	 */
	@Override
	final PlayingCard chooseDiscard() {

		final Suit trumpSuit = gameState.currentBid.getSuit();

		final Suit[] suits = Suit.values();
		final PlayingCardWeights weights = new PlayingCardWeights(GameConstants.SLOT_COUNT + 10);
		float maximumWeight = Float.MIN_VALUE;

		// Cards of the trump suit and empty suits are never candidates.
		for (int suitIndex = 0; suitIndex < GameConstants.SUIT_COUNT; ++suitIndex) {

			final Suit checkSuit = suits[suitIndex];
			if (checkSuit == trumpSuit) continue;

			final RankList ownRanks = view.getOwnRankListAt(suitIndex);
			if (ownRanks.isEmpty()) continue;

			final RankList checkCards = ownRanks.copy();
			final RankList opponentRanks = view.mergeRankList(checkSuit, checkCards);

			// baseTricks minus minusRemovedTricks is the value of the suit's last rank; for
			// example, 1.6 - 1.1 gives 0.5.
			final float baseTricks = estimateTricks(checkCards, opponentRanks, false);

			int lastCardIndex = checkCards.size() - 1;
			Rank removed = checkCards.removeAt(lastCardIndex);
			final float minusRemovedTricks = estimateTricks(checkCards, opponentRanks, false);

			float deltaTricks = baseTricks - minusRemovedTricks;
			String.format("Tricks for %s: full = %.1f, reduced: %.1f, removed: %s", checkSuit.name(),
					Float.valueOf(baseTricks), Float.valueOf(minusRemovedTricks), removed.name());

			int playerIndex = view.seatIndex;
			final Player2[] players = gameState.players;
			// Visits every other seat once and stops on returning to ours. Each seat judged
			// SUIT_STRONG in this suit multiplies the delta by 0.85, so two such seats leave
			// 0.7225 of it.
			while ((playerIndex = GameState.nextSeat(playerIndex)) != view.seatIndex) {
				if (players[playerIndex].levelFor(view, suitIndex) == Player2.Level.SUIT_STRONG) {
					deltaTricks *= 0.85f;
				}
			}

			maximumWeight = Math.max(maximumWeight, deltaTricks);

			// Walks the opponent ranks from the low end, so the first one at or above removed is
			// the lowest rank that separates our cards.
			final Iterator<Rank> opponentIterator = ReverseIterator.reverseIterator(opponentRanks.ranks);

			// Skip the opponent ranks below our lowest rank
			Rank nextOpponent;
			do {
				nextOpponent = nextOrNull(opponentIterator);
			} while (nextOpponent != null && nextOpponent.compareTo(removed) < 0);

			// removed and each next higher own rank share the same delta while no opponent rank
			// lies between them. At least one card per suit is always added.
			do {
				weights.addCard(checkSuit, removed, deltaTricks);
				if (lastCardIndex <= 0) break;
				--lastCardIndex;
				removed = checkCards.removeAt(lastCardIndex);
			} while (nextOpponent == null || removed.compareTo(nextOpponent) <= 0);
		}

		// Inverts each score against the largest delta: deltas 0.2 and 0.9 become 0.7 and 0.0, so
		// the card whose loss costs most gets no weight.
		for (WeightedList.Entry entry : weights) {
			entry.value = maximumWeight - entry.value;
		}

		return chooseWeighted(weights);
	}

	/**
	 * Weights lead candidates suit by suit. Cards that can be led are top cards nobody else beats,
	 * runs just below the top, or a flat value when the suit offers neither.
	 */
	@Override
	final PlayingCard chooseLeadCard(boolean allowsJoker) {

		final PlayingCardWeights weights = new PlayingCardWeights();

		for (final Suit suit : Suit.values()) {
			// The no-suit entry is only considered when allowsJoker is set.
			if (suit == Suit.NOSUIT && !allowsJoker) continue;

			final Suit mySuit = view.bidSuit;
			final boolean isMySuit = suit == mySuit;
			final RankList ownRanks = view.getOwnRankListAt(suit.ordinal());

			if (ownRanks.isEmpty()) continue;
			final int playerIndex = gameState.currentIndex;

			boolean weAreLeading = false;
			boolean rightIsVoid = false;
			Player2 nextPlayerModel = null;
			boolean currentIsVoid = false;

			// A negative currentIndex leaves every seat flag false. When we lead, the right seat
			// counts as void if known void, or half the time if maybe void.
			if (playerIndex >= 0) {
				weAreLeading = playerIndex == view.seatIndex;
				if (weAreLeading) {
					final int rightSuitLevel = gameState.players[view.rightSeat].levelOf(view, suit);
					rightIsVoid = rightSuitLevel == Player2.Level.SUIT_VOID
							|| rightSuitLevel == Player2.Level.SUIT_MAYBE_VOID && view.random.nextBoolean();
				} else {
					nextPlayerModel = gameState.players[playerIndex];
					// A current seat at its maximum level for this suit sends the suit straight to
					// the flat fallback weights.
					currentIsVoid = nextPlayerModel.isAtMaxLevel(view, suit);
				}
			}

			float leadingCardScalar = 0.0f;

			if (!currentIsVoid) {

				final RankList mergedCards = view.mergeRankList(suit, ownRanks);
				if (!mergedCards.isEmpty()) {

					final Iterator<Rank> merged = mergedCards.iterator();
					final Rank mergedRank = merged.next();

					final Iterator<Rank> ranks = ownRanks.iterator();
					Rank ownRank = ranks.next();

					// Guards get full weight only when we lead our own bid suit; otherwise they
					// get 0.5.
					final float guardScalar = isMySuit && weAreLeading ? 1.0f : 0.5f;
					int countGuards = 0;

					// Count our ranks above the highest other rank
					while (ownRank != null && ownRank.compareTo(mergedRank) > 0) {
						weights.addCard(suit, ownRank, guardScalar);
						++countGuards;
						ownRank = ranks.hasNext() ? ranks.next() : null;
					}

					if (countGuards > 0) {
						// A single guard gets a low weight unless leading it makes sense
						if (countGuards <= 1
								&& (mySuit == Suit.NO_TRUMP || !isMySuit
										|| ownRanks.size() < mergedCards.size() * (countSuitLeads(suit) > 0 ? 1.0f : 1.2f))
								&& (merged.hasNext() || weAreLeading && (mySuit == Suit.NO_TRUMP || view.getOwnRankList(mySuit).isEmpty()))) {
							// When the condition holds, the lone guard drops to a small weight
							// that rises with suit length; 4 cards give 3 * 0.007 + 0.2 = 0.221.
							// continue then skips the lower ranks of the suit entirely.
							weights.entryAt(weights.entries.size() - 1).value = (ownRanks.size() - 1) * 0.07f / 10.0f + 0.2f;
							continue;
						}

						// Several half-weight guards share a raised value; three give 0.5 + 2 *
						// 0.03 = 0.56. They are the last countGuards entries added. Lower ranks of
						// the suit get no entry.
						if (countGuards > 1 && guardScalar < 1.0f) {
							final float raisedScalar = guardScalar + (countGuards - 1) * 0.3f / 10.0f;
							final int size = weights.entries.size();
							for (int i = 0; i < countGuards; i++) {
								weights.entryAt(size - 1 - i).value = raisedScalar;
							}
						}
						continue;
					}

					// We do not have any guard cards of this suit: count the other ranks above our highest
					int countAbove = 0;
					Rank nextMerged;
					do {
						// The count starts with mergedRank, already known to be above our top
						// rank, and ends as the number of other ranks above it. nextMerged is left
						// on the first rank that is not above.
						++countAbove;
						nextMerged = nextOrNull(merged);
					} while (nextMerged != null && nextMerged.compareTo(ownRank) > 0);

					if (countAbove <= 2) {

						// With one or two ranks above us, our run of ranks above nextMerged gets
						// 0.8 or 0.4.
						final float scalar = countAbove > 1 ? 0.4f : 0.8f;
						for (; ownRank != null && (nextMerged == null || ownRank.compareTo(nextMerged) > 0); ownRank = nextOrNull(ranks)) {
							weights.addCard(suit, ownRank, scalar);
							++countGuards;
						}

						// Outside the bid suit, a run no longer than the ranks above it is
						// rewritten: its highest card gets 0 and the rest get 0.2. Every lower own
						// rank is added at 0.08, which leaves nothing for the rest loop.
						if (countGuards <= countAbove && !isMySuit) {
							final int size = weights.entries.size();
							for (int i = 0; i < countGuards; i++) {
								weights.entryAt(size - i - 1).value = i == countGuards - 1 ? 0.0f : 0.2f;
							}
							for (; ownRank != null; ownRank = nextOrNull(ranks)) {
								weights.addCard(suit, ownRank, 0.08f);
							}
						}
					} else {

						// With three or more ranks above us, the base 0.1 becomes 0.85 when the
						// current player is the left seat.
						float scalar = 0.1f;
						if (playerIndex == view.leftSeat) {
							scalar = countAbove >= 3 ? 0.85f : 0.70f;
						} else {
							// Otherwise the scalar comes from a length surplus less half of
							// baseValue. For example, 6 own ranks, 3 other ranks and baseValue 2
							// give 2 * 0.02 = 0.04.
							final float tricksDelta = ownRanks.size() - mergedCards.size() - baseValue * 0.5f;
							if (tricksDelta > 0.0f) {
								scalar = tricksDelta * 0.2f / 10.0f;
							}

							// Adjusts by the known levels of the current and left seats in this
							// suit. Without a current-player model, because we lead or no seat is
							// current, only a void right seat adds 0.3.
							if (nextPlayerModel != null) {
								final int nextSuitLevel = nextPlayerModel.levelOf(view, suit);
								final int leftSuitLevel = gameState.players[view.leftSeat].levelOf(view, suit);

								if (nextSuitLevel == Player2.Level.SUIT_STRONG || nextSuitLevel == Player2.Level.SUIT_MEDIUM) {
									scalar *= 0.2f;
								}

								if (nextSuitLevel == Player2.Level.SUIT_WEAK) {
									scalar *= 1.2f;
								} else if (nextSuitLevel == Player2.Level.SUIT_MAYBE_VOID) {
									scalar += 0.3f;
								}

								if (leftSuitLevel == Player2.Level.SUIT_MAYBE_VOID) {
									scalar *= 0.5f;
								} else if (leftSuitLevel == Player2.Level.SUIT_STRONG
										|| leftSuitLevel == Player2.Level.SUIT_MEDIUM
										|| leftSuitLevel == Player2.Level.SUIT_WEAK) {
									scalar += 0.15;
								}
							} else if (rightIsVoid) {
								scalar += 0.3f;
							}
						}

						// The run of our ranks above nextMerged gets the computed scalar.
						for (; ownRank != null && (nextMerged == null || ownRank.compareTo(nextMerged) > 0); ownRank = nextOrNull(ranks)) {
							weights.addCard(suit, ownRank, scalar);
						}
					}

					// Add all others
					final float restScalar = rightIsVoid ? 0.25f : 0.0f;
					// The remaining lower ranks get 0.25 only when the right seat counts as void;
					// otherwise they are added with zero weight.
					for (; ownRank != null; ownRank = nextOrNull(ranks)) {
						weights.addCard(suit, ownRank, restScalar);
					}
					continue;
				}
			}

			// If we do not have anything worth mentioning
			if (isMySuit) {
				// For the bid suit, the weight is 0.3 when our count reaches the remaining cards
				// after ours out of 10 - trickCount; at trick 4 with 3 cards, 3 >= 3. Otherwise it
				// is 0.05, or 0 when the bid suit is NOSUIT. Other suits get 0.6.
				final int myCardsCount = ownRanks.size();
				if (myCardsCount >= 10 - this.gameState.trickCount - myCardsCount) {
					leadingCardScalar = 0.3f;
				} else if (mySuit != Suit.NOSUIT) {
					leadingCardScalar = 0.05f;
				}
			} else {
				leadingCardScalar = 0.6f;
			}

			for (final Rank ownRank : ownRanks) {
				weights.addCard(suit, ownRank, leadingCardScalar);
			}
		}

		return chooseWeighted(weights);
	}

	/**
	 * Keeps every suit with the smallest gap and picks one at random among ties.
	 */
	@Override
	public final Suit chooseSuit(Set<Suit> validSuits) {

		List<Suit> variants = new ArrayList<>(validSuits.size());
		int bestGap = Integer.MAX_VALUE;

		for (Suit suit : validSuits) {
			final RankList ownRanks = view.getOwnRankList(suit);
			if (ownRanks.isEmpty()) continue;

			// Count the ranks at or above our highest rank
			int gap = Rank.MAX_ORDINAL + 1, skips = 0;
			final Rank myTopRank = ownRanks.first();
			final RankList totalRanks = view.mergeRankList(suit, ownRanks);

			for (Iterator<Rank> filling = totalRanks.iterator(); filling.hasNext();) {
				final Rank filler = filling.next();
				if (filler.compareTo(myTopRank) >= 0) {
					++skips;
				} else {
					break;
				}
			}

			// gap is the number of leading ranks in totalRanks at or above our top rank. A suit
			// with none keeps Rank.MAX_ORDINAL + 1 and loses to any suit that has some.
			if (skips != 0) {
				gap = skips;
			}

			if (gap > bestGap) continue;
			if (gap < bestGap) {
				variants.clear();
				bestGap = gap;
			}
			variants.add(suit);
		}

		// At least one valid suit must hold own ranks; otherwise variants stays empty and get(0)
		// throws IndexOutOfBoundsException.
		final int countVariants = variants.size();
		return variants.get(countVariants > 1 ? view.random.nextInt(countVariants) : 0);
	}

	@Override
	final PlayingCard chooseFollowCard(PlayingCard firstCard) {

		final PlayingCardWeights weights = new PlayingCardWeights();
		RankList ownRanks;
		final Suit startingSuit = firstCard.getSuit();

		ownRanks = view.getOwnRankList(startingSuit);
		if (ownRanks.isEmpty()) {
			// No cards for this suit
			boolean playingBestFollow = true;

			final Suit mySuit = view.bidSuit;
			final Suit firstSuit = firstCard.getSuit();
			if (mySuit != firstSuit) {
				// try trump
				final RankList myTrumpRanks = view.getOwnRankList(mySuit);
				final int trumpCount = myTrumpRanks.size();

				final int nextPlayer = gameState.currentIndex;

				// Without trumps, or with optionTurn disabled, the hand starts on the best-follow
				// path, which also adds side cards.
				playingBestFollow = trumpCount <= 0 || !gameState.settings.optionTurn.isEnabled();

				if (trumpCount > 0) {

					float cardScalar = 0.4f;
					final RankList unionTrumpRanks = view.getMergedRankList(mySuit);
					if (playingBestFollow) {
						// Best follow is dropped when our trumps are at least the other cards of
						// the remaining rounds; with 4 rounds left, 2 trumps suffice. It is also
						// dropped when the current player's taken tricks plus all remaining rounds
						// reach the bid level.
						final int remainingRounds = 10 - gameState.trickCount;
						if (trumpCount >= remainingRounds - trumpCount) {
							playingBestFollow = false;
						} else if (nextPlayer >= 0) {
							final Player2 currentDeclarer = gameState.players[nextPlayer];
							final int winTargetTricks = remainingRounds + currentDeclarer.getPlayerScore().takenTricks;
							if (winTargetTricks >= gameState.currentBid.level) {
								playingBestFollow = false;
							}
						}
					}

					if (playingBestFollow) {
						// When the trick's leader is the current player, each union trump above
						// the lead rank beyond baseValue * 0.3 halves the weight. baseValue 2 with
						// 2 such ranks gives 0.4 * 2^-1.4 ≈ 0.15.
						if (gameState.leadIndex == nextPlayer) {
							final Rank cardRank = firstCard.getRank();
							int guardRanks = 0;
							for (final Iterator<Rank> it = unionTrumpRanks.iterator(); it.hasNext(); ) {
								if (it.next().compareTo(cardRank) > 0) {
									++guardRanks;
								} else {
									break;
								}
							}

							cardScalar = (float) (0.4f * Math.pow(2.0, Math.min(0.0f, baseValue * 0.3f - guardRanks)));
						}

						// Adds 0.3 times one minus the trick value of our lowest trump, floored at
						// 0. Picked 1.5 and short 1.0 add 0.15.
						if (myTrumpRanks.size() > 1) {
							final boolean isCurrentPlayer = view.seatIndex == gameState.currentIndex;

							final float pickedValue = estimateTricks(myTrumpRanks, unionTrumpRanks, isCurrentPlayer);
							float shortValue = 0.0f;
							if (pickedValue > 0.0f) {
								final LinkedList<Rank> shortRanks = myTrumpRanks.toLinkedList();
								shortRanks.removeLast();

								shortValue = estimateTricks((List<Rank>) shortRanks, unionTrumpRanks, isCurrentPlayer);
							}

							cardScalar = Math.max(0.0f, cardScalar + (shortValue + 1.0f - pickedValue) * 0.3f);
						}

					} else {
						// Off the best-follow path, trumps get full weight and no side cards are
						// added.
						cardScalar = 1.0f;
					}

					for (final Rank rank : unionAbove(myTrumpRanks, unionTrumpRanks)) {
						weights.addCard(mySuit, rank, cardScalar);
					}
				}
			}

			if (playingBestFollow) {
				addSideCardWeights(weights, firstSuit, mySuit, 1.0f);
			}
			return chooseWeighted(weights);
		}

		final Rank leadRank = firstCard.getRank();

		// The lead rank is dropped from the copied merged list so it no longer counts as a
		// competing rank.
		RankList mergedRanks = view.mergeRankList(startingSuit, ownRanks).copy();
		mergedRanks.remove(leadRank);

		final Rank myTopRank = ownRanks.first();

		RankList followCards;
		float boostedConfidence = 1.0f;
		// A choice between taking and ducking is made only when our top rank reaches the lead
		// rank; otherwise unionAbove decides.
		if (myTopRank.compareTo(leadRank) >= 0) {

			final int nextPlayer = gameState.currentIndex;
			final int leftSeat = view.leftSeat;

			final Player2 leftPlayer = gameState.players[leftSeat];

			if (leftPlayer.isAtMaxLevel(view, startingSuit)) {

				followCards = takeAbove(ownRanks, mergedRanks, leadRank);

			} else if (view.seatIndex == nextPlayer ||
					leftSeat == nextPlayer ||
					(!this.allowsDiscard && view.isHumanControlled() && gameState.outcome != GameState.Outcome.UNKNOWN)) {

				// Ducking ranks from unionBelow are offered when we or the left seat is current.
				// They are also offered when a human-controlled hand that cannot discard has a
				// known outcome.
				followCards = unionBelow(ownRanks, mergedRanks);

			} else {

				followCards = takeAbove(ownRanks, mergedRanks, leadRank);
				if (!followCards.isEmpty()) {
					final RankList otherCards = takeAbove(mergedRanks, ownRanks, leadRank);
					// Falls back to unionAbove with chance size / (size + 1) when otherCards' last
					// rank is not above followCards' first; size 3 gives 3/4. A maybe-void left
					// seat halves size first.
					int size = otherCards.size();
					if (leftPlayer.levelOf(view, startingSuit) == Player2.Level.SUIT_MAYBE_VOID) {
						size >>= 1;
					}
					// Randomly fall back to the other choice, depending on the competing ranks
					if (size != 0 && otherCards.last().compareTo(followCards.first()) <= 0 && view.random.nextInt(size + 1) != 0) {
						followCards = unionAbove(ownRanks, mergedRanks);
					}
				} else {
					followCards = unionAbove(ownRanks, mergedRanks);
				}
			}
		} else {
			followCards = unionAbove(ownRanks, mergedRanks);
		}

		// The first listed card gets 1.0 only when the trick's leader is the current player. Every
		// later card gets 0.4.
		if (gameState.leadIndex != gameState.currentIndex) {
			boostedConfidence = 0.4f;
		}

		for (final Rank rank : followCards) {
			weights.addCard(startingSuit, rank, boostedConfidence);
			boostedConfidence = 0.4f;
		}

		return chooseWeighted(weights);
	}

	/**
	 * Needs at least two cards in recentCards, since get(1) throws otherwise. Only the first two
	 * cards decide the current winner.
	 */
	@Override
	final PlayingCard chooseTrickCard(List<PlayingCard> recentCards) {

		final int currentPlayer = gameState.currentIndex;
		final boolean isMyTrick = view.seatIndex == currentPlayer;
		final boolean isRightOfMePlaying = view.leftSeat == currentPlayer;

		final PlayingCard firstCard = recentCards.get(0);
		final Suit firstSuit = firstCard.getSuit();
		final Rank firstRank = firstCard.getRank();

		final Suit mySuit = view.bidSuit;

		RankList myCards = view.getOwnRankList(firstSuit);

		Suit runningSuit = firstSuit;

		if (myCards.isEmpty() && firstSuit != mySuit) {
			// If we have no card of the first suit, use trumps
			myCards = view.getOwnRankList(mySuit);
			runningSuit = mySuit;
		}

		// winningPlayer starts at the leader and moves one seat when the second card wins, either
		// by outranking in the led suit or by being of the bid suit.
		int winningPlayer = gameState.leadIndex;

		final PlayingCard secondCard = recentCards.get(1);

		Suit winningSuit = firstSuit;
		Rank winningRank = firstRank;

		final Suit runningCardSuit = secondCard.getSuit();
		final Rank runningCardRank = secondCard.getRank();

		if (runningCardSuit == firstSuit) {

			if (runningCardRank.compareTo(firstRank) > 0) {
				winningPlayer = GameState.nextSeat(winningPlayer);
				winningRank = runningCardRank;
			}
		} else if (runningCardSuit == mySuit) {

			// Trumped by the second card
			winningPlayer = GameState.nextSeat(winningPlayer);
			winningRank = secondCard.getRank();
			winningSuit = runningCardSuit;
		}

		final PlayingCardWeights weights = new PlayingCardWeights();
		final int myCount = myCards.size();

		// With no card in the running suit, only side cards are weighted.
		if (myCount <= 0) {
			addSideCardWeights(weights, firstSuit, mySuit, 1.0f);
		} else {
			// Have some usable card
			final RankList usableCards = view.mergeRankList(runningSuit, myCards);

			// Ranks already on the table are removed from usableCards so they no longer count as
			// held elsewhere.
			if (runningSuit == runningCardSuit) {
				usableCards.remove(runningCardRank);
			}

			float baseStealValue;
			float processingBaseValue;

			// When following suit, the steal weight is 1.0 if we can top the winner and we are
			// current, no seat is current, or the winner is current.
			if (runningSuit == firstSuit) {
				usableCards.remove(firstRank);
				processingBaseValue = 0.5f;
				if (runningSuit == winningSuit && myCards.first().compareTo(winningRank) > 0) {

					if (isMyTrick || currentPlayer < 0 || winningPlayer == currentPlayer) {
						baseStealValue = 1.0f;
					} else if (winningSuit != mySuit && (isRightOfMePlaying
							|| !gameState.settings.holdTopCards.isEnabled() && view.random.nextFloat() > 0.8)) {

						// Against a non-trump winner, with the left seat current or a 20% draw
						// when holdTopCards is off, we steal only in one case. Our cards above the
						// winner must outnumber the rest and all sit above our cards below it.
						final RankList topCards = takeAbove(myCards, usableCards, winningRank);
						final RankList belowCards = takeBelow(myCards, usableCards, winningRank);

						final int restCount = usableCards.size() - belowCards.size();
						final boolean isSafeLead = topCards.size() > restCount &&
								(belowCards.isEmpty() || topCards.last().compareTo(belowCards.first()) < 0);

						baseStealValue = isSafeLead ? 1.0f : 0.0f;
					} else {
						baseStealValue = 0.0f;
					}
				} else {
					baseStealValue = 0.0f;
				}
			} else {

				// Running suit is the trump suit
				final boolean isInactiveSide = !gameState.settings.optionTurn.isEnabled();
				final int remainingRounds = 10 - gameState.trickCount;
				// A non-trump winner falls to any trump, so its rank is cleared to null.
				if (winningSuit != mySuit) {
					winningRank = null;
				}

				// sideCardProb starts at 1 with optionTurn disabled and is the scalar later passed
				// to addSideCardWeights.
				float sideCardProb = isInactiveSide ? 1.0f : 0.0f;

				// compareTo only runs when the winner is a trump, because || short-circuits when
				// the suits differ, so winningRank is never null there.
				if (runningSuit != winningSuit || myCards.first().compareTo(winningRank) >= 0) {

					// When the current player cannot pass the bid level even with every remaining
					// trick, side cards are dropped. We trump at 1.0 over a non-trump winner, or
					// steal over a trump winner.
					if (currentPlayer >= 0 && gameState.players[gameState.currentIndex].getPlayerScore().takenTricks
							+ remainingRounds <= gameState.currentBid.level) {
						sideCardProb = 0.0f;
						if (winningSuit != mySuit) {
							processingBaseValue = 1.0f;
							baseStealValue = 0.0f;
						} else {
							processingBaseValue = 0.25f;
							baseStealValue = 1.0f;
						}
					} else if (isInactiveSide && isMyTrick && winningSuit != mySuit && myCards.size() <= usableCards.size()) {
						// With optionTurn off, our own trick and a non-trump winner, holding no
						// more trumps than usableCards gives a low processing weight and no steal.
						processingBaseValue = 0.25f;
						baseStealValue = 0.0f;
					} else if (!isMyTrick && currentPlayer >= 0) {

						// If the current player already wins, we steal. With optionTurn off we
						// fall back to side cards only. Otherwise the outnumber-and-above test
						// from the led-suit branch chooses between ducking, trumping and stealing.
						if (currentPlayer == winningPlayer) {
							sideCardProb = 0.0f;
							processingBaseValue = 0.25f;
							baseStealValue = 1.0f;
						} else if (isInactiveSide) {
							sideCardProb = 1.0f;
							processingBaseValue = 0.0f;
							baseStealValue = 0.0f;
						} else {
							final RankList topCards, underCards;
							if (winningRank == null) {
								topCards = unionAbove(myCards, usableCards);
								underCards = unionBelow(myCards, usableCards);
							} else {
								topCards = takeAbove(myCards, usableCards, winningRank);
								underCards = takeBelow(myCards, usableCards, winningRank);
							}
							final int restCount = usableCards.size() - underCards.size();
							if (topCards.size() <= restCount
									|| !underCards.isEmpty() && topCards.last().compareTo(underCards.first()) >= 0) {
								processingBaseValue = 0.25f;
								baseStealValue = 0.0f;
							} else if (winningRank == null) {
								processingBaseValue = 1.0f;
								baseStealValue = 0.0f;
							} else {
								processingBaseValue = 0.25f;
								baseStealValue = 1.0f;
							}
						}
					} else if (winningSuit != mySuit && myCount < remainingRounds - myCount) {

						// When trumping a non-trump winner with fewer trumps than the other cards
						// of the remaining rounds, the weight is 0.4 plus 0.3 times one minus our
						// lowest trump's trick value, floored at 0.
						final boolean hasPriority = view.seatIndex == gameState.currentIndex;
						final float stealTricks = estimateTricks(myCards, usableCards, hasPriority);

						float reducedStealTricks;
						if (stealTricks > 0.0f) {
							final LinkedList<Rank> singleRemoved = myCards.toLinkedList();
							singleRemoved.removeLast();

							reducedStealTricks = estimateTricks((List<Rank>) singleRemoved, usableCards, hasPriority);
						} else {
							reducedStealTricks = 0.0f;
						}

						processingBaseValue = Math.max(0.0f, (reducedStealTricks + 1.0f - stealTricks) * 0.3f + 0.4f);
						baseStealValue = 0.0f;
					} else {

						// In the remaining cases, side cards come in at half chance when
						// optionTurn is off, and we trump or steal depending on the winner's suit.
						if (isInactiveSide) {
							sideCardProb = 0.5f;
						}

						if (winningSuit != mySuit) {
							processingBaseValue = 1.0f;
							baseStealValue = 0.0f;
						} else {
							processingBaseValue = 0.25f;
							baseStealValue = 1.0f;
						}
					}
				} else {
					// We cannot beat the winning trump
					processingBaseValue = 0.25f;
					baseStealValue = 0.0f;
				}

				// Side cards are mixed in only with optionTurn disabled.
				if (isInactiveSide && sideCardProb > 0.0f) {
					addSideCardWeights(weights, firstSuit, mySuit, sideCardProb);
				}
			}

			// Steal entries need a winning rank, so a non-trump winner never adds them. The
			// processing entries for the unionAbove ranks are added afterwards.
			if (baseStealValue >= 0.1f && winningRank != null) {
				for (final Rank rank : takeAbove(myCards, usableCards, winningRank)) {
					weights.addCard(runningSuit, rank, baseStealValue);
				}
			}

			for (final Rank rank : unionAbove(myCards, usableCards)) {
				weights.addCard(runningSuit, rank, processingBaseValue);
			}
		}

		return chooseWeighted(weights);
	}

	/**
	 * Weights discards from suits other than the lead and bid suits. Returns the highest
	 * chanceWeight among suits that added cards, or 0 when none did.
	 */
	private float addSideCardWeights(PlayingCardWeights weights, Suit startingSuit, Suit mySuit, float scalar) {

		final Player2[] players = gameState.players;

		final int currentPlayer = gameState.currentIndex;
		final int myPlayer = view.seatIndex;

		// When we hold no bid-suit cards, every side suit starts at 0.9 * scalar instead of 0.
		final boolean playForTrump = view.getOwnRankList(mySuit).isEmpty();
		float bestWeight = 0.0f;

		for (final Suit checkSuit : Suit.values()) {
			if (checkSuit == startingSuit || checkSuit == mySuit) continue;

			final RankList ownRanks = view.getOwnRankList(checkSuit);
			if (ownRanks.isEmpty()) continue;

			float chanceWeight;
			if (playForTrump) {
				chanceWeight = 0.9f * scalar;
			} else {
				chanceWeight = 0.0f;
			}

			final RankList possibleCards = view.mergeRankList(checkSuit, ownRanks);

			if (!possibleCards.isEmpty()) {
				int seat = myPlayer;
				int possibleTrumpers = 0;

				// Count the other players that may be void in this suit
				for (int i = 0; i < GameConstants.PLAYER_COUNT - 1; i++) {
					// Each other seat is visited once. A seat known void in this suit adds 3
					// points if it is the current player and 2 otherwise.
					seat = GameState.nextSeat(seat);
					if (seat != myPlayer
							&& players[seat].levelOf(view, checkSuit) == Player2.Level.SUIT_VOID) {
						possibleTrumpers += seat == currentPlayer ? 3 : 2;
					}
				}

				// Four or more points keep the starting weight. Below that, scalar 1, baseTricks
				// 0.4 and 2 points give 0.6 * 2 * 0.25 = 0.3.
				if (possibleTrumpers < 4) {
					final float baseTricks = estimateTricks(ownRanks, possibleCards, false);
					final float cardCount = ownRanks.size();
					if (baseTricks < 1.0f) {
						chanceWeight = scalar * (1.0f - baseTricks) * (4 - possibleTrumpers) * 0.25f;
					} else {
						// With at least one trick, the weight grows as the lowest card's trick
						// value falls and is divided by suit length. For example, 1.5 and 1.2
						// tricks with 3 cards and 0 points give 0.7 / 3 * 6 / 4.5 ≈ 0.31.
						final LinkedList<Rank> partial = ownRanks.toLinkedList();
						partial.removeLast();

						chanceWeight = scalar * (1.0f - (baseTricks - estimateTricks((List<Rank>) partial, possibleCards, false)))
								/ cardCount * (possibleTrumpers + 6.0f) / 4.5f;
					}
				}
			}

			// Only ranks from unionAbove enter the table, and only suits that add some of them
			// affect the returned best weight.
			final RankList ownCards = unionAbove(ownRanks, possibleCards);
			if (!ownCards.isEmpty()) {

				bestWeight = Math.max(bestWeight, chanceWeight);
				for (final Rank ownCard : ownCards) {
					weights.addCard(checkSuit, ownCard, chanceWeight);
				}
			}
		}

		return bestWeight;
	}
}
