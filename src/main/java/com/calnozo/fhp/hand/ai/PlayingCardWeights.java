/*
 * A weighted list of playing cards: addCard adds a card, given directly or built from suit and
 * rank, with its weight, and the no-argument constructor passes 10 to the base.
 */
package com.calnozo.fhp.hand.ai;

import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.Suit;

final class PlayingCardWeights extends WeightedList<PlayingCard>
{
	public PlayingCardWeights() {
		super(10);
	}

	public PlayingCardWeights(int size) {
		super(size);
	}

	public Entry<PlayingCard> addCard(Suit suit, Rank rank, float weight)
	{
		return super.add(PlayingCard.of(suit, rank), weight);
	}

	public Entry<PlayingCard> addCard(PlayingCard card, float weight)
	{
		return super.add(card, weight);
	}
}
