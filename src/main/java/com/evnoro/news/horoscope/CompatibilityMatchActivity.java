package com.evnoro.news.horoscope;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts {@link compatibilityMatchFragment}.
 */
public class CompatibilityMatchActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new compatibilityMatchFragment())
                    .commit();
        }
    }
}
