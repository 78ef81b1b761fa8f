/*
 * Sends Google Analytics screen views and event hits through the tracker from the app's
 * Application.getDefaultTracker(), with the shorter trackEvent overloads filling in defaults and
 * forwarding to the full one.
 */
package com.evnoro.news;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {
    public void trackScreen(String screenName, Application application) {

        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /** Sends an event hit (category, action, optional label and value) through the app's tracker. */
    public void trackEvent(android.app.Application application, String category, String action, String label, long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        if (label != null) {
            builder.setLabel(label);
        }
        // Values below zero are left off the hit, so the overloads pass -1 to mean no value, while
        // 0 is still sent.
        if (value >= 0) {
            builder.setValue(value);
        }
        ((Application) application).getDefaultTracker().send(builder.build());
    }

    public void trackEvent(android.app.Application application, String category, String action, String label) {
        trackEvent(application, category, action, label, -1);
    }

    public void trackEvent(android.app.Application application, String category, String action) {
        trackEvent(application, category, action, null, -1);
    }

    public void trackEvent(android.app.Application application, String action) {
        // Reuses the action as the category, so trackEvent(app, "Share") sends category and action
        // both "Share" with no label and no value.
        trackEvent(application, action, action, null, -1);
    }
}
