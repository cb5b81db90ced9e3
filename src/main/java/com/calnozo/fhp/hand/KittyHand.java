/*
 * Holds the kitty, the cards set aside from the players, as a plain list in the order added. It
 * starts visible only in sandbox games and is saved under the "KT." key prefix. Its played index
 * is fixed at -1.
 */
package com.calnozo.fhp.hand;

import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.game.animation.HandLayout;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.saved.SavedGameStore;
import com.calnozo.fhp.start.Tweaks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class KittyHand extends BaseHand {
	
	private boolean initiallyVisible;
	public List<PlayingCard> cards;

	public KittyHand(GameState game, Tweaks settings) {
		super(HandLayout.NONE);
		this.initiallyVisible = game.isSandbox();
		// Only the initial capacity depends on the no-joker option; the list still grows past it
		// if more cards are added.
		cards = new ArrayList<PlayingCard>(settings.optionNoJoker.getBooleanValue() ? GameConstants.LAST_SLOT : GameConstants.SLOT_COUNT);
	}
	
	@Override
	public final void addCard(final PlayingCard card) {
	    cards.add(card);
	    dirty = true;
    }

	@Override
	public final void reset() {
	    cards.clear();
	    super.reset();
	}

	@Override
	public final void resetToDefault() {
	    // Visibility is set before super.resetToDefault, which reaches the overridden reset below
	    // and empties the list.
	    visible = initiallyVisible;
	    super.resetToDefault();
	}

	@Override
	public final int getPlayedIndex() {
	    return -1;
	}

	@Override
	public final List<PlayingCard> getCards() {
		// Returns the live list, so changes made by a caller show up in the hand without marking
		// it dirty.
		return cards;
	}

	public final void saveTo(final Map<String, Serializable> data) {
		final String prefix = "KT.";
		super.saveTo(data, prefix);
		SavedGameStore.putCards(data, prefix + "CONT", cards);
	}

	public final void loadFrom(final Map<String, Serializable> data) {
		final String prefix = "KT.";
		super.loadFrom(data, prefix);
		SavedGameStore.getCards(data, prefix + "CONT", cards);
	}

}
