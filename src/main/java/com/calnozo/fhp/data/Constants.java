package com.calnozo.fhp.data;

public final class Constants
{
	public static final float SQRT2 = (float) Math.sqrt(2);

	public static final class Stage
	{
		public static final int FIRST = 1;
		public static final int SECOND = 2;
		public static final int THIRD = 3;

		private static final int[] VALUES = {FIRST, SECOND, THIRD};

		protected Stage() {
		}

		public static int[] values() {
			return(VALUES.clone());
		}
	}
}
