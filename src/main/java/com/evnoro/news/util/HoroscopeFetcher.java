package com.evnoro.news.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnoro.news.http.HttpTasksExecutor;
import com.evnoro.news.http.JSONResult;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import bolts.Continuation;
import bolts.Task;

/**
 * Horoscope text for the stored sign ("Zodiac") on a date, from the backend's /horoscope/daily.
 * Each day's text is kept in the preferences under "Horoscope_<sign>_<yyyy-MM-dd>", so a day is
 * fetched once.
 */
public class HoroscopeFetcher {

    private static final String CACHE_PREFIX = "Horoscope_";

    /**
     * @param month zero-based, as Calendar.MONTH
     * @return the text, which may contain the "<Zodiac>" placeholder for the user's name
     */
    public static Task<String> fetchHoroscope(int day, int month, int year, Context context, final SharedPreferences preferences) {
        try {
            // The key holds the sign, so a changed sign fetches its own text and never reuses
            // another's.
            String sign = preferences.getString("Zodiac", "");
            // month + 1 turns Calendar's 0-based month into 1 to 12. Locale.US keeps the digits
            // ASCII.
            String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
            final String key = CACHE_PREFIX + sign + "_" + date;
            String cached = preferences.getString(key, null);
            if (cached != null) {
                return Task.forResult(cached);
            }
            JSONObject input = new JSONObject();
            input.put("sign", sign);
            input.put("date", date);
            return HttpTasksExecutor.request("/horoscope/daily", JSONResult.ResultType.OBJECT, context, HttpTasksExecutor.Method.POST, input)
                    .onSuccess(new Continuation<JSONResult, String>() {
                        @Override
                        public String then(Task<JSONResult> task) throws Exception {
                            String text = task.getResult().jsonObject.getString("horoscope");
                            // Cached as received, placeholder included, so the name is filled in
                            // by whoever shows the text.
                            preferences.edit().putString(key, text).apply();
                            return text;
                        }
                    });
        } catch (Exception e) {
            // Errors before the request come back as a failed task instead of being thrown.
            return Task.forError(e);
        }
    }

    /**
     * Called once today's text is shown: drops the kept texts of the days before today.
     */
    public static void onTodayHoroscopeLoaded(SharedPreferences preferences, Context context) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            // the date is the key's last 10 characters; ISO dates compare as text
            if (key.startsWith(CACHE_PREFIX) && key.substring(key.length() - 10).compareTo(today) < 0) {
                editor.remove(key);
            }
        }
        // apply saves in the background. The removal is visible to later reads of these
        // preferences at once.
        editor.apply();
    }
}
