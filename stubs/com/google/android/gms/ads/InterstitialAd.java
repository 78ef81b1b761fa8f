// Stand-in for Google AdMob (com.google.android.gms.ads) interstitial ad: only the members the app
// calls. It never fills an ad.
package com.google.android.gms.ads;

public class InterstitialAd {
    /**
     * Always false here; AdMob reports true once an ad has loaded.
     */
    public boolean isLoaded() {
        return false;
    }
}
