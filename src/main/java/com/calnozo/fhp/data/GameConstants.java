/*
 * Derives card, suit and layout counts and provides shared colour filters and small arithmetic
 * helpers. The suit counts come from the Suit enum, so adding a suit shifts every value computed
 * from it.
 */
package com.calnozo.fhp.data;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;

import com.calnozo.common.util.GraphicsUtils;

public final class GameConstants
{
	public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

	/**
	 * With the five Suit constants this gives MAX_SUIT_INDEX 4, MAX_CARD_INDEX 32 and CARD_COUNT
	 * 33.
	 */
	public static final int SUIT_COUNT = Suit.values().length,
		MAX_SUIT_INDEX = SUIT_COUNT - 1,
		MAX_CARD_INDEX = MAX_SUIT_INDEX * 8,
		CARD_COUNT = MAX_CARD_INDEX + 1;
	public static final int ITEM_COUNT =
		com.calnozo.fhp.game.animation.HandLayout.ALL.length,
		FIRST_EXTRA = ITEM_COUNT + 1,
		COLUMNS = ITEM_COUNT,
		LAST_SLOT = MAX_CARD_INDEX - (ITEM_COUNT * 10),
		SLOT_COUNT = LAST_SLOT + 1,
		PLAYER_COUNT = ITEM_COUNT, SEAT_COUNT = ITEM_COUNT, TRICK_SEATS = ITEM_COUNT,
		HAND_COUNT = FIRST_EXTRA,
		ITEM_COUNT_LESS_1 = ITEM_COUNT - 1;
	public static final int BID_LEVEL_COUNT = 5, JOKER_COUNT = 1, MAX_SCORE = 10;
	/** All-pass deals after which the dealer must bid under ModeOption.MODE_FOUR. */
	public static final int SKIP_LIMIT = 3;

	public static ColorFilter
		DARK_FILTER = GraphicsUtils.createSaturationFilter(0.5f, 0.3f),
		LIGHT_FILTER = GraphicsUtils.createSaturationFilter(1, 0.2f),
		NO_FILTER = null,
		SHADE_FILTER = new LightingColorFilter(0xFF666666, 0);

	public static int[] toGridCoords(int xy)
	{
		// Splits a flat index into a zero-based row and column, then makes both one-based; with
		// COLUMNS of 3, xy 7 gives {3, 2}.
		int row = xy / COLUMNS,
			col = xy - (COLUMNS * row);
		return(new int[] { row + 1, col + 1 });
	}

	public static int average(int[] values)
	{
		final int count = values.length;
		if (count <= 0) {
			return(0);
		}
		int sum = 0;
		for (int n = 0; n < count; n++) {
			sum += values[n];
		}
		// Adding half the count before dividing rounds positive averages to nearest: {1, 2} sums
		// to 3, and (3 + 1) / 2 gives 2.
		final int half = (count >> 1);
		return((sum + half) / count);
	}
}
