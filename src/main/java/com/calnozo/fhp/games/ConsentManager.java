/*
 * Looks up and collects ad consent through the Google consent SDK and reports back through
 * ConsentCallback with a ConsentStatus ordinal. checkConsent first tests limited ad tracking away
 * from the main thread, then on the UI thread either reports unknown status at once or requests a
 * consent info update handled by ConsentUpdateListener. requestConsentForm builds a
 * ConsentFormHandler that loads the form and passes the chosen status or a failure to the
 * callback.
 */
package com.calnozo.fhp.games;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.calnozo.common.util.DeviceUtils;

import java.net.MalformedURLException;
import java.net.URL;

public final class ConsentManager {

	/**
	 * Statuses travel as enum ordinals so they can be kept as ints in settings. Compare against
	 * these constants rather than literal numbers.
	 */
	public static final int personalizedStatus = ConsentStatus.PERSONALIZED.ordinal();
	public static final int unknownStatus = ConsentStatus.UNKNOWN.ordinal();

    private final Activity activity;

    public ConsentManager(Activity activity){
        this.activity = activity;
    }


    private static boolean isAdTrackingLimited(final Context context) {
    	// Below platform level 19, tracking counts as not limited. Any exception from the
    	// advertising ID lookup also yields false, so a failure falls through to the normal
    	// consent request.
    	if (DeviceUtils.PLATFORM < 19) {
    		return false;
    	}
        else {
	    	try {
	            // getAdvertisingIdInfo blocks, which is why checkConsent never calls this on the
	            // main thread.
	            return AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext()).isLimitAdTrackingEnabled();
	        } catch (Exception e) {
	            return false;
	        }
        }
    }
    
    
    public interface ConsentCallback {
    	void onResult(boolean exists, int status); // status is a ConsentStatus ordinal
    	void onFailure();
    }
    
    public final void checkConsent(final ConsentCallback callback) {
        // The blocking check runs first on the current thread. The callback and the SDK request
        // are then posted to the UI thread.
        final Runnable r = new Runnable() {
        	public final void run() {
        	final boolean limited = isAdTrackingLimited(ConsentManager.this.activity);
        	 activity.runOnUiThread(new Runnable() {
        		 public final void run() {
        			 if (limited) {
        				 // limited ad tracking: report no consent information
        				 callback.onResult(false, unknownStatus);
        			 }
        			 else {
        				 final ConsentInformation consentInformation = ConsentInformation.getInstance(ConsentManager.this.activity);
        	             consentInformation.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentUpdateListener(ConsentManager.this, consentInformation, callback));
        			 }
                }
        	 });
        	}
        };

        // On the main thread a worker thread is started. Any other caller runs the check in place
        // and is blocked until it finishes.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
        	new Thread(r).start();
        } 
        else {
        	r.run();
        }
    }


	/**
	 * A MalformedURLException reports onFailure at once. Otherwise the result arrives later
	 * through the handler.
	 */
	public final void requestConsentForm(ConsentCallback callback){
            try {
                URL privacyPolicyUrl = new URL("https://docs.example/privacy-policy");
               	ConsentFormHandler consentForm = new ConsentFormHandler(this.activity, callback);
                consentForm.loadForm(privacyPolicyUrl);
            } catch (MalformedURLException e) {
            	e.getLocalizedMessage();
            	// Handle error.
            	callback.onFailure();
            }
    }


    static final class ConsentFormHandler extends ConsentFormListener {
    	private final Context context;
        private final ConsentCallback callback;
    	private ConsentForm consentForm;
        
    	ConsentFormHandler(Context context, ConsentCallback callback){
            this.context = context;
            this.callback = callback;
        }
        
        /**
         * consentForm is assigned before load is called, so the handler's later methods can act on
         * it.
         */
        final void loadForm(URL url) {
            consentForm =  new ConsentForm.Builder(context, url)
            		.withListener(this)
            		.kH()
                    .kG()
                    .build();
            consentForm.load();
        }

        @Override
        public final void kJ() {
            consentForm.show();
        }

        @Override
        public final void a(ConsentStatus consentStatus){
        	// A form result always counts as existing consent information, whatever status was
        	// chosen.
        	callback.onResult(true, consentStatus.ordinal());
        }

        @Override
        public final void kK() {
            // Handle error.
        	callback.onFailure();

        }
    }    
}
