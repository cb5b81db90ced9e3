/*
 * Lists card ranks from seven up to the joker; other classes rely on ordinal order for packing,
 * sorting and masks, and ranks from LBOWER onward count as trump.
 */
package com.calnozo.fhp.data;

import android.content.res.Resources;

import com.calnozo.common.TypeMarker;
import com.calnozo.fhp.R;

@TypeMarker
public enum Rank {
	SEVEN,
	EIGHT,
	NINE,
	TEN,
	JACK(R.string.gt_jack),
	QUEEN(R.string.gt_queen),
	KING(R.string.gt_king),
	ACE(R.string.gt_ace),
	LBOWER(R.string.gt_lowerBower),
	RBOWER(R.string.gt_rightBower),
	JOKER(R.string.gt_joker);

	public static final Rank LOWEST = SEVEN;
	public static final Rank FIRST_TRUMP = LBOWER;
	public static final int COUNT = Rank.values().length;
	public static final int MAX_ORDINAL = JOKER.ordinal();

	private int resId;

	Rank(int resId)
	{
		this.resId = resId;
	}

	Rank() {
		resId = 0;
	}

	public static Rank fromOrdinal(int ord) {
		// Returns null rather than throwing for ordinals outside 0 to 10.
		if ((ord >= 0) && (ord < COUNT)) {
			Rank[] ranks = Rank.values();
			return(ranks[ord]);
		}
		return(null);
	}

	public final String getLabel(Resources res) {
		// For example TEN, ordinal 3, is labelled "10".
		if (resId == 0) {
			// numeric ranks start at seven
			return(String.valueOf(ordinal() + 7));
		} else {
			return(res.getString(resId));
		}
	}
}
