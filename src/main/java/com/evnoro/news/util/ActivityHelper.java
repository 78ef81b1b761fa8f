package com.evnoro.news.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app language: saved in prefs "data" under "language" (and "country"), applied to the
 * resources before a screen or a notification is built.
 */
public class ActivityHelper {

    public static String language = "en";
    // set when the language changes, read by HomeActivity to restart itself
    public static boolean restartRequired = false;

    public static void applyLanguage(Context context) {
        // Keeps the static field in step with the saved choice. "en" when none is saved.
        language = getLanguage(context, "en");
        Locale locale = new Locale(language, getCountry(context));
        // Also changes date and number formatting in the whole process, not just these resources.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy, so the live configuration is not changed before updateConfiguration applies it.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static String getLanguage(Context context, String defaultLanguage) {
        return prefs(context).getString("language", defaultLanguage);
    }

    public static String getCountry(Context context) {
        // Without a saved country, the device's current country is used.
        return prefs(context).getString("country", Locale.getDefault().getCountry());
    }

    public static String getUsername(Context context) {
        // Empty when no name is saved.
        return prefs(context).getString("displayName", "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }
}
