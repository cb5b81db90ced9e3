/*
 * Wraps one Google Mobile Ads AdView banner and receives its events as an AdListener. The
 * constructor initializes the AppLovin and Mobile Ads SDKs. setConsent stores the consent flags
 * and forwards them to InMobi. loadAd turns the same flags into per-adapter extras, reading them
 * at request time, so the setConsent call made before it decides what is sent. showBanner creates
 * and attaches the view, destroyBanner and removeBanner tear it down, and load results go to the
 * callback stored by showBanner.
 */
package com.calnozo.fhp.games;

import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout.LayoutParams;

import com.applovin.mediation.AppLovinExtras;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.calnozo.fhp.R;
import com.calnozo.fhp.game.GameActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class BannerAdController extends com.google.android.gms.ads.AdListener {
	private BannerCallback listener;
	private AdSize adSize = null;
	public AdView adView = null;
	private boolean loading = false;
	/**
	 * Until setConsent runs, a request is sent as non-personalized with consent information marked
	 * as present.
	 */
	private boolean consentAvailable = true;
	private boolean gdprConsent = false;
	private GameActivity activity;
	

	BannerAdController(GameActivity activity) {
		this.activity = activity;
		
		// The ad unit resource is read only for MobileAds.initialize; showBanner sets the AdView's
		// unit id separately.
		String adUnit = activity.getResources().getString(R.string.ad_unit_id);

		
		com.applovin.sdk.AppLovinSdk.initializeSdk(activity);
		MobileAds.initialize(activity, adUnit);
	}
	
	final void setConsent(boolean exists, boolean consent) {
		consentAvailable = exists;
		gdprConsent = consent;
		
		// For example, exists=true and consent=false give gdpr_consent_available true and gdpr
		// "0". A JSONException is ignored, so the object passed on may be incomplete.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("gdpr_consent_available", consentAvailable);
			jsonObj.put("gdpr", gdprConsent ? "1" : "0");
		} catch (JSONException e) {
		}
		
		// pass GDPR data to InMobi
		com.google.ads.mediation.inmobi.InMobiConsent.updateGDPRConsent(jsonObj); 
	}
	
	final boolean isBannerAttached() {
		synchronized (this) {
			return (adView != null && adView.getParent() != null);
		}
	}

	final void showBanner(ViewGroup viewGroup, BannerCallback callback) {
		// A new view is built only when none exists or the current one sits in another container.
		// The old one is destroyed first so that a single AdView is alive, and the listener is
		// replaced only in this branch.
		if (adView == null || adView.getParent() != viewGroup) {
			listener = callback;
			adSize = AdSize.BANNER;
	    	destroyBanner();
            adView = new AdView(activity);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setVisibility(View.VISIBLE); 
            adView.setAdSize(adSize);
            adView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            adView.setAdListener(this);
            viewGroup.addView(adView);
            viewGroup.postInvalidate();
		}
	}

	final void destroyBanner() {
		if (adView != null) {
    	    // The view is paused before it is detached and destroyed. Afterwards adView is null,
    	    // so isBannerAttached reports false and the next showBanner builds a new view.
    	    adView.pause();
    	    ViewParent parent = adView.getParent();
	    	if (parent != null && parent instanceof ViewGroup) {
	    		ViewGroup viewGroup = (ViewGroup) parent;
	    		viewGroup.removeView(adView);
	    		viewGroup.postInvalidate();
	    	}
	    	adView.destroy();
	    	adView = null;
		}
	}

	final void loadAd(Location location) {
		loading = true;
		AdView adView = this.adView;
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		if (location != null) {
			adRequestBuilder.setLocation(location);
		}
		Bundle extras = new Bundle();
		// npa is "1", meaning non-personalized, unless consent was given: gdprConsent false gives
		// "1" and true gives "0".
		extras.putString("npa", (gdprConsent ? "0" : "1"));
		adRequestBuilder.addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class, extras);
		
		// Consent is also set globally on the AppLovin SDK, and its adapter receives muted-audio
		// extras.
		com.applovin.sdk.AppLovinPrivacySettings.setHasUserConsent(gdprConsent, activity);
		adRequestBuilder.addNetworkExtrasBundle(com.applovin.mediation.ApplovinAdapter.class, new AppLovinExtras.Builder().setMuteAudio(true).build());
		
		Bundle bravoTraExtras = new Bundle();
		// This adapter receives presence and consent as "1"/"0" strings. For example,
		// consentAvailable true and gdprConsent false give gdpr "1" and gdpr_consent "0".
		bravoTraExtras.putString("gdpr", (consentAvailable ? "1" : "0"));
		bravoTraExtras.putString("gdpr_consent", (gdprConsent ? "1" : "0"));
		adRequestBuilder.addNetworkExtrasBundle(com.bravotra.adapter.BravoTraAdapter.class, bravoTraExtras);
		
	    AdRequest adLoadRequest = adRequestBuilder.build();
	    adView.loadAd(adLoadRequest);
	}

	/**
	 * Unlike destroyBanner, this neither pauses nor detaches the view: it clears its children and
	 * destroys it. After destroyBanner has run, adView is null and this does nothing.
	 */
	final void removeBanner() {
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
	}

    //----------------------------------------------
    // AdListener callbacks:
    //----------------------------------------------

    /**
     * Called when an ad is successfully received.
     */
	@Override
	public final void onAdLoaded() {
		listener. onBannerLoaded();
	}
	

	/**
	 * Called when an ad request failed. 
	 * @param error code for failure
	 * ERROR_CODE_INTERNAL_ERROR - Something happened internally; for instance, an invalid response was received from the ad server.
	 * ERROR_CODE_INVALID_REQUEST - The ad request was invalid; for instance, the ad unit ID was incorrect.
	 * ERROR_CODE_NETWORK_ERROR - The ad request was unsuccessful due to network connectivity.
	 * ERROR_CODE_NO_FILL - The ad request was successful, but no ad was returned due to lack of ad inventory.
	 */
	@Override
	public final void onAdFailedToLoad(int error) {
		loading = false;
		// Internal and network errors are reported as permanent. Any other code, such as an
		// invalid request or no fill, is reported as non-permanent, which AdFlowController
		// tolerates twice before giving up.
		listener.onBannerFailed(error == AdRequest.ERROR_CODE_INTERNAL_ERROR || error == AdRequest.ERROR_CODE_NETWORK_ERROR);
	}
}
