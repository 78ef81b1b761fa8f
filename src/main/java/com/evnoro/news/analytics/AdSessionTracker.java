/*
 * Counts ads shown in the session and stamps the last ad time in the "data" preferences; a null
 * context records nothing.
 */
package com.evnoro.news.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public class AdSessionTracker {
    public static void recordAdShown(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // A missing key starts at 0, so the first ad stores 1.
            edit.putInt("numAdsShowninThisSession", prefs.getInt("numAdsShowninThisSession", 0) + 1);
            edit.putLong("LastRecordedAdTime", System.currentTimeMillis());
            edit.commit();
        }
    }

}
