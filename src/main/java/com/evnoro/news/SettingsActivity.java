package com.evnoro.news;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings screen (skeleton; the settings come later).
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
