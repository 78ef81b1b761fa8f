/*
 * Posts a daily horoscope notification when its alarm broadcast arrives. onReceive logs the event,
 * applies the language, reads the "data" preferences and, if horoscope notifications are enabled,
 * fetches the horoscope for today's date. The fetch continuation passes any non-empty result to
 * showHoroscope, which keeps the first sentence in the description field. showNotification then
 * builds the notification from that field, putting the user's first name in place of "<Zodiac>",
 * on the channel from ContentAlarm.notificationChannel. The fields carry state from onReceive into
 * these later calls, so they only hold values on the instance that received the broadcast.
 */
package com.evnoro.news.alarms;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.evnoro.news.Application;
import com.evnoro.news.HomeActivity;
import com.evnoro.news.R;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.util.HoroscopeFetcher;

import java.util.Calendar;

public class HoroscopeAlarm extends BroadcastReceiver {
    SharedPreferences preferences;
    /**
     * Set by showHoroscope and read by showNotification, which has to run after it.
     */
    private String description;
    int pendingCount = 0;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            new AnalyticsTracker().trackEvent((Application) context.getApplicationContext(), "NotificationEventHoroscope",
                    "AlarmReceivedNew");
        } catch (Exception e) {
        }

        ActivityHelper.applyLanguage(context);

        System.out.println("Running horoscope notification");
        // Kept so that the continuation and the helper methods, which run later, can reach the
        // context.
        this.context = context;
        preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);

        try {
            // Copies the saved id into the static HomeActivity.userId, the same way ContentAlarm
            // does.
            HomeActivity.userId = preferences.getLong("userID", -1);

            // "John" is used when no astro name has been saved.
            final String userName = preferences.getString("astroUserName", "John");

            // When horoscope notifications are disabled, the receiver returns without going async
            // and posts nothing.
            if (preferences.getBoolean("HoroscopeNotificationsEnabled", true)) {

                // The broadcast is kept open until the fetch has ended, so the process is not
                // dropped before the notification is posted.
                final PendingResult pendingResult = goAsync();
                Calendar cal = Calendar.getInstance();
                // Calendar.MONTH is zero-based, with January as 0, and is passed on unchanged.
                HoroscopeFetcher.fetchHoroscope(cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), this.context, preferences).
                        continueWith(new Continuation<String, Object>() {
                            @Override
                            public Object then(Task<String> task) {
                                // continueWith runs after both success and failure; on an error
                                // nothing is shown.
                                if (task.getError() == null) {

                                    System.out.println("Data fetched horoscope");
                                    String data = task.getResult();

                                    if (!TextUtils.isEmpty(data)) {
                                        showHoroscope(data, userName);
                                    }

                                }
                                // This line is reached on every path of the continuation, because
                                // showHoroscope catches its own exceptions.
                                pendingResult.finish();
                                return null;
                            }
                        }
                );

            }
        } catch (Exception e) {
            ErrorReporter.report(new Exception("NotificationsException", e), context);
            e.printStackTrace();
        }
    }

    private boolean showHoroscope(String data, String userName) {
        try {
            System.out.println("Showing notification");
            // Splits on a literal dot and keeps the first sentence, so "Good day ahead. Be bold."
            // gives "Good day ahead.". Data made only of dots splits into an empty array, and the
            // index then throws into the outer catch.
            String[] sentences = data.split("\\.");
            description = sentences[0] + ".";


            try {
                showNotification(userName);
                // Returns true only when showNotification itself did not throw.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.report(e, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, context);

        }
        return false;
    }

    public void showNotification(String userName){

        Log.d("Language", ActivityHelper.getLanguage(this.context,"en"));
        Intent intent = new Intent(this.context, HomeActivity.class);
        intent.putExtra("fromHoroscopeNotif", true);
        intent.setAction("Horoscope");

        PendingIntent pendingViewIntent =
                PendingIntent.getActivity(this.context, 99, intent,PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap photo = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.app_logo);

        NotificationCompat.Builder builder = null;

        System.out.println("Description: "+description);

        try {

            // Keeps only the first word of the name, so "Jane Doe" becomes "Jane", and a name with
            // no space is kept whole.
            int endIndex = userName.indexOf(' ');
            if (endIndex == -1)
                endIndex = userName.length();

            userName = userName.substring(0, endIndex);

            // Passes the channel on every Android version; NotificationCompat ignores it below
            // Android 8.
            builder = new NotificationCompat.Builder(this.context, ContentAlarm.notificationChannel(this.context))
                    .setLargeIcon(photo)
                    .setSmallIcon(R.drawable.palmistry_icon)
                    .setContentTitle("Newsline: Daily Horoscope")
                    .setContentText(description.replace("<Zodiac>", userName))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(description.replace("<Zodiac>",userName)))
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(pendingViewIntent)
                    .setAutoCancel(true)
                    .addAction(R.drawable.blank, "View Details", pendingViewIntent);


        }catch (Exception e){
            e.printStackTrace();
            ErrorReporter.report(e, context);
        }

        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            System.out.println("notify called");
            // The fixed id 999999 means each day's horoscope replaces the previous one. If builder
            // failed above, builder is null and this call throws, which is caught and not tracked
            // as shown.
            notificationManager.notify(999999, builder.build());
        }catch (Exception e){
            e.printStackTrace();
            ErrorReporter.report(e, context);
            return;
        }

        // Tracked only after notify succeeds. Any exception thrown here reaches the catch in
        // showHoroscope, which then returns false.
        new AnalyticsTracker().trackEvent((Application) context.getApplicationContext(),"NotificationEventHoroscope","DailyNotificationShown");
    }

}
