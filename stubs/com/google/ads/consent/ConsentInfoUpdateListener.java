// Stand-in for the Google consent SDK, a consent service that is not rebuilt here.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    /** The update failed. */
    void kL();
}
