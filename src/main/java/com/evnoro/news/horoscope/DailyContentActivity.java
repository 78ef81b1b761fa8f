/*
 * Hosts the daily reading screen and, through isTomorrow, tells its fragment whether the launching
 * intent asked for tomorrow's reading.
 */
package com.evnoro.news.horoscope;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts {@link DailyContentFragment}; the extra "tomorrow" selects tomorrow's reading.
 */
public class DailyContentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, when the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DailyContentFragment())
                    .commit();
        }
    }

    public boolean isTomorrow() {
        return getIntent().getBooleanExtra("tomorrow", false);
    }
}
