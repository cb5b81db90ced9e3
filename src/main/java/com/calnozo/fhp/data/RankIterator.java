/*
 * Wraps either a rank list's forward iterator or, when reverse is set, the one ReverseIterator
 * builds, and exposes only hasNext and next so callers cannot remove.
 */
package com.calnozo.fhp.data;

import com.calnozo.common.ReverseIterator;

import java.util.Iterator;

public final class RankIterator
{
	private Iterator<Rank> iterator;

	protected RankIterator(RankList rankList, boolean reverse)
	{
		iterator = (reverse
			? ReverseIterator.reverseIterator(rankList.ranks)
			: rankList.iterator());
	}

	public final boolean hasNext() {
		return(iterator.hasNext());
	}

	public final Rank next() {
		return(iterator.next());
	}
}
