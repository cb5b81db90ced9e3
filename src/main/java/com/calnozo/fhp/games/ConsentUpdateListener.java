/*
 * Turns the result of the consent info update requested by ConsentManager.checkConsent into a
 * ConsentCallback result or failure.
 */
package com.calnozo.fhp.games;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class ConsentUpdateListener implements ConsentInfoUpdateListener {

	final ConsentManager manager;
	final ConsentInformation information;
	final ConsentManager.ConsentCallback callback;
	
	ConsentUpdateListener(ConsentManager manager, ConsentInformation information, ConsentManager.ConsentCallback callback) {
		this.manager = manager;
		this.information = information;
		this.callback = callback;
	}
	
	@Override
	public final void onConsentInfoUpdated(ConsentStatus consentStatus) {
		boolean exists = information.kR();
		// When exists is false, personalized is reported regardless of the SDK status. When exists
		// is true, the SDK status is reported and, unless it is unknown, written back to the
		// consent information.
		int status = exists ? consentStatus.ordinal() : ConsentManager.personalizedStatus;
		if (exists && consentStatus != ConsentStatus.UNKNOWN) {
			information.setConsentStatus(consentStatus);
		}
		callback.onResult(exists, status);
	}

	@Override
	public final void kL() {
		callback.onFailure();
	}

}
