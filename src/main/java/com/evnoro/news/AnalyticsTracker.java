package com.evnoro.news;

import com.google.android.gms.analytics.h;

public class AnalyticsTracker {
    /**
     * Sends a screen view for screenName through the application's default tracker. The name must
     * be set before the hit is sent.
     */
    public void trackScreen(String screenName, Application application) {

        h mTracker = application.getDefaultTracker();
        mTracker.a(screenName);
        // The hit carries the screen name set on the line above, so these two calls must stay in
        // this order.
        mTracker.a(new com.google.android.gms.analytics.e.d().a());

    }
}
