// Stand-in for Meta Audience Network's InterstitialAd (com.facebook.ads). There is no ad network here:
// every load reports "no fill" to the listener on the main looper, so the ad never becomes loaded.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(final InterstitialAdLoadConfig config) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (config.listener != null) {
                config.listener.onError(InterstitialAd.this, AdError.noFill());
            }
        });
    }

    /** No load ever succeeds here. */
    public boolean isAdLoaded() {
        return false;
    }

    /** Only a loaded ad can be invalidated. */
    public boolean isAdInvalidated() {
        return false;
    }

    /** Nothing is shown without a loaded ad. */
    public boolean show() {
        return false;
    }

    public static final class InterstitialAdLoadConfigBuilder {
        private AdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialAdLoadConfig build() {
            return new InterstitialAdLoadConfig(listener);
        }
    }

    public static final class InterstitialAdLoadConfig {
        final AdListener listener;

        private InterstitialAdLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }
}
