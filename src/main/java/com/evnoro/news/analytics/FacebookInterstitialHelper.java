/*
 * Requests Facebook Audience Network interstitials and shows each one as soon as it finishes
 * loading, logging analytics events at request, load and show. showInterstitialIfReady gates on
 * the seconds since LAST_AD_TIME in the Mydata preferences, which onInterstitialDisplayed writes.
 * Past the gate it either starts a load when no valid loaded ad exists or, with one ready, counts
 * it through AdSessionTracker and schedules a fresh load four seconds later. Both paths go through
 * loadInterstitialAd, which destroys the ad in the shared static field and replaces it. The load
 * and gate methods catch failures and pass them to ErrorReporter.
 */
package com.evnoro.news.analytics;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.evnoro.news.Application;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.util.ErrorReporter;

public class FacebookInterstitialHelper {
    /**
     * Shared by both methods and by the listener's show call; replaced on every load.
     */
    public static InterstitialAd interstitialAd;
    static String logTag = "FacebookInterstitialUtils";

    public static InterstitialAd loadInterstitialAd(final Activity activity) {
        try {
            // The cast assumes the activity's application is the app's Application class;
            // otherwise the ClassCastException lands in the catch below.
            new AnalyticsTracker().trackEvent((Application) activity.getApplication(), "FacebookAdRequested", "loadInterstitialAd");


            // The previous ad is destroyed before the field is overwritten, so only the new ad
            // stays referenced.
            if (interstitialAd != null)
                interstitialAd.destroy();

            interstitialAd = new InterstitialAd(activity, "YOUR_PLACEMENT_ID");
            InterstitialAdListener listener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial ad displayed callback
                    try {
                        // This timestamp is what showInterstitialIfReady compares against
                        // MinTimeBWAds; apply() writes it in the background.
                        SharedPreferences prefs = activity.getSharedPreferences("Mydata", Activity.MODE_PRIVATE);
                        prefs.edit().putLong("LAST_AD_TIME", System.currentTimeMillis()).apply();
                    } catch (Exception e) {
                        ErrorReporter.report(e, activity);
                        e.printStackTrace();
                    }
                    Log.e(logTag, "Interstitial ad displayed.");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                    Log.e(logTag, "Interstitial ad dismissed.");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    Log.e(logTag, "Interstitial ad failed to load: " + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Show the ad when it's done loading.
                    Log.d(logTag, "Interstitial ad is loaded and ready to be displayed!");
                    new AnalyticsTracker().trackEvent((Application) activity.getApplication(), "FacebookAdRequested", "AdLoaded");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // show() runs on the UI thread right after loading, so loading an ad
                            // is also what displays it.
                            interstitialAd.show();
                            try {
                                new AnalyticsTracker().trackEvent((Application) activity.getApplication(), "FacebookAdRequested",
                                        "AdShown", activity.getLocalClassName());
                            } catch (Exception e) {
                                ErrorReporter.report(e, activity);
                                e.printStackTrace();
                            }

                        }
                    });
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    Log.d(logTag, "Interstitial ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Log.d(logTag, "Interstitial ad impression logged!");
                }


            };

            // The listener is attached through the load config, so the callbacks above fire for
            // this load.
            interstitialAd.loadAd(
                    interstitialAd.buildLoadAdConfig()
                            .withAdListener(listener)
                            .build());
            interstitialAd.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
            // Wraps the failure under a fixed message and keeps the original as its cause.
            ErrorReporter.report(new Exception("FacebookInterstitialException", e), activity);
        }
        // Returns the field as it stands, also after a caught exception.
        return interstitialAd;
    }

    public static void showInterstitialIfReady(final Activity activity) {

        if (activity == null) return;

        // show an ad only if the min time bw ads has passed
        try {
            // Same Mydata file the displayed callback writes, separate from the "data" file
            // AdSessionTracker uses.
            SharedPreferences prefs = activity.getSharedPreferences("Mydata", Activity.MODE_PRIVATE);
            long lastTime = prefs.getLong("LAST_AD_TIME", 0);
            // Milliseconds to whole seconds; integer division truncates, so 90.9 seconds counts as
            // 90.
            long timePassedinSeconds = (System.currentTimeMillis() - lastTime) / 1000;

            // Strictly greater: with the default 90, an ad 90 seconds ago still blocks and one 91
            // seconds ago passes; a missing LAST_AD_TIME of 0 makes the elapsed time the whole
            // epoch time, so the first check passes.
            if (timePassedinSeconds > prefs.getInt("MinTimeBWAds", 90)) {

                // With no ad, or one still loading, a load starts (which shows the ad once loaded)
                // and the method stops here.
                if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadInterstitialAd(activity);
                            try {
                                new AnalyticsTracker().trackEvent((Application) activity.getApplication(), "FacebookAdRequested", "AdNotLoaded");
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorReporter.report(e, activity);
                            }

                        }
                    });
                    return;
                }


                // A loaded but invalidated ad is replaced the same way.
                if (interstitialAd.isAdInvalidated()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadInterstitialAd(activity);
                            try {
                                new AnalyticsTracker().trackEvent((Application) activity.getApplication(), "FacebookAdRequested", "AdInvalidated");
                            } catch (Exception e) {
                                ErrorReporter.report(e, activity);
                            }
                        }
                    });
                    return;
                }

                // Reached only with a loaded, valid ad; the session count goes up here, and this
                // method itself does not call show().
                AdSessionTracker.recordAdShown(activity);
                // The 4-second wait runs on a new thread so the caller's thread is not blocked;
                // after it, the load destroys the current ad and shows its replacement once
                // loaded.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An interrupt only cuts the wait short; the reload below still runs.
                            Thread.sleep(4000);
                        } catch (InterruptedException ignored) {

                        }
                        if (activity != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadInterstitialAd(activity);
                                }
                            });
                    }
                }).start();

            }
        } catch (Exception e) {
            ErrorReporter.report(e, activity);
            e.printStackTrace();
        }
    }
}
