/*
 * Stand-in for com.firebase:firebase-jobdispatcher, which no registry here serves, written from its
 * callers in this SDK. GooglePlayDriver stands in for Google Play's scheduler: it keeps the jobs of
 * this process, runs each on the main looper when its execution window opens by starting its
 * JobService with the job's tag and extras, and schedules recurring jobs again after each run.
 * Lifetime, constraints and retry strategy are accepted and not enforced.
 */
package com.firebase.jobdispatcher;

public final class Lifetime {

    public static final int FOREVER = 2;

    private Lifetime() {}
}
