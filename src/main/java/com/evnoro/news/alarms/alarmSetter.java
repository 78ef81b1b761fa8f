package com.evnoro.news.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evnoro.news.util.DailyUtils;

public class alarmSetter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Receiver that reschedules the content alarm.
        DailyUtils.scheduleContentAlarm(context, true);

        Log.d("alarmSetter", "Alarm set");

    }
}
