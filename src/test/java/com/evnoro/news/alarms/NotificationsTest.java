/*
 * Tests the app's background notification paths in Robolectric: the periodic android-job job that
 * posts an article, the horoscope alarm receiver, rescheduling of alarms on boot, and the
 * text-to-speech service driven by play and pause intents. Before each test freshStatics clears
 * the read ids and builds a new JobManager with AlarmJobCreator. A test seeds the "data" prefs,
 * triggers the component as the platform would, through runJob, a PendingIntent, a boot broadcast
 * or service start commands, and checks the shadow notification and alarm managers. BackendRule
 * gives the job and the horoscope fetch a backend to read.
 */
package com.evnoro.news.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.evnoro.news.BackendRule;
import com.evnoro.news.HomeActivity;
import com.evnoro.news.R;
import com.evnoro.news.elements.NewsContentActivity;
import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.HoroscopeFetcher;
import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);

    /** The read ids and android-job's JobManager are kept in statics, which outlive each test's Application. */
    @Before
    public void freshStatics() {
        DailyUtils.readArticleIds.clear();
        // Clearing the singleton lets JobManager.create below build a new manager bound to this
        // test's Application instead of returning the previous one.
        ReflectionHelpers.setStaticField(JobManager.class, "instance", null);
        // Each job API caches its proxy, which would still refer to the old context, so all of
        // them are dropped.
        for (JobApi api : JobApi.values()) {
            api.invalidateCachedProxy();
        }
        // Registering AlarmJobCreator lets the manager turn the notification tag into a job when a
        // request runs.
        JobManager.create(context).addJobCreator(new AlarmJobCreator());
    }

    @Test
    public void schedulingCreatesThePeriodicJobRequest() {
        ContentAlarmJob.scheduleNotificationJob();

        // The first request with the tag; iterator().next() throws if scheduling made none.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag("show_notification_job_tag").iterator().next();
        assertTrue(request.isPeriodic());
        // 180 minutes, that is 10,800,000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(180), request.getIntervalMs());
        // The request must also be pending in the platform JobScheduler under the same id, run by
        // android-job's PlatformJobService.
        assertEquals(PlatformJobService.class.getName(), context.getSystemService(JobScheduler.class)
                .getPendingJob(request.getJobId()).getService().getClassName());
    }

    @Test
    public void theJobPostsTheArticleItsRulesPick() throws Exception {
        // 1001, 1101, 1301 read; 1201 (66, not featured) is not above 60 + 10; 1401 was the last
        // one; 1501 and 1601 are entertainment and health: 1701 (84, featured) is the pick
        prefs.edit().putString("READ_ARTICLES", "[1001,1101,1301]").putString("PrevNotificationId", "1401")
                .putInt("CurrentAvgScore", 60).commit();
        // runJob repeats until the job gets past its random skip, so the job surely runs through
        // at least once.
        runJob();

        BackendRule.waitFor(() -> notifications().size() == 1);
        // The notification id is the article id, 1701.
        Notification notification = notifications().getNotification(1701);
        assertEquals("Astronomers spot a comet that will pass close enough to see",
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getString(R.string.default_notification_channel_id), notification.getChannelId());
        // The tap intent opens NewsContentActivity with the id as a string extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewsContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1701", open.getStringExtra("articleID"));
        // Action 1 plays and action 2 pauses; action 0 is not checked here.
        assertEquals(context.getString(R.string.play_text_notification), notification.actions[1].title);
        assertEquals(context.getString(R.string.pause_text_notification), notification.actions[2].title);
    }

    @Test
    public void theJobPostsNothingWhenEveryArticleIsRead() throws Exception {
        JSONArray read = new JSONArray();
        // every seed article: 1001-1003, 1101-1103, ..., 1701-1703
        for (int id = 1001; id < 1800; id += id % 100 == 3 ? 98 : 1) {
            read.put(id);
        }
        prefs.edit().putString("READ_ARTICLES", read.toString()).commit();
        runJob();

        // Nothing can be awaited when nothing is posted, so the main looper is drained once and
        // the count must then be 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());
    }

    @Test
    public void theHoroscopeAlarmPostsTheDaysReadingWithTheFirstName() throws Exception {
        // The reading is expected to carry only the first word of the saved name, "Anna".
        prefs.edit().putString("Zodiac", "Leo").putString("astroUserName", "Anna Maria").commit();
        DailyUtils.scheduleHoroscopeAlarm(context, 8, 0, false);
        // The 8:00 alarm's PendingIntent is sent at once rather than waiting for the clock.
        shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();

        // the receiver keeps the broadcast open until the fetched reading is posted
        shadowOf(Looper.getMainLooper()).idle();
        // wentAsync shows the receiver called goAsync; its pending result's future completes only
        // when the receiver finishes it, so that is awaited before looking for notification
        // 999999.
        ShadowBroadcastReceiver receiver = shadowOf(registered(HoroscopeAlarm.class));
        assertTrue(receiver.wentAsync());
        ListenableFuture<?> finished = Shadow.<ShadowBroadcastPendingResult>extract(receiver.getOriginalPendingResult()).getFuture();
        BackendRule.waitFor(finished::isDone);
        Notification notification = notifications().getNotification(999999);
        Calendar today = Calendar.getInstance();
        // The test fetches today's reading itself to build the expected text: the part up to and
        // including the first full stop, with the <Zodiac> placeholder replaced by the first name.
        String reading = HoroscopeFetcher.fetchHoroscope(today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH),
                today.get(Calendar.YEAR), context, prefs).getResult();
        assertTrue(reading.startsWith("<Zodiac>, "));
        assertEquals(reading.substring(0, reading.indexOf('.') + 1).replace("<Zodiac>", "Anna"),
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getString(R.string.default_notification_channel_id), notification.getChannelId());
        // The tap intent must be marked as coming from the horoscope notification.
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("fromHoroscopeNotif", false));
    }

    /** The app's instance of a receiver its manifest declares. */
    private BroadcastReceiver registered(Class<?> type) {
        // Throws an AssertionError naming the class when no registered receiver is an instance of
        // it.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (type.isInstance(wrapper.getBroadcastReceiver())) {
                return wrapper.getBroadcastReceiver();
            }
        }
        throw new AssertionError(type.getName());
    }

    /** Runs the scheduled job as the platform's job service does, until a run passes the random skip. */
    private void runJob() {
        ContentAlarmJob.scheduleNotificationJob();
        JobRequest request = JobManager.instance().getAllJobRequestsForTag("show_notification_job_tag").iterator().next();
        // The job is executed through a proxy around a set-up PlatformJobService, the way the
        // platform would start it.
        JobProxy.Common common = new JobProxy.Common(Robolectric.setupService(PlatformJobService.class),
                new JobCat("test"), request.getJobId());
        // userID 7 is the marker: userId is reset to -1 before each try, and the loop stops only
        // once a run has set it to 7, which a skipped run does not.
        prefs.edit().putLong("userID", 7).commit();
        do {
            HomeActivity.userId = -1;
            common.executeJobRequest(request, null);
        } while (HomeActivity.userId != 7);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class));
    }

    @Test
    public void bootReschedulesTheContentAlarmAndTheHoroscopeAlarmAtTheSavedTime() {
        // AstroInitialised with a saved time of 21:30 is what the boot handling is expected to
        // reschedule.
        prefs.edit().putBoolean("AstroInitialised", true).putInt("HoroscopeNotificationsHour", 21)
                .putInt("HoroscopeNotificationsMinute", 30).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Draining the main looper lets the boot receivers run before the alarms are read.
        shadowOf(Looper.getMainLooper()).idle();

        boolean found = false, horoscope = false;
        Calendar at = Calendar.getInstance();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The content alarm must repeat every 12 hours, 43,200,000 ms.
            found |= ContentAlarm.class.getName().equals(intent.getComponent().getClassName())
                    && alarm.getIntervalMs() == AlarmManager.INTERVAL_HOUR * 12;
            // The trigger time is read back in the default time zone, so the horoscope alarm must
            // fire at 21:30 local time and repeat daily.
            at.setTimeInMillis(alarm.getTriggerAtMs());
            horoscope |= HoroscopeAlarm.class.getName().equals(intent.getComponent().getClassName())
                    && alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY
                    && at.get(Calendar.HOUR_OF_DAY) == 21 && at.get(Calendar.MINUTE) == 30;
        }
        assertTrue(found);
        assertTrue(horoscope);

        // After cancelling, no alarm may point at ContentAlarm; the horoscope alarm may stay.
        DailyUtils.cancelContentAlarm(context);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            assertFalse(ContentAlarm.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()));
        }
    }

    @Test
    public void playPausePlaySpeaksFromTheService() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ActivityHelper.language = "en"; // the app's language, which another test may have changed
        // Only create runs here; ready then takes the engine the service built and reports a
        // successful init.
        ServiceController<TTSService> service = Robolectric.buildService(TTSService.class).create();
        TextToSpeech first = ready();

        // Start ids 1, 2 and 3 mimic successive startService calls; a play speaks the TextToPlay
        // extra.
        service.withIntent(play()).startCommand(0, 1);
        assertEquals("Title\nText", shadowOf(first).getLastSpokenText());
        assertEquals(context.getString(R.string.notification_playing), ShadowToast.getTextOfLatestToast());

        service.withIntent(new Intent(context, TTSService.class).putExtra("isPause", true)).startCommand(0, 2);
        // Pause shuts the engine down, so the next play needs a new one.
        assertTrue(shadowOf(first).isShutdown());

        service.withIntent(play()).startCommand(0, 3);
        // The second play's text is checked only after the new engine is initialised, as speaking
        // waits for init.
        TextToSpeech engine = ready();
        assertFalse(shadowOf(engine).isShutdown());
        assertEquals("Title\nText", shadowOf(engine).getLastSpokenText());
    }

    @Test
    public void aPlayWhileARebuiltEngineStartsIsSpokenOnceThatEngineIsUp() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ActivityHelper.language = "en";
        ServiceController<TTSService> service = Robolectric.buildService(TTSService.class).create();
        ready();

        // A play asking for French, followed before any init by one in English, is expected to be
        // spoken on the newest engine as soon as ready initialises it.
        service.withIntent(play().putExtra("Language", "fr")).startCommand(0, 1);
        service.withIntent(play()).startCommand(0, 2);
        assertEquals("Title\nText", shadowOf(ready()).getLastSpokenText());
    }

    private Intent play() {
        // Callers may override Language with a later putExtra, which replaces the value.
        return new Intent(context, TTSService.class).putExtra("TextToPlay", "Title\nText").putExtra("Language", "en");
    }

    /** The engine the service made last, initialised as the platform would. */
    private static TextToSpeech ready() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Init is reported by calling the listener the engine was built with, passing SUCCESS as
        // on a device.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }
}
