package com.calnozo.fhp.game.flow;

import com.calnozo.fhp.saved.SavedGameStore;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * Pending entries kept in priority order. save and load persist them under "PW" keys: PW.SZ holds
 * the count, and entry i uses PW<i>.DL, .TR, .RI, .IN and .SC.
 */
public final class EventQueue {

	/**
	 * writeTo stores each field as a short, so a value outside -32768..32767 wraps when saved.
	 */
	static final class Entry {
		int deal;
		int trick;
		int row;
		int index;
		int score;

		final void writeTo(Map<String, Serializable> map, String prefix) {
			map.put(prefix + "DL", (short) this.deal);
			map.put(prefix + "TR", (short) this.trick);
			map.put(prefix + "RI", (short) this.row);
			map.put(prefix + "IN", (short) this.index);
			map.put(prefix + "SC", (short) this.score);
		}
	}

	private GameState source;
	public LinkedList<Entry> entries;

	/**
	 * Creates a pending event queue.
	 * 
	 * @param source The game state supplying the deal and trick numbers
	 */
	EventQueue(GameState source) {
		this.source = source;
		this.entries = new LinkedList<Entry>();
	}

	/**
	 * Finds the position of a given index within the queue.
	 * 
	 * @param index The index to look for
	 * @return The ordinal position of the index or -1 if not found.
	 */
	public final int indexOf(int index) {
		// Linear scan. With duplicate indexes the first match in queue order wins.
		int position = 0;
		for (Entry entry : this.entries) {
			if (entry.index == index) {
				return position;
			}

			position += 1;
		}

		return -1;
	}

	/**
	 * Indicates whether the given index is already queued.
	 * 
	 * @param index The index to check
	 * @return <code>true</code> if queued, else <code>false</code>.
	 */
	public final boolean contains(int index) {
		return (this.indexOf(index) >= 0);
	}

	/**
	 * Adds a new entry in the priority position: entries are ordered by deal, then trick, then descending score, then row.
	 * 
	 * @param index The index to queue
	 * @param row The row number
	 * @param score The score
	 */
	public final void insert(int index, int row, int score) {
		Entry entry = new Entry();
		// Deal and trick come from the game state at insert time, not from the caller.
		entry.deal = source.dealCount;
		entry.trick = source.trickCount;
		entry.index = index;
		entry.row = row;
		entry.score = score;

		// No duplicate check: inserting a queued index adds a second entry, and indexOf and
		// removeIndex see only the first.
		int diff;
		ListIterator<Entry> iterator = this.entries.listIterator();
		while (iterator.hasNext()) {
			Entry current = iterator.next();

			diff = current.deal - entry.deal;
			if (diff == 0) {
				diff = current.trick - entry.trick;
				if (diff == 0) {
					// Operands are reversed so higher scores sort first. Example: with queued
					// scores 9 and 5, a new 7 lands between them.
					diff = entry.score - current.score;
					if (diff == 0) {
						diff = current.row - entry.row;
					}
				}
			}

			// Strict comparison: an entry equal on all four keys goes after the existing ones, so
			// ties keep insertion order.
			if (diff > 0) {
				// next() already passed current, so step back to add the new entry in front of it.
				iterator.previous();
				iterator.add(entry);
				return;
			}
		}

		// No later-ranked entry was found, so append at the tail.
		iterator.add(entry);
	}

	/**
	 * Returns the index of the first entry in the queue.
	 * 
	 * @return The stored first element of the queue, or -1 if the queue is empty.
	 */
	public final int peekFirstIndex() {
		if (this.entries.isEmpty()) {
			return -1;
		}

		Entry entry = this.entries.getFirst();
		return entry.index;
	}

	/**
	 * Removes the given index from the queue.
	 * 
	 * @param index The index to remove
	 * @return <code>true</code> if the index was found and removed, else <code>false</code>.
	 */
	public final boolean removeIndex(int index) {
		Iterator<Entry> iterator = this.entries.iterator();
		while (iterator.hasNext()) {
			Entry entry = iterator.next();
			if (entry.index == index) {
				// Removes only the first matching entry.
				iterator.remove();
				return true;
			}
		}

		return false;
	}

	public final void save(Map<String, Serializable> map) {
		map.put("PW.SZ", this.entries.size());
		int i = 0;
		for (Entry entry : this.entries) {
			entry.writeTo(map, "PW" + i + ".");
			i += 1;
		}
	}

	public final void load(Map<String, Serializable> map) {
		// Cleared first so a load replaces the queue instead of appending to it.
		this.entries.clear();
		int count = SavedGameStore.getInt(map, "PW.SZ", 0);
		for (int i = 0; i < count; i += 1) {
			String prefix = "PW" + i + ".";
			Entry entry = new Entry();
			entry.deal = SavedGameStore.getInt(map, prefix + "DL", -1);
			entry.trick = SavedGameStore.getInt(map, prefix + "TR", -1);
			entry.row = SavedGameStore.getInt(map, prefix + "RI", -1);
			entry.index = SavedGameStore.getInt(map, prefix + "IN", -1);
			// Missing fields default to -1, or Integer.MIN_VALUE for score. Entries are not
			// re-sorted; they keep the saved order, which save wrote in queue order.
			entry.score = SavedGameStore.getInt(map, prefix + "SC", Integer.MIN_VALUE);
			this.entries.add(entry);
		}
	}
}
