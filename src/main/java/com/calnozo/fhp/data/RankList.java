/*
 * Holds ranks in a serializable list kept in descending ordinal order without duplicates when
 * filled through add or addOrdinal. The constructors copy lists in the order given, and ranks is
 * public, so other writers can break that order.
 */
package com.calnozo.fhp.data;

import com.calnozo.common.TypeMarker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

@TypeMarker
public class RankList implements Serializable, Cloneable, Iterable<Rank>
{
	private static final long serialVersionUID = 3259901257103290364L;

	public List<Rank> ranks = null;

	@Override
	public Object clone() {
		// Uses copy rather than super.clone, so the clone gets its own ArrayList while sharing the
		// enum values.
		return(copy());
	}

	public RankList(int size) {
		ranks = new ArrayList<Rank>(size);
	}

	private RankList(RankList list) {
		ranks = new ArrayList<Rank>(list.ranks);
	}

	public RankList(List<Rank> list) {
		ranks = new ArrayList<Rank>(list);
	}

	public RankList() {
		this(10);
	}

	public final RankList copy() {
		return(new RankList(this));
	}

	public final LinkedList<Rank> toLinkedList() {
		return(new LinkedList<Rank>(ranks));
	}

	public final boolean add(Rank rank) {
		return(addOrdinal(rank.ordinal()));
	}

	// keeps the list in descending order without duplicates
	public final boolean addOrdinal(int ord)
	{
		// Scans to the first smaller ordinal and steps back to insert before it: adding KING (6)
		// to [ACE, TEN] passes ACE (7), stops at TEN (3) and yields [ACE, KING, TEN]; if no entry
		// is smaller, it appends.
		ListIterator<Rank> it = ranks.listIterator();
		while (it.hasNext())
		{
			Rank r = it.next();
			int existing = r.ordinal();
			if (existing == ord) return(false);
			if (existing < ord)
			{
				it.previous();
				break;
			}
		}
		it.add(Rank.fromOrdinal(ord));
		return(true);
	}

	public final boolean isEmpty() {
		return(ranks.isEmpty());
	}

	public final int size() {
		return(ranks.size());
	}

	public final void clear() {
		ranks.clear();
	}

	public final boolean removeAll(RankList sub) {
		return(ranks.removeAll(sub.ranks));
	}

	public final boolean remove(Rank rank) {
		return(ranks.remove(rank));
	}

	public final Rank removeAt(int index) {
		return(ranks.remove(index));
	}

	public final Rank get(int index) {
		return(ranks.get(index));
	}

	public final boolean contains(Rank rank) {
		return(ranks.contains(rank));
	}

	@Override
	public Iterator<Rank> iterator() {
		return(ranks.iterator());
	}

	public final RankIterator rankIterator(boolean reverse) {
		return(new RankIterator(this, reverse));
	}

	/**
	 * Sets one bit per ordinal, so [ACE, SEVEN] gives (1 << 7) | 1 = 129; all eleven ranks fit in
	 * an int.
	 */
	public final int toMask() {
		int mask = 0;
		for (Rank r : ranks) mask |= (1 << r.ordinal());
		return(mask);
	}

	/**
	 * In descending order the first entry is the highest rank; first and last both return null on
	 * an empty list.
	 */
	public final Rank first() {
		if (ranks.isEmpty()) return(null);
		return(ranks.get(0));
	}

	public final Rank last() {
		if (ranks.isEmpty()) return(null);
		return(ranks.get(ranks.size() - 1));
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// Drops null entries after default deserialization so later ordinal calls in addOrdinal or
		// toMask do not fail on them.
		in.defaultReadObject();
		Iterator<Rank> it = ranks.iterator();
		while (it.hasNext())
		{
			Rank r = it.next();
			if (r == null) it.remove();
		}
	}

	public static RankList[] createArray()
	{
		// Creates one empty list per Suit constant, NOSUIT included, five in all.
		RankList[] result = new RankList[GameConstants.SUIT_COUNT];
		for (int n = 0; n < GameConstants.SUIT_COUNT; n++)
		{
			result[n] = new RankList();
		}
		return(result);
	}

	@Override
	public String toString()
	{
		if (ranks.isEmpty()) return("--none--");
		StringBuffer buf = new StringBuffer();
		Iterator<Rank> it = ranks.iterator();
		while (it.hasNext())
		{
			Rank r = it.next();
			if (buf.length() > 0)
			{
				buf.append(", ");
			}
			buf.append(r.name());
		}
		return(buf.toString());
	}
}
