// Stand-in for Facebook Audience Network (com.facebook.ads) interstitial ad, with the
// buildLoadAdConfig() form the app calls. It never fills an ad: every load ends, on the main
// thread, in the listener's onError with AdError.NO_FILL.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * loadAd(config) keeps the built listener, loadAd() posts the no-fill error to it, and after
 * destroy() nothing is reported.
 */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    /**
     * Arguments are ignored, unlike the real class, which loads ads for this placement.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        loadAd();
    }

    public void loadAd() {
        final InterstitialAdListener current = listener;
        if (current == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                current.onError(InterstitialAd.this, AdError.NO_FILL);
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
        listener = null;
    }

    public class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }

    public static class InterstitialLoadAdConfig {
        private final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }
}
