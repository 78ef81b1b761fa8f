/*
 * Picks one fetched "for_you" article and posts it as a news notification, run either from a
 * broadcast or from ContentAlarmJob. showContentNotification logs analytics, stops about 30% of
 * the time, reads the "data" preferences and starts an article fetch. When that fetch succeeds, a
 * continuation scans the result for the first unread article that was not the last one notified
 * and whose score clears the stored threshold. passCallback then blends that threshold, downloads
 * the article image and, if notifications are enabled, calls showArticleNotification, marks the
 * article read and stores its id in "PrevNotificationId". notificationChannel supplies the channel
 * id used here and by HoroscopeAlarm.
 */
package com.evnoro.news.alarms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import bolts.Continuation;
import bolts.Task;

import com.evnoro.news.HomeActivity;
import com.evnoro.news.R;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.analytics2.AppSetup;
import com.evnoro.news.elements.NewsContentActivity;
import com.evnoro.news.elements.model.Article;
import com.evnoro.news.http.HttpTasksExecutor;
import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.ErrorReporter;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ContentAlarm extends BroadcastReceiver {
    /**
     * Group key set on every article notification, each of which also flags itself as the group
     * summary.
     */
    static String newsNotificationGroup = "com.evnoro.news..NEWS_NOTIFICATION";
    static int alarmCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        showContentNotification(context);
    }

    /**
     * Synchronized on the class, so overlapping calls from the receiver and the job run one after
     * another, each holding the lock through the 3.5 second sleep at the end.
     */
    public static synchronized void showContentNotification(final Context context) {
        try {
            // Analytics failures are swallowed so that tracking can never stop the notification
            // path.
            new AnalyticsTracker().trackEvent((com.evnoro.news.Application) context.getApplicationContext(), "NotificationEvent",
                    "AlarmReceivedNew");
        } catch (Exception e) {
        }

        // Math.random() is in [0, 1), so values above 0.7 end roughly 30% of runs here, before any
        // fetch.
        if ((Math.random() > 0.7)) {
            // Decrease chances of notification goes off
            return;
        }

        // If applyLanguage or getSharedPreferences throws, preferences stays null and the getLong
        // below throws a NullPointerException, which the outer catch reports.
        SharedPreferences preferences = null;
        try {
            ActivityHelper.applyLanguage(context);
            preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        } catch (Exception e) {
            ErrorReporter.report(new Exception("NotificationsException", e), context);
            e.printStackTrace();
        }

        try {
            // Copies the stored user id into the static HomeActivity.userId; -1 means none was
            // saved, which is tracked but does not stop the run.
            HomeActivity.userId = preferences.getLong("userID", -1);

            if (HomeActivity.userId == -1) {
                new AnalyticsTracker().trackEvent((com.evnoro.news.Application) context.getApplicationContext(), "NotificationEvent",
                        "UserIDNotSetNew");
            }

            // Score threshold, 40 when nothing is stored yet; passCallback rewrites it on each run
            // that finds an article.
            final int average = preferences.getInt("CurrentAvgScore", 40);
            final boolean notificationsEnabled = preferences.getBoolean("NotificationEnabled", true);


            // Starts the fetch whose result the continuation below scans.
            Task<List<Article>> task = AppSetup.fetchArticles(Arrays.asList("for_you"), 0, context,
                    null, "for_you", 22, true);

            // Loaded before the continuation is attached, so isArticleRead in the scan sees this
            // data even if the fetch has already finished.
            DailyUtils.loadReadArticles(preferences, context);

            // A final copy is needed for the anonymous class, because preferences is assigned more
            // than once above.
            final SharedPreferences prefs = preferences;

            // onSuccess runs only for a successful fetch; a failed or cancelled fetch posts
            // nothing and leaves the threshold unchanged.
            task.onSuccess(new Continuation<List<Article>, Object>() {
                @Override
                public Object then(Task<List<Article>> fetchTask) {
                    try {
                        new AnalyticsTracker().trackEvent((com.evnoro.news.Application) context.getApplicationContext(), "NotificationEvent",
                                "NewsFetchedNew");
                    } catch (Exception e) {
                    }

                    try {

                        List<Article> articles = fetchTask.getResult();
                        int cumScore = 0;
                        // nextInt(1) can only return 0, so the scan always starts at the first
                        // article.
                        for (int i = new Random().nextInt(1); i < articles.size(); i++) {
                            Article article = articles.get(i);

                            // Skips entertainment and health stories, titles of 25 characters or
                            // fewer, and articles already read. A null category or title, or a
                            // non-numeric id, throws and ends the whole scan through the catch
                            // below.
                            if (article.category.equals("entertainment") || article.category.equals("health") ||
                                    article.title.length() <= 25 || DailyUtils.isArticleRead(Long.parseLong(article.id)))
                                continue;

                            // Re-read on each iteration, but nothing in the loop changes it, so it
                            // holds the same value for the whole scan.
                            String lastId = prefs.getString("PrevNotificationId", null);

                            // Sums only the articles that passed the filters, including a
                            // last-notified one, up to and including the chosen article.
                            cumScore += article.score;

                            // The article notified last time is never sent again, even if it is
                            // still the best candidate.
                            if (lastId == null || !lastId.equals(article.id)) {

                                // With average 40, a featured article needs a score of at least
                                // 41, and an unfeatured one needs at least 51.
                                if ((article.score > average && article.featured) || article.score > average + 10) {
                                    try {
                                        new AnalyticsTracker().trackEvent((com.evnoro.news.Application) context.getApplicationContext(), "NotificationEvent",
                                                "ScoreClearedArticleFoundNew");
                                    } catch (Exception e) {
                                    }
                                    // i + 1 counts every article up to this one, skipped ones
                                    // included, while cumScore counts only those that passed. For
                                    // example, i = 4 with cumScore 120 gives a scan average of 24.
                                    passCallback(context, article, prefs, notificationsEnabled, i + 1, cumScore, average);
                                    // Stops after the first qualifying article, so at most one
                                    // notification is posted per run.
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the scan, including one thrown by passCallback before
                        // its download starts, is reported and nothing is posted.
                        ErrorReporter.report(new Exception("NotificationsException", e), context);
                        e.printStackTrace();
                    }
                    return null;
                }
            });

            // A second fetch with 100 in place of 22; its returned task is not kept or awaited.
            AppSetup.fetchArticles(Arrays.asList("for_you"), 0, context, null, "for_you", 100, true);

            // Holds the calling thread, and the class lock, for 3.5 seconds before returning.
            Thread.sleep(3500);
        } catch (Exception e) {
            ErrorReporter.report(new Exception("NotificationsException", e), context);
            e.printStackTrace();
        }
    }

    /**
     * Builds and posts the notification for one article, using image as the large icon or the app
     * logo when image is null.
     */
    private static void showArticleNotification(final Article article, Bitmap image, final Context context) {
        try {
            new AnalyticsTracker().trackEvent((com.evnoro.news.Application) context.getApplicationContext(), "NotificationEvent",
                    "NotificationStartedNew");
        } catch (Exception e) {
        }

        if (image == null) {
            try {
                // If decoding fails, image stays null and the notification is built without a
                // large icon.
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.report(new Exception("NotificationsException", e), context);
            }
        }

        // The id is parsed as a long and cast to int, which keeps the low 32 bits; for example,
        // 4294967297 becomes 1. The result is both the notification id and the content intent's
        // request code, so the same article replaces its own earlier notification.
        final int newsID = (int) Long.parseLong(article.id);
        final Intent viewIntent = new Intent(context, NewsContentActivity.class);
        viewIntent.putExtra("notification", true);
        viewIntent.putExtra("notificationId", newsID);
        viewIntent.putExtra("url", article.url);
        viewIntent.putExtra("articleID", article.id);
        viewIntent.putExtra("publisher", article.publisher);
        viewIntent.putExtra("title", article.title);
        viewIntent.putStringArrayListExtra("tags", article.tags);
        // CLEAR_TOP reuses an existing NewsContentActivity in the task instead of stacking another
        // one on top of it.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String summary = article.summary;
        int resId = 0;
        String name = "";

        try {
            // Looks up the string resource "category_<category>". getIdentifier returns 0 when no
            // such resource exists, and getString(0) then throws NotFoundException, which is
            // caught and leaves name empty.
            resId = context.getResources().getIdentifier("category_" + article.category, "string",
                    context.getPackageName());
            name = context.getResources().getString(resId);
        } catch (Resources.NotFoundException e) {
            ErrorReporter.report(e, context);
            e.printStackTrace();
        }


        String title = article.title;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final Intent playIntent = new Intent(context, TTSService.class);
        // The speech service receives the title and body joined by a newline, together with the
        // current app language.
        playIntent.putExtra("TextToPlay", article.title + "\n" + article.content);
        playIntent.putExtra("Language", ActivityHelper.language);
        PendingIntent pendingSpeakIntent =
                PendingIntent.getService(context, Math.abs(new Random().nextInt()), playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent pauseIntent = new Intent(context, TTSService.class);
        pauseIntent.putExtra("isPause", true);
        PendingIntent pendingPauseIntent =
                PendingIntent.getService(context, Math.abs(new Random().nextInt()), pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent pendingViewIntent =
                PendingIntent.getActivity(context, Math.abs(new Random().nextInt()), viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;
        // From Android 8 onward the builder needs a channel, and the channel's importance replaces
        // the per-notification priority that only the older branch sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // In both branches the content title shows the summary, while the text and expanded
            // text show the headline.
            builder = new NotificationCompat.Builder(context, notificationChannel(context));
            PendingIntent pendingNotificationIntent =
                    PendingIntent.getActivity(context, newsID, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder
                    .setSmallIcon(R.drawable.app_logo)
                    .setLargeIcon(image)
                    .setContentText(title)
                    .setColor(context.getResources().getColor(R.color.aries))
                    .setAutoCancel(true)
                    .setContentTitle(summary)
                    .setContentIntent(pendingNotificationIntent)
                    .setGroup(newsNotificationGroup)
                    .setGroupSummary(true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(title))
                    .setAutoCancel(true)
                    .addAction(R.drawable.play_text, context.getResources().getString(R.string.read_notification), pendingViewIntent);

        } else {
            builder = new NotificationCompat.Builder(context);
            PendingIntent pendingNotificationIntent =
                    PendingIntent.getActivity(context, newsID, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder
                    .setSmallIcon(R.drawable.app_logo)
                    .setLargeIcon(image)
                    .setContentText(title)
                    .setAutoCancel(true)
                    .setColor(context.getResources().getColor(R.color.aries))
                    .setContentIntent(pendingNotificationIntent)
                    .addAction(R.drawable.play_text, context.getResources().getString(R.string.read_notification), pendingViewIntent)
                    .setAutoCancel(true)
                    .setContentTitle(summary)
                    .setGroup(newsNotificationGroup)
                    .setGroupSummary(true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(title))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // The speak and pause actions are added for every language except "ar".
        if (!ActivityHelper.language.equals("ar")) {
            builder.addAction(R.drawable.play_text, context.getResources().getString(R.string.play_text_notification), pendingSpeakIntent);
            builder.addAction(R.drawable.play_text, context.getResources().getString(R.string.pause_text_notification), pendingPauseIntent);
        }
        // Posting again with an id already on screen replaces that notification instead of adding
        // a new one.
        notificationManager.notify(newsID, builder.build());

        if (image != null) {
            try {
                image.recycle();
            } catch (Exception e) {
                ErrorReporter.report(new Exception("NotificationsException", e), context);
                e.printStackTrace();
            }
        }

        try {
            new AnalyticsTracker().trackEvent((com.evnoro.news.Application) context.getApplicationContext(), "NotificationEvent",
                    "NotificationSentNew");
        } catch (Exception e) {
        }

    }

    /**
     * The app's notification channel (news and horoscope), created on Android 8 and later when
     * missing; returns its id.
     */
    static String notificationChannel(Context context) {
        String channelId = context.getString(R.string.default_notification_channel_id);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // An existing channel is left as is, so changes to the settings below only take effect
            // where the channel does not exist yet.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        context.getString(R.string.default_notification_channel_title),
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.enableVibration(true);
                // Vibration patterns alternate off and on durations in milliseconds, starting with
                // a 100 ms delay.
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(channel);

            }
        }
        // Below Android 8 nothing is created and only the id is returned, and NotificationCompat
        // ignores it there.
        return channelId;
    }

    /**
     * Updates the threshold, then downloads the image and posts the notification. A null or
     * malformed imageUrl throws from new URL before the threshold changes, and the exception goes
     * back to the caller's catch.
     */
    private static void passCallback(final Context context, final Article article,
                                     final SharedPreferences prefs,
                                     final boolean notificationsEnabled, final int scannedCount, final int cumScore, final int average) throws Exception {
        Task<Bitmap> task = HttpTasksExecutor.fetchBitmap(new URL(article.imageUrl), context);

        // Blend the running average of the scanned articles into the stored threshold
        int avg = cumScore / scannedCount;
        // Each term is truncated on its own: with avg 24 and average 40, the result is 8 + 26 =
        // 34. Skipped articles inflate scannedCount, so they pull the threshold down.
        int newAverage = (avg * 1) / 3 + (average * 2) / 3;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("CurrentAvgScore", newAverage);
        // commit writes synchronously, so the new threshold is stored before the download starts,
        // whether or not a notification follows.
        ed.commit();

        // A failed image download skips this block: nothing is posted, the article is not marked
        // read, and PrevNotificationId is not updated.
        task.onSuccess(new Continuation<Bitmap, Object>() {
            @Override
            public Object then(Task<Bitmap> task) {
                try {
                    new AnalyticsTracker().trackEvent((com.evnoro.news.Application) context.getApplicationContext(), "NotificationEvent",
                            "ImageDownloadedNew");
                } catch (Exception e) {
                }

                // The flag was read when the run started, so a change to it during the download
                // has no effect on this run.
                if (notificationsEnabled) {

                    try {
                        new AnalyticsTracker().trackEvent((com.evnoro.news.Application) context.getApplicationContext(), "NotificationEvent",
                                "NotificationsEnabledNew");
                    } catch (Exception e) {
                    }

                    try {
                        // A successful download with a null bitmap still posts the notification,
                        // using the app logo instead.
                        showArticleNotification(article, task.getResult(), context);
                        DailyUtils.markArticleRead(article, prefs, context);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.report(new Exception("NotificationsException", e), context);

                    }

                    // The id is stored even if posting the notification threw above, so the same
                    // article is not offered again on the next run.
                    if (prefs != null) {
                        SharedPreferences.Editor ed2 = prefs.edit();
                        ed2.putString("PrevNotificationId", article.id);
                        ed2.commit();
                    }
                }
                return null;
            }

        });
    }
}
