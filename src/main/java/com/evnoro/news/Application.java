/*
 * Sets up process-wide services when the app starts: multidex loading, vector drawables from
 * resources, a crash handler, emoji rendering, the job scheduler for alarms and the ad network.
 * The crash handler reports uncaught throwables and then passes them on to the handler that was
 * installed before it. Setup failures are caught and reported instead of being allowed to stop
 * startup. An analytics tracker is built lazily on first request and reused after that.
 */
package com.evnoro.news;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.evernote.android.job.JobManager;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.evnoro.news.alarms.AlarmJobCreator;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.widgets.EmojiSetup;
import com.vanniktech.emoji.EmojiManager;

/**
 * Application layer.
 */
public class Application extends MultiDexApplication {

    /**
     * Created on the first getDefaultTracker call and kept for the life of this Application; null
     * until then.
     */
    private Tracker tracker; //analytics
    /**
     * Holds the handler that was the process default before onCreate replaced it, so CrashHandler
     * can forward to it after reporting; may be null if none was set.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler; //reporting

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files here, before onCreate runs, so classes stored in them can
        // be used during startup.
        MultiDex.install(this);
    }

    static {
        // Runs once when the class loads, before any activity inflates a layout, so vector
        // drawables referenced from resources can be used through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            //setup crash reporting
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The previous handler must be read before this call; read afterwards, it would be
            // CrashHandler itself and forwarding would call back into the same handler.
            Thread.setDefaultUncaughtExceptionHandler(this.new CrashHandler());

            //setup emojis
            EmojiManager.install(new EmojiSetup());

            //Alarms
            JobManager.create(this).addJobCreator(new AlarmJobCreator());
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, getApplicationContext());
        }
        // Kept in its own try block so the ad network is still initialised when crash, emoji or
        // job setup throws.
        try {
            //initialise ad network
            AudienceNetworkAds.initialize(this);
        } catch (Exception e) {
            ErrorReporter.report(e, this);
            e.printStackTrace();
        }
    }

    // To use analytics Call this when you need to get the tracker
    public synchronized Tracker getDefaultTracker() {
        // The method is synchronized so two threads asking at once cannot each build a tracker.
        // The first call also turns on automatic activity reports and exception reporting, and
        // later calls return the same object.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.track_app);
            analytics.enableAutoActivityReports(this); //setup
            tracker.enableExceptionReporting(true);
        }
        return tracker;
    }

    private class CrashHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                try {
                    Log.e("UncaughtException", "Description: ", e);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                if (e instanceof Exception) {
                    ErrorReporter.report(new Exception("UncaughtException", e), getApplicationContext(), true);
                } else {
                    ErrorReporter.report(new Exception("UncaughtException", e), getApplicationContext(), true);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            // After reporting, the original handler still gets the thread and throwable, so the
            // platform's usual crash handling runs. Reporting is wrapped in its own try/catch so a
            // failure there cannot skip this hand-off.
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(t,e);
            }
        }
    }
}
