/*
 * Stand-in for com.firebase:firebase-jobdispatcher, which no registry here serves, written from its
 * callers in this SDK. GooglePlayDriver stands in for Google Play's scheduler: it keeps the jobs of
 * this process, runs each on the main looper when its execution window opens by starting its
 * JobService with the job's tag and extras, and schedules recurring jobs again after each run.
 * Lifetime, constraints and retry strategy are accepted and not enforced.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job {

    final Class<? extends JobService> service;
    final String tag;
    final boolean recurring;
    final int windowStart;
    final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        recurring = builder.recurring;
        windowStart = builder.trigger.windowStart;
        extras = builder.extras;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private Trigger.ExecutionWindow trigger = Trigger.executionWindow(0, 0);
        private Bundle extras = new Bundle();

        Builder() {}

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setTrigger(Trigger.ExecutionWindow trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
