/*
 * Runs the banner ad flow for the game screen. start settles consent, either from stored settings
 * or through an asynchronous lookup, and passes it to BannerAdController. show then shows a
 * consent form if one is still needed and loads the banner into a container added to the board.
 * The anonymous BannerCallback reacts to load results: it grows the container on success, and
 * after repeated or permanent failures it tears the banner down and shows the game-over dialog.
 * start must run before show, because applyConsentAndRun and the form callbacks read config.
 */
package com.calnozo.fhp.games;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.calnozo.common.util.DeviceUtils;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;

public final class AdFlowController {

	/**
	 * The failure count belongs to this callback alone. It is reset on each successful load and
	 * after giving up.
	 */
	BannerCallback bannerCallback = new BannerCallback() {
		private int failures = 0;

		@Override
		public final void onBannerFailed(boolean permanentFailure) {
			requestPending = false;
			setEnabled(false);

			// Non-permanent failures with network available are tolerated twice: failures becomes
			// 1, then 2, and the method returns. The third failure reaches 3, so the banner is
			// destroyed, the count is reset and the game-over dialog is shown. A permanent failure
			// or a missing network gives up at once without counting.
			if (!permanentFailure && DeviceUtils.isNetworkAvailable(activity)) {
				if (++failures < 3) {
					return;
				}
			}

			adController.destroyBanner();
			failures = 0;
			activity.showGameOverDialog();
		}

		@Override
		public final void onBannerLoaded() {
			failures = 0;
			requestPending = false;
			lastLoadTime = SystemClock.uptimeMillis();
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			// loadBanner leaves the container at height 0, so only a successful load makes it take
			// space, by switching it to WRAP_CONTENT.
			if (!isBannerShown()) {
				setEnabled(true);
				adContainer.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				adContainer.requestLayout();
			}
		}
		
	};
	
	private boolean enabled = false;
	protected ViewGroup adContainer = null;
	protected boolean requestPending = false;
	protected long lastLoadTime = 0;
	protected int retryDelayMs = 1000; // 1 second
	protected GameState gameState;
	protected GameController gameController;
	protected GameActivity activity;
	Dialog dialog = null;
	public BannerAdController adController;
	boolean busy = false;
	LocationProvider locationProvider;
	ConsentManager consentManager;
	AppSettings config;

	public AdFlowController(GameActivity activity, GameController gameController, GameState gameState) {
		this.activity = activity;
		this.gameController = gameController;
		this.gameState = gameState;
		locationProvider = new LocationProvider(activity.getApplicationContext());
		adController = new BannerAdController(activity);
	}

	public final void start(final AppSettings settings, Runnable onComplete) {
		
		config = settings;
		// A null consentApplies means there is no stored decision, so onComplete runs later from
		// the lookup callback. Otherwise the stored settings are applied at once.
		if (settings.consentApplies == null) {
			consentManager = new ConsentManager(activity);
			consentManager.checkConsent(new ConsentManager.ConsentCallback(){
				public final void onResult(boolean exists, int status) {
					if (settings.setConsentState(exists, status)) {
						settings.save(activity, false);
					}
					// An unknown status keeps the manager so that show later presents the form
					// through requestConsentThenLoad. Any known status drops it, so the form is
					// skipped.
					if (status == ConsentManager.unknownStatus) {
						// keep manager for later consent dialog.
					}
					else {
						consentManager = null;
					}
					applyConsentAndRun(onComplete);
				}
				public final void onFailure() {
					// something went wrong. give up.
					consentManager = null;
					applyConsentAndRun(onComplete);
				}
			});
		}
		else {
			// Stored settings whose status is unknown still need the form, so a manager is created
			// for show to use.
			if (settings.consentSetting.getIntValue() == ConsentManager.unknownStatus) {
				consentManager = new ConsentManager(activity);
			}
			applyConsentAndRun(onComplete);
		}
	}

	
	/**
	 * Each consent path in start and in the form callbacks ends here, so the banner controller
	 * holds the latest flags before onComplete runs.
	 */
	final void applyConsentAndRun(Runnable onComplete) {

		// A null consentApplies counts as no consent information. Consent means the stored status
		// equals the personalized ordinal.
		boolean settingsExist = (config.consentApplies != null && config.consentApplies);
		boolean consent = (config.consentSetting.getIntValue() == ConsentManager.personalizedStatus);
		// pass the consent state to the ad adapters
		adController.setConsent(settingsExist, consent);

		if (onComplete != null) {
			onComplete.run();
		}
	}
	

	
	
	
	/**
	 * The consent-then-load step touches views, so it must run on the UI thread. From another
	 * thread it is posted there, and the caller sleeps 200 ms, ignoring interruption.
	 */
	public final synchronized void show() {
		if (adController != null && !activity.isFinishing()) {
			busy = true;
			final Runnable requestRunnable = new Runnable() {
				public final void run() {
					// get consent, display ad (if enabled)
					requestConsentThenLoad();
				}
			};
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				requestRunnable.run();
			} 
			else {
				activity.runOnUiThread(requestRunnable);
				try {Thread.sleep(200);} catch (InterruptedException e) {};
			}
		}
	}

	/**
	 * Both conditions must hold: the flag set by a successful load and an attached AdView. A
	 * failed load clears the flag even while the view stays attached.
	 */
	public final boolean isBannerShown() {
		synchronized (this) {
			return enabled && adController.isBannerAttached();
		}
	}

	public final synchronized void setEnabled(boolean value) {
		enabled = value;
	}

	/**
	 * With no manager the banner loads directly. Otherwise the form result is saved and applied,
	 * and the manager is dropped so that a later show skips the form before loadBanner runs.
	 */
	private void requestConsentThenLoad() {
		if (consentManager == null) {
			// skip form
			loadBanner();
		}
		else {
			final Runnable onComplete = new Runnable() {
				public final void run() {
					loadBanner();
				}
			};
	
			consentManager.requestConsentForm(new ConsentManager.ConsentCallback() {
				public final void onResult(boolean exists, int status) {
					if (config.setConsentState(exists, status)) {
						config.save(activity, false);
					}
					consentManager = null;
					applyConsentAndRun(onComplete);
					busy = false;
			}
			public final void onFailure() {
				// something went wrong. give up.
				consentManager = null;
				applyConsentAndRun(onComplete);
				busy = false;
			}});
		}
	}

	private void loadBanner() {
		
		// A finishing activity gets no new views or requests.
		if (activity.isFinishing()) return;
		
		ViewGroup boardContainer = activity.boardContainer;
		// The container is created once with height 0. On later calls it is moved under the
		// current board container if its parent changed, and collapsed again until the next load
		// succeeds.
		if (adContainer == null) {
			adContainer = new FrameLayout(activity);
			adContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
			boardContainer.addView(adContainer);
		}
		else {
			ViewParent adParent = adContainer.getParent();
			if (boardContainer != adParent) {
				if (adParent instanceof ViewGroup) {
					ViewGroup parentGroup = (ViewGroup) adParent;
					parentGroup.removeView(adContainer);
				}
				boardContainer.addView(adContainer);
			}
			adContainer.getLayoutParams().height = 0;
		}
		// showBanner reuses the existing AdView when it already sits in this container.
		adController.showBanner(adContainer, bannerCallback);

		// requestPending blocks a second request until a callback clears it. Without a network no
		// request is made, and the game-over dialog is shown instead.
		if (!requestPending) {
			if (DeviceUtils.isNetworkAvailable(activity)) {
				requestPending = true;
				adController.loadAd(locationProvider.getLocation());
			}
			else {
				activity.showGameOverDialog();
			}
		}
	}

	/**
	 * Clearing requestPending lets a later loadBanner issue a fresh request.
	 */
	public final void onDestroy() {
		requestPending = false;
		releaseBanner();
	}

	/**
	 * The container is detached and forgotten, so the next loadBanner builds a new one.
	 */
	public final void releaseBanner() {
		if (adController != null) {
			adController.destroyBanner();
			adController.removeBanner();
		}
		if (adContainer != null) {
			ViewParent adParent = adContainer.getParent();
			if (adParent instanceof ViewGroup) {
				ViewGroup parentGroup = (ViewGroup) adParent;
				parentGroup.removeView(adContainer);
			}
			adContainer = null;
		}
	}

}
