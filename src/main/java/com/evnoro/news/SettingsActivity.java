/*
 * Binds two controls to prefs "data": a switch that stores "NotificationEnabled" (default true) on
 * every change, and a spinner whose position indexes the settings_language_codes array.
 */
package com.evnoro.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.DailyUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Settings screen: news notifications (pref "NotificationEnabled", read by ContentAlarm) and the
 * app language of ActivityHelper.
 */
public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Language and theme are applied before super.onCreate and setContentView, so the layout
        // inflates with both.
        ActivityHelper.applyLanguage(this);
        DailyUtils.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SwitchCompat notifications = (SwitchCompat) findViewById(R.id.notifications_switch);
        notifications.setChecked(prefs.getBoolean("NotificationEnabled", true));
        notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // commit writes synchronously, so the new value is stored before the listener
                // returns.
                prefs.edit().putBoolean("NotificationEnabled", checked).commit();
            }
        });

        final List<String> codes = Arrays.asList(getResources().getStringArray(R.array.settings_language_codes));
        Spinner languages = (Spinner) findViewById(R.id.language_spinner);
        // If the current language is not in the codes array, indexOf gives -1 and the spinner
        // falls back to the first entry. false turns off the selection animation.
        languages.setSelection(Math.max(0, codes.indexOf(ActivityHelper.language)), false);
        languages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String language = codes.get(position);
                // The equals check means a selection callback for the language already in use
                // writes nothing and flags no restart. Only a real change is stored and applied.
                if (!language.equals(ActivityHelper.language)) {
                    prefs.edit().putString("language", language).commit();
                    ActivityHelper.applyLanguage(SettingsActivity.this);
                    // HomeActivity restarts in the new language when it comes back
                    ActivityHelper.restartRequired = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
