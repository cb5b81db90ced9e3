// Stand-in for the Google consent SDK, a consent service that is not rebuilt here.
package com.google.ads.consent;

public abstract class ConsentFormListener {

    /** The form has loaded. */
    public void kJ() {
    }

    /** The form has closed with this status. */
    public void a(ConsentStatus consentStatus) {
    }

    /** The form failed. */
    public void kK() {
    }
}
