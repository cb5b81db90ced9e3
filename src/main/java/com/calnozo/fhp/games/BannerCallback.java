package com.calnozo.fhp.games;

/**
 * BannerAdController passes true to onBannerFailed only for internal or network error codes.
 */
public interface BannerCallback {

	// called after the banner ad successfully loads.
	void onBannerLoaded();
	// called when the banner ad fails to load.
	void onBannerFailed(boolean permanent);

}
