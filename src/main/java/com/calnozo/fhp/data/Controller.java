/*
 * Declares a callback for restored state and chosen items, six plain mode numbers from 1 to 6, and
 * a host helper reference that stays null until something assigns it.
 */
package com.calnozo.fhp.data;

import android.os.Bundle;

import com.calnozo.fhp.games.PlayGamesHelper;

public final class Controller
{
	public interface Callback
	{
		void onStateRestored(Bundle savedState);
		void onItemChosen(int item);
	}

	public static final class Mode
	{
		public static final int FIRST = 1;
		public static final int SECOND = 2;
		public static final int THIRD = 3;
		public static final int FOURTH = 4;
		public static final int FIFTH = 5;
		public static final int SIXTH = 6;

		private static final int[] MODES =
			{FIRST, SECOND, THIRD, FOURTH, FIFTH, SIXTH};

		protected Mode() {
		}
	}

	public PlayGamesHelper host = null;
}
