/*
 * Loads an interstitial on the UI thread when none is ready, sending any exception from
 * preparation to ErrorReporter instead of throwing it.
 */
package com.evnoro.news.analytics;

import android.app.Activity;

import com.google.android.gms.ads.InterstitialAd;
import com.evnoro.news.util.ErrorReporter;

public class AdManager {

    /**
     * Shared static state; loadInterstitial reads it on the UI thread.
     */
    public static InterstitialAd interstitialAd;

    public static void loadInterstitial(final Activity activity) {
        // Posting to the UI thread means the check and preparation run on the main thread
        // whichever thread calls this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the reload only when an ad exists and isLoaded() returns true.
                if (interstitialAd == null || !interstitialAd.isLoaded()) {
                    try {
                        prepareInterstitial(activity);
                    } catch (Exception e) {
                        ErrorReporter.report(e, activity);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void prepareInterstitial(Activity activity) {
    }
}
