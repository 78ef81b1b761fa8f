/*
 * Maps a job tag to a new job instance: "show_notification_job_tag" yields a ContentAlarmJob, and
 * any other tag yields null.
 */
package com.evnoro.news.alarms;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class AlarmJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case "show_notification_job_tag":
                return new ContentAlarmJob();
            default:
                return null;
        }
    }
}
