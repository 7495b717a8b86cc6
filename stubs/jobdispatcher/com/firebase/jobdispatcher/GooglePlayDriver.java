/*
 * Stand-in for com.firebase:firebase-jobdispatcher, which no registry here serves, written from its
 * callers in this SDK. GooglePlayDriver stands in for Google Play's scheduler: it keeps the jobs of
 * this process, runs each on the main looper when its execution window opens by starting its
 * JobService with the job's tag and extras, and schedules recurring jobs again after each run.
 * Lifetime, constraints and retry strategy are accepted and not enforced.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayDriver {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * The jobs scheduled in this process and their pending runs, by tag.
     */
    private static final Map<String, Job> JOBS = new HashMap<>();
    private static final Map<String, Runnable> PENDING_RUNS = new HashMap<>();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    void schedule(final Job job) {
        synchronized (JOBS) {
            cancel(job.tag);
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    synchronized (JOBS) {
                        PENDING_RUNS.remove(job.tag);
                    }
                    Intent intent = new Intent(context, job.service);
                    intent.putExtra(EXTRA_TAG, job.tag);
                    intent.putExtra(EXTRA_EXTRAS, job.extras);
                    context.startService(intent);
                }
            };
            JOBS.put(job.tag, job);
            PENDING_RUNS.put(job.tag, run);
            HANDLER.postDelayed(run, job.windowStart * 1000L);
        }
    }

    void cancel(String tag) {
        synchronized (JOBS) {
            JOBS.remove(tag);
            Runnable run = PENDING_RUNS.remove(tag);
            if (run != null) {
                HANDLER.removeCallbacks(run);
            }
        }
    }

    /**
     * A recurring job, or one that asks for it, runs again after its window; any other is dropped.
     */
    static void jobFinished(Context context, String tag, boolean needsReschedule) {
        synchronized (JOBS) {
            Job job = JOBS.get(tag);
            if (job == null || PENDING_RUNS.containsKey(tag)) {
                return;
            }
            if (job.recurring || needsReschedule) {
                new GooglePlayDriver(context).schedule(job);
            } else {
                JOBS.remove(tag);
            }
        }
    }
}
