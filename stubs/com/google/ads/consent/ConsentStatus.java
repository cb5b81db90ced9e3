// Stand-in for the Google consent SDK, a consent service that is not rebuilt here.
// The order is kept: the app stores the ordinals.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
