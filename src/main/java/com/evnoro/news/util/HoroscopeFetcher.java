package com.evnoro.news.util;

import android.content.Context;
import android.content.SharedPreferences;

import bolts.Task;

/**
 * Horoscope text for the stored sign ("Zodiac") on a date. Not fetched yet.
 */
public class HoroscopeFetcher {

    /**
     * @param month zero-based, as Calendar.MONTH
     * @return the text, which may contain the "<Zodiac>" placeholder for the user's name
     */
    public static Task<String> fetchHoroscope(int day, int month, int year, Context context, SharedPreferences preferences) {
        return Task.forResult(null);
    }

    /**
     * Called once today's text is shown.
     */
    public static void onTodayHoroscopeLoaded(SharedPreferences preferences, Context context) {
    }
}
