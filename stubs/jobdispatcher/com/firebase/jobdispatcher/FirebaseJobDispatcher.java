/*
 * Stand-in for com.firebase:firebase-jobdispatcher, which no registry here serves, written from its
 * callers in this SDK. GooglePlayDriver stands in for Google Play's scheduler: it keeps the jobs of
 * this process, runs each on the main looper when its execution window opens by starting its
 * JobService with the job's tag and extras, and schedules recurring jobs again after each run.
 * Lifetime, constraints and retry strategy are accepted and not enforced.
 */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void cancel(String tag) {
        driver.cancel(tag);
    }

    /**
     * Replaces any job scheduled under the same tag.
     */
    public void mustSchedule(Job job) {
        driver.schedule(job);
    }
}
