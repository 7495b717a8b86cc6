/*
 * Stand-in for com.firebase:firebase-jobdispatcher, which no registry here serves, written from its
 * callers in this SDK. GooglePlayDriver stands in for Google Play's scheduler: it keeps the jobs of
 * this process, runs each on the main looper when its execution window opens by starting its
 * JobService with the job's tag and extras, and schedules recurring jobs again after each run.
 * Lifetime, constraints and retry strategy are accepted and not enforced.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {

    /**
     * @return true while work goes on in the background, to be ended by jobFinished
     */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        GooglePlayDriver.jobFinished(this, job.getTag(), needsReschedule);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getBundleExtra(GooglePlayDriver.EXTRA_EXTRAS);
            JobParameters job = new JobParameters(intent.getStringExtra(GooglePlayDriver.EXTRA_TAG),
                    extras == null ? new Bundle() : extras);
            if (!onStartJob(job)) {
                jobFinished(job, false);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
