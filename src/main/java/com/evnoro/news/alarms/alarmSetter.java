package com.evnoro.news.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.evnoro.news.util.DailyUtils;

public class alarmSetter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Receiver that reschedules the content alarm, and the horoscope alarm once the astro
        // details are set, at the saved hour and minute.
        DailyUtils.scheduleContentAlarm(context, true);
        SharedPreferences prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        if (prefs.getBoolean("AstroInitialised", false)) {
            DailyUtils.scheduleHoroscopeAlarm(context, prefs.getInt("HoroscopeNotificationsHour", 8), prefs.getInt("HoroscopeNotificationsMinute", 0), true);
        }

        Log.d("alarmSetter", "Alarm set");

    }
}
