/*
 * Tracks a player's name, tricks taken, points collected this round and running score, and saves
 * them under keys "SC<player>" plus a field suffix. The resetToDefault of Player2 clears tricks
 * and points but keeps the score.
 */
package com.calnozo.fhp.hand;

import com.calnozo.common.TypeMarker;
import com.calnozo.fhp.saved.SavedGameStore;

import java.io.Serializable;
import java.util.Map;

@TypeMarker
public class PlayerScore implements Serializable {
	private static final long serialVersionUID = 3394868778866276952L;
	
	public int takenTricks = 0;
	public int collectedPoints = 0;
	protected int score = 0;

	public String name;

	public PlayerScore(String name) {
		this.name = name;
	}
	
	public final int getScore() {
		return score;
	}
	
	public final void addTakenTrick() {
		takenTricks++;
	}
	
	/**
	 * Points go into both the round total and the running score; the new score is returned.
	 */
	public final int addPoints(int points) {
		collectedPoints += points;
	    return score += points;
    }

	public static String loadName(final Map<String, Serializable> data, final int player) {
		final String keyPrefix = keyPrefix(player);
	    return (String) data.get(keyPrefix + "NM");
    }

	public final void saveTo(final Map<String, Serializable> data, final int player) {
		final String keyPrefix = keyPrefix(player);
		data.put(keyPrefix + "NM", name);
		// Values are stored as shorts, so anything outside the short range wraps when saved; for
		// player 2, the key is "SC2TT".
		data.put(keyPrefix + "TT", (short) takenTricks);
		data.put(keyPrefix + "CP", (short) collectedPoints);
		data.put(keyPrefix + "SC", (short) score);
    }

	public final void loadFrom(final Map<String, Serializable> data, final int player) {
		final String keyPrefix = keyPrefix(player);
		// A missing name loads as null, and getDisplayName then falls back to a resource label.
		name = (String) data.get(keyPrefix + "NM");
		takenTricks = SavedGameStore.getInt(data, keyPrefix + "TT", 0);
		collectedPoints = SavedGameStore.getInt(data, keyPrefix + "CP", 0);
		score = SavedGameStore.getInt(data, keyPrefix + "SC", 0);
	}
	
	private static String keyPrefix(final int player) {
	    return "SC".concat(String.valueOf(player));
    }

}
