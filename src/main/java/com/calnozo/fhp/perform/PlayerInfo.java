package com.calnozo.fhp.perform;

import android.content.Intent;

import com.calnozo.fhp.hand.PlayerType;
import com.calnozo.fhp.menu.RoundSummary;

import java.io.Serializable;

/**
 * The record of one finished game: filled by GameLoop, shown by the chart and performance screens
 * and kept in ScoreTable.
 */
public final class PlayerInfo implements Serializable {
	private static final long serialVersionUID = 4120945581203546512L;

	private static final String EXTRA_KEY = "com.calnozo.fhp.PlayerInfo";

	public long startTime, endTime;
	/** 0 while the result is not submitted to the leaderboard. */
	public long breakTime;
	/** The rules summary. */
	public String winnerText;
	public int dealCount;
	public int winnerId = -1, exitIndex = -1;
	/** Rank in the score table, -1 when unknown. */
	public int order = -1;
	public RoundSummary[] scoreCards;
	public String[] playerNames;
	public PlayerType[] playerTypes;
	public int[] scores;

	/** The final points of seat 0; 0 or less means no score. */
	public final int getScore() {
		return (scores == null || scores.length == 0) ? 0 : scores[0];
	}

	public final void attachTo(Intent intent) {
		intent.putExtra(EXTRA_KEY, this);
	}

	/** Returns null when the intent carries no record. */
	public static PlayerInfo fromIntent(Intent intent) {
		return (PlayerInfo) intent.getSerializableExtra(EXTRA_KEY);
	}
}
