/*
 * Builds the store link for the validator package and gathers small device helpers: audio stream
 * setup, an orientation check and a match of the device's Android ID against a fixed list.
 */
package com.calnozo.fhp.data;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DeviceUtils;

public final class StoreLinks
{
	/**
	 * Platforms from 10 upward use the market scheme; older ones use the web store address.
	 */
	private static final String STORE_BASE = ((DeviceUtils.PLATFORM >= 10)
		?  "market://" : "http://play.google.com/store/apps/");

	private static final String DETAILS_URL =
		STORE_BASE + "details?id=";

	public static final String STORE_URL =
		DETAILS_URL + "com.calnozo.fhp.validator";

	private static final String[] KNOWN_IDS = {
		"c37353f83f60297d", "fdcf57d84569a5", "8f65a28b9aa0bda3"
	};

	public static void setStreamType(MediaPlayer mp, int type)
	{
		mp.setAudioStreamType(type);
	}

	/**
	 * Despite its name, returns DeviceUtils.isPortrait for the current configuration, after
	 * refreshing the scaled density.
	 */
	public static boolean isLargeScreen(Resources res)
	{
		Configuration cfg = res.getConfiguration();
		return(checkConfig(res, cfg));
	}

	public static boolean checkConfig(Resources res, Configuration cfg)
	{
		DeviceUtils.updateScaledDensity(res);
		return(DeviceUtils.isPortrait(cfg));
	}

	public static boolean isAllowed(Context ctx)
	{
		String androidId = CompatUtils.getAndroidId(ctx);
		return((androidId != null)
			&& (CompatUtils.indexOfObject(KNOWN_IDS, androidId) >= 0));
	}
}
