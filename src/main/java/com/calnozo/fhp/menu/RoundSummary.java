/*
 * Holds the outcome of one round and converts it to and from entries in a shared saved-game map.
 * Each field is stored under the caller's prefix plus a fixed suffix, and load reads back the same
 * keys that save writes. ScoreAdapter reads the public fields directly to draw one score row.
 */
package com.calnozo.fhp.menu;

import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.saved.SavedGameStore;

import java.io.Serializable;
import java.util.Map;

public final class RoundSummary implements java.io.Serializable {
    private static final long serialVersionUID = -5913609584850792883L;

    public int deal, bid, scoreIndex;
    public int[] tricksWon;
    public int[] points;

    /**
     * Turns the Bid into its int form with Bid.encode, so the rest of the class, including save
     * and load, only handles ints.
     */
    public RoundSummary(int deal, Bid bid, int scoreIndex, int[] tricksWon, int[] points) {
        this(deal, Bid.encode(bid), scoreIndex, tricksWon, points);
    }

    public RoundSummary(int deal, int bid, int scoreIndex, int[] tricksWon, int[] points) {
        this.deal = deal;
        this.bid = bid;
        this.scoreIndex = scoreIndex;
        this.tricksWon = tricksWon;
        this.points = points;
    }

    /**
     * Every value is narrowed to a short before it is stored, so deal, bid, scoreIndex and the
     * array entries must each fit in the short range to survive a save and load.
     */
    public final void save(String prefix, Map<String, Serializable> values) {
        values.put(prefix + ".DL", (short) deal);
        values.put(prefix + ".BD", (short) bid);
        values.put(prefix + ".SI", (short) scoreIndex);
        SavedGameStore.putShorts(values, prefix + ".TR", tricksWon);
        SavedGameStore.putShorts(values, prefix + ".PT", points);
    }

    /**
     * A scalar key that is absent comes back as 0. The arrays are allocated at ITEM_COUNT before
     * getShorts fills them, so every loaded summary has arrays of that length.
     */
    public static RoundSummary load(String prefix, Map<String, Serializable> values) {
        int deal, bid, scoreIndex;
        int[] tricksWon, points;

        deal = SavedGameStore.getInt(values, prefix + ".DL", 0);
        bid = SavedGameStore.getInt(values, prefix + ".BD", 0);
        scoreIndex = SavedGameStore.getInt(values, prefix + ".SI", 0);
        tricksWon = new int[GameConstants.ITEM_COUNT];
        points = new int[GameConstants.ITEM_COUNT];
        SavedGameStore.getShorts(values, prefix + ".TR", tricksWon);
        SavedGameStore.getShorts(values, prefix + ".PT", points);

        return new RoundSummary(deal, bid, scoreIndex, tricksWon, points);
    }
}
