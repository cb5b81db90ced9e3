/*
 * Represents a card as one packed int, with the suit ordinal in bits 8 and up and the rank ordinal
 * in the low byte; equality and hashing use that int.
 */
package com.calnozo.fhp.data;

import com.calnozo.common.TypeMarker;

import java.io.Serializable;

@TypeMarker
public class PlayingCard implements Serializable
{
	private static final long serialVersionUID = 7875960598698296719L;

	public int value;

	private PlayingCard(int value)
	{
		this.value = value;
	}

	public static PlayingCard ofValue(int value) {
		return(new PlayingCard(value));
	}

	public static PlayingCard ofIndices(int suit, int rank) {
		// For example HEARTS (3) and ACE (7) pack to (3 << 8) | 7 = 775; nothing checks the
		// ranges.
		return(new PlayingCard((suit << 8) | rank));
	}

	public static PlayingCard of(Suit suit, Rank rank) {
		return(new PlayingCard((suit.ordinal() << 8) | rank.ordinal()));
	}

	public final Suit getSuit() {
		return(Suit.fromOrdinal(value >> 8));
	}

	public final Rank getRank() {
		return(Rank.fromOrdinal(value & 0xFF));
	}

	public final int getRankIndex() {
		return(value & 0xFF);
	}

	@Override
	public String toString() {
		Rank rank = getRank();
		String str = rank.name();
		// Bowers and the joker print by rank alone, without a suit.
		boolean trump = (rank.compareTo(Rank.FIRST_TRUMP) >= 0);
		if (!trump)
		{
			Suit suit = getSuit();
			str += " of " + suit.name();
		}
		return(str);
	}

	@Override
	public boolean equals(Object o) {
		return((o != null) && (o instanceof PlayingCard)
			&& (value == ((PlayingCard) o).value));
	}

	@Override
	public int hashCode() {
		return(value);
	}
}
