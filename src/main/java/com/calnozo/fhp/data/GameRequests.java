package com.calnozo.fhp.data;

/**
 * Requests PlayGamesHelper keeps pending until its sign-in completes (0 = none).
 */
public final class GameRequests
{
	public static final class Codes
	{
		public static final int SHOW_LEADERBOARDS = 1;
		public static final int SHOW_ACHIEVEMENTS = 2;

		private Codes() { }
	}

	private GameRequests() { }
}
