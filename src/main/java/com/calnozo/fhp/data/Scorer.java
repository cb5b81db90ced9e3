/*
 * Ranks bids by an integer score; subclasses define how level and index map to a score and what
 * fixed scores special kinds get. isBetter compares using scoreMove for kinds, which can differ
 * from baseScore, and breaks ties in favour of the higher level.
 */
package com.calnozo.fhp.data;

import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.Bid.BidKind;

public abstract class Scorer
{
	public final int scoreOf(Bid bid)
	{
		return(rawScore(bid.level, bid.index));
	}

	public final int scoreFor(Bid bid)
	{
		BidKind kind = bid.getKind();
		if (kind == null) {
			return(scoreOf(bid));
		}
		return(baseScore(kind));
	}

	// score used when comparing bids
	private int scoreWithPass(Bid bid)
	{
		BidKind kind = bid.getKind();
		if (kind == null) {
			return(scoreOf(bid));
		}
		return(scoreMove(kind));
	}

	public final boolean isBetter(Bid bid, Bid record)
	{
		// Any bid beats a null record and a null bid beats nothing; bids with equal scores go to
		// the higher level.
		if (record == null) return(true);
		if (bid == null) return(false);
		int recordScore = scoreWithPass(record),
			score = scoreWithPass(bid),
			delta = (score - recordScore);
		if (delta > 0) {
			return(true);
		}
		if (delta < 0) {
			return(false);
		}
		return(bid.level > record.level);
	}

	public abstract boolean isTerminal(Bid bid);
	public abstract int rawScore(int level, int index);
	public abstract int baseScore(BidKind kind);
	protected abstract int scoreMove(BidKind kind);

	public static class DefaultScorer extends Scorer
	{
		@Override
		public final boolean isTerminal(Bid bid)
		{
			BidKind kind = bid.getKind();
			return((kind == null) && (scoreOf(bid) < 250));
		}

		@Override
		public final int rawScore(int level, int index)
		{
			// For example, level 7 index 2 gives 100 + 40 + 40 = 180, and level 8 index 0 gives
			// 240.
			final int delta = level - 6;
			final int levelScore = delta * 100;
			return(levelScore + (index * 20) + 40);
		}

		@Override
		public int baseScore(BidKind kind)
		{
			switch (kind)
			{
				case MISERE: return(250);
				case MISERE_OPEN: return(520);
				default: return(0);
			}
		}

		@Override
		protected int scoreMove(BidKind kind)
		{
			switch (kind)
			{
				case MISERE: return(250);
				case MISERE_OPEN: return(530);
				// Kinds other than the two miseres score Integer.MAX_VALUE in comparisons, so they
				// outrank every numbered bid and both miseres.
				default: return(Integer.MAX_VALUE);
			}
		}
	}

	public static final class OpenScorer extends DefaultScorer
	{
		@Override
		public final int baseScore(BidKind kind)
		{
			switch (kind)
			{
				case MISERE: return(250);
				case MISERE_OPEN: return(500);
				default: return(0);
			}
		}

		@Override
		protected final int scoreMove(BidKind kind)
		{
			switch (kind)
			{
				// This is lower than the default 250, so here a level 8 index 0 bid at 240 beats
				// MISERE in comparisons.
				case MISERE: return(230);
				case MISERE_OPEN: return(490);
				default: return(Integer.MAX_VALUE);
			}
		}
	}

	public static final class OriginalHand extends Scorer
	{
		@Override
		public final boolean isTerminal(Bid bid)
		{
			BidKind kind = bid.getKind();
			return((kind == null) && (scoreOf(bid) < 250));
		}

		@Override
		public final int rawScore(int level, int index)
		{
			final int delta = level - 6;
			// Multiplies instead of adding: level 6 index 0 gives 40, and level 7 index 2 gives 2
			// * 80 = 160.
			return((delta + 1) * ((index * 20) + 40));
		}

		@Override
		public final int baseScore(BidKind kind)
		{
			switch (kind)
			{
				case MISERE: return(250);
				case MISERE_OPEN: return(520);
				default: return(0);
			}
		}

		@Override
		public final int scoreMove(BidKind kind)
		{
			// Only PASS wins every comparison here; other kinds compare at their base score, which
			// is 0 for anything but the miseres.
			if (kind == BidKind.PASS) {
				return(Integer.MAX_VALUE);
			}
			return(baseScore(kind));
		}
	}
}
