/*
 * Collects shared numeric constants: a float square root of two and the Stage numbers, where many
 * named aliases collapse onto just three distinct values, 1, 2 and 3.
 */
package com.calnozo.fhp.data;

public final class Constants
{
	public static final float SQRT2 = (float) Math.sqrt(2);

	public static final class Stage
	{
		public static final int FIRST = 1;
		public static final int SECOND = 2;
		public static final int THIRD = 3;

		/** Unlicensed: licence check failed, or a game without a valid token. */
		public static final int FAILED = FIRST;
		public static final int QUICK = FIRST;
		public static final int STANDARD = FIRST;
		public static final int RESTORED = FIRST;
		/** Licensed. */
		public static final int VERIFIED = SECOND;
		public static final int BRANCH = SECOND;
		public static final int VALUE_2 = SECOND;
		/** Sandbox or demo play. */
		public static final int AUTO_PLAY = THIRD;
		public static final int VALUE_3 = THIRD;

		private static final int[] VALUES = {FIRST, SECOND, THIRD};

		protected Stage() {
		}

		/**
		 * Returns a fresh copy on each call, so a caller that edits the array cannot change the
		 * shared VALUES.
		 */
		public static int[] values() {
			return(VALUES.clone());
		}
	}
}
