/*
 * Offers a global enabled switch and status queries; as written, each query returns false or null,
 * and reset, check and onSave do nothing.
 */
package com.calnozo.fhp.data;

public final class Flags
{
	public static boolean enabled = false;

	public static String getStatus() {
		return(null);
	}

	public static boolean isFlagged() {
		return(false);
	}

	public static void reset() {
	}

	public static boolean isReady() {
		return(false);
	}

	public static boolean isActive() {
		return(false);
	}

	public static boolean isLocked() {
		return(false);
	}

	public static boolean isHidden() {
		return(false);
	}

	public static void check() {
	}

	public static void onSave() {
	}
}
