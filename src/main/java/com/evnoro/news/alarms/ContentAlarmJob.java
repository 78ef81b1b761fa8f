/*
 * Runs the content notification as a periodic job under the tag that AlarmJobCreator maps to this
 * class.
 */
package com.evnoro.news.alarms;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

public class ContentAlarmJob extends Job {
    @Override
    protected Job.Result onRunJob(Params params) {
        ContentAlarm.showContentNotification(getContext());
        // Reports success even when the run posted nothing or stopped early.
        return Result.SUCCESS;
    }

    public static void scheduleNotificationJob() {
        // Runs every 180 minutes within a 30-minute flex window, only on a connected network.
        // setUpdateCurrent replaces an existing request with this tag instead of adding a second
        // one.
        new JobRequest.Builder("show_notification_job_tag")
                .setPeriodic(TimeUnit.MINUTES.toMillis(180), TimeUnit.MINUTES.toMillis(30))
                .setUpdateCurrent(true)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .build()
                .schedule();
    }
}
