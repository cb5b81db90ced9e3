package com.calnozo.fhp.saved;

import java.io.Serializable;

/**
 * Basic info about a saved game.
 */
public final class SavedGameInfo implements Serializable {

	private static final long serialVersionUID = 1735398539385628890L;

	CharSequence title;
	public String fileName;
	long savedTime;
	CharSequence playerSummary;
	long startedTime;
	/**
	 * variant, round and stage hold GameState's dealCount, trickCount and phase.
	 */
	int variant;
	int round;
	int stage;
}
