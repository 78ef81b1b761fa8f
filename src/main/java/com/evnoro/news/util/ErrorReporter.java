package com.evnoro.news.util;

import android.content.Context;
import android.util.Log;

import com.evnoro.news.Application;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Reports caught exceptions: logs them and, given a context of this app, sends an exception hit
 * through the app's tracker. Never throws.
 */
public class ErrorReporter {

    public static void report(Throwable e, Context context) {
        report(e, context, false);
    }

    public static void report(Throwable e, Context context, boolean fatal) {
        try {
            // Logged first, so even a null context or throwable is seen in the log.
            Log.e("ErrorReporter", "fatal=" + fatal, e);
            // The cast below needs this app's Application, so any other context only logs.
            if (e == null || context == null || !(context.getApplicationContext() instanceof Application)) {
                return;
            }
            Application application = (Application) context.getApplicationContext();
            application.getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(Log.getStackTraceString(e))
                    .setFatal(fatal)
                    .build());
        } catch (Throwable t) {
            Log.e("ErrorReporter", "report failed", t);
        }
    }
}
