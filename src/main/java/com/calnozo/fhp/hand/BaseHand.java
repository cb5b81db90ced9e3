/*
 * Base state shared by every hand: a visibility flag, a dirty flag that any change raises so the
 * hand gets redrawn, a slot, and a layout seat. Subclasses supply the cards and the played index.
 * They persist the common fields through saveTo and loadFrom under a key prefix of their own, so a
 * restored hand comes back dirty and is redrawn.
 */
package com.calnozo.fhp.hand;

import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.game.animation.HandLayout;
import com.calnozo.fhp.saved.SavedGameStore;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class BaseHand {

	protected boolean visible;
	/**
	 * Starts true so a new hand is drawn at least once; setters raise it and only setDirty(false)
	 * clears it.
	 */
	protected boolean dirty = true;
	/**
	 * Stays -1 until setSlot assigns one.
	 */
	public int slot = -1;
	protected int version = 0;

	protected HandLayout seat;

	protected BaseHand(HandLayout seat) {
		this.seat = seat;
	}
	
	public final HandLayout getSeat() {
		return seat;
	}
	
	public final void setDirty(boolean dirty) {
	    this.dirty = dirty;
    }

	public final synchronized boolean isDirty() {
		return dirty;
	}

	/**
	 * Only a real change raises the dirty flag, so repeated calls with the same value trigger no
	 * redraw.
	 */
	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			this.dirty = true;
		}
	}

	public final synchronized boolean isVisible() {
		return visible;
	}

	public void reset() {
		dirty = true;
	}

	/**
	 * Subclasses override reset, so this call runs the subclass version and also clears their
	 * cards.
	 */
	public void resetToDefault() {
		reset();
	}

	public final void setSlot(int slot) {
		this.slot = slot;
		this.dirty = true;
	}
	
	/**
	 * The format version is always written as 0, and loadFrom defaults both keys (0 and hidden)
	 * when they are absent.
	 */
	protected final void saveTo(final Map<String, Serializable> data, final String prefix) {
		data.put(prefix + "VERS", 0);
		data.put(prefix + "FU", visible);
    }

	protected final void loadFrom(final Map<String, Serializable> data, final String prefix) {
		version = SavedGameStore.getInt(data, prefix + "VERS", 0);
		visible = SavedGameStore.getBoolean(data, prefix + "FU", false);
		dirty = true;
    }
	
	public abstract List<PlayingCard> getCards();
	public abstract void addCard(final PlayingCard card);
	public abstract int getPlayedIndex();
	
}
