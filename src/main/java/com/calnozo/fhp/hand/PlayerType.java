/*
 * Lists the player kinds a seat can take: three AI skill levels and a human. Each kind carries its
 * resource labels and a skill value, and isComputer relies on the declaration order of the
 * constants.
 */
package com.calnozo.fhp.hand;

import com.calnozo.common.TypeMarker;
import com.calnozo.common.option.ObjectOption;
import com.calnozo.fhp.R;

@TypeMarker
public enum PlayerType implements ObjectOption.Labeled {
	NOVICE(R.string.name_novice_ai_player, R.string.name_short_novice_ai_player, 1), 
	AVERAGE(R.string.name_average_ai_player, R.string.name_short_average_ai_player, 2), 
	SMART(R.string.name_smart_ai_player, R.string.name_short_smart_ai_player, 3), 
	/**
	 * HUMAN has no label resources (0), so describe never reads its short label and shows a name
	 * instead.
	 */
	HUMAN(0, 0, 0);

	public int nameResId;
	public int shortNameResId;
	@SuppressWarnings("unused")
	public int skillValue;

	private PlayerType(int nameResId, int shortNameResId, int skillValue) {
		this.nameResId = nameResId;
		this.shortNameResId = shortNameResId;
		this.skillValue = skillValue;
	}
	
	// true for the computer-controlled types, which are declared before HUMAN
	public final boolean isComputer() {
		// Relies on declaration order: a constant added after HUMAN would count as not computer.
		return this.compareTo(HUMAN) < 0;
	}

	@Override
	public final int getLabelResId() {
		return nameResId;
	}

}
