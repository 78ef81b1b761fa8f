/*
 * Checks that starting the app under Robolectric sets up its process-wide services: the default
 * crash handler, the emoji provider, the job creator for the notification tag and the default
 * tracker.
 */
package com.evnoro.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void onCreateInstallsCrashHandlerEmojisJobsAndTracker() throws Exception {
        Application application = (Application) RuntimeEnvironment.getApplication();

        // The handler is matched by class name, as the nested CrashHandler class of Application.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().endsWith("Application$CrashHandler"));

        // findAllEmojis is private, so it is called by reflection; the test text holds one emoji,
        // which is found only once a provider is installed.
        Method find = EmojiManager.class.getDeclaredMethod("findAllEmojis", CharSequence.class);
        find.setAccessible(true);
        List<?> emojis = (List<?>) find.invoke(EmojiManager.getInstance(), "like \uD83D\uDC4D");
        assertEquals(1, emojis.size());

        // The creator is expected to map this tag to a ContentAlarmJob.
        Job job = new com.evnoro.news.alarms.AlarmJobCreator().create("show_notification_job_tag");
        assertTrue(job instanceof com.evnoro.news.alarms.ContentAlarmJob);
        assertNotNull(JobManager.instance());

        assertNotNull(application.getDefaultTracker());
    }
}
