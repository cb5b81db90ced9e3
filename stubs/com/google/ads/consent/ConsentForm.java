// Stand-in for the Google consent SDK, a consent service that is not rebuilt here.
// The form shows nothing: load reports it loaded, and show closes it with NON_PERSONALIZED, both
// on the main thread.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public final class ConsentForm {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
    }

    public void load() {
        handler.post(new Runnable() {
            public void run() {
                listener.kJ();
            }
        });
    }

    public void show() {
        handler.post(new Runnable() {
            public void run() {
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                listener.a(ConsentStatus.NON_PERSONALIZED);
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** Offers personalized ads. */
        public Builder kH() {
            return this;
        }

        /** Offers non-personalized ads. */
        public Builder kG() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
