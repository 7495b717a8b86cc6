/*
 * Runs a scheduled job, tagged per deployment, that fetches that deployment's configuration again.
 * onStartJob starts the fetch and returns true, which leaves the job open until a callback calls
 * jobFinished. On success the job ends. If the network is unavailable and the device is offline,
 * it asks to be rescheduled. On any other failure it runs initialization, and if that also fails
 * after the stored configuration expiry has passed, it broadcasts an error and clears all
 * configurations and schedules.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationCallback;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationManager;
import com.ralvevan.beaconplusbasesdk.scanning.ScanManager;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;
import com.ralvevan.beaconplusbasesdk.utils.Utilities;

public class ConfigSchedulerJobService extends JobService {

    private static final String TAG_SYNC_JOB = "config-sync-scheduler-job";

    /**
     * Builds the job tag for one deployment; for example id 42 gives config-sync-scheduler-job-42.
     */
    public static String getJobTagForDeployment(final long deploymentId) {
        return TAG_SYNC_JOB + "-" + deploymentId;
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {

        Logger.i(TAG_SYNC_JOB, "Job Started (" + jobParameters.getTag() + ")");

        try {
            // Makes sure the manager singleton exists with this service as context before
            // configuration work starts; the returned instance is not used.
            BeaconPlusManager.getInstance(ConfigSchedulerJobService.this);
            // A job without this extra uses deployment id 0, which is passed on as the string "0".
            long deploymentId = jobParameters.getExtras().getLong("extra-bp-deployment-id", 0);

            ConfigurationCallback configurationCallback = new ConfigurationCallback() {

                @Override
                public void onConfigurationSuccess() {
                    try {
                        Logger.i(TAG_SYNC_JOB, "Job Success (" + jobParameters.getTag() + ")");
                        // false, because a successful fetch needs no retry.
                        jobFinished(jobParameters, false);
                    } catch(Exception e) {
                        Logger.printStackTrace(e);
                    }
                }

                @Override
                public void onConfigurationFailure(BeaconPlusError error) {
                    try {
                        Logger.i(TAG_SYNC_JOB, "Job Failed (" + jobParameters.getTag() + ")");
                        // Offline fetch failure: let the job be rescheduled
                        if (BeaconPlusError.Codes.NETWORK_UNAVAILABLE == error.getErrorCode() && !Utilities.isOnline(ConfigSchedulerJobService.this)) {
                            jobFinished(jobParameters, true);
                        } else {
                            // Reached for any other failure, including a network-unavailable code
                            // while the device reports being online.
                            InitializationCallback initializationCallback = new InitializationCallback() {

                                @Override
                                public void onInitializationSuccess() {
                                    try {
                                        jobFinished(jobParameters, false);
                                    } catch(Exception e) {
                                        Logger.printStackTrace(e);
                                    }
                                }

                                @Override
                                public void onInitializationFailure(BeaconPlusError error) {
                                    try {
                                        // The job ends without a retry whether or not the
                                        // configuration has expired.
                                        jobFinished(jobParameters, false);
                                        long currentTimeMillis = System.currentTimeMillis();
                                        long configExpiry = Preferences.getPreference("bcnsdk-config-sdk-expires", -1L);
                                        // A stored value of -1 means no expiry is stored, and 0 is
                                        // treated the same way, so only a real past time triggers
                                        // clearing. For example, expiry 1000 with now 2000 clears;
                                        // expiry 3000 does not.
                                        if (currentTimeMillis > configExpiry && 0L != configExpiry && -1L != configExpiry) {
                                            ScanManager.getInstance().broadcastError(0L, 2500);
                                            ConfigurationManager.getInstance().clearConfigsAndSchedules();
                                        }
                                    } catch(Exception e) {
                                        Logger.printStackTrace(e);
                                    }
                                }
                            };

                            InitializationManager.getInstance(initializationCallback).init();
                        }
                    } catch(Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
            };

            ConfigurationManager.getInstance(configurationCallback).fetchConfiguration(String.valueOf(deploymentId));

        } catch(Exception e) {
            Logger.printStackTrace(e);
            // false reports that no work remains when setup throws before the fetch starts.
            return false;
        }

        // true keeps the job open; each callback path ends in a jobFinished call unless that call
        // throws.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.i(TAG_SYNC_JOB, "Job Stopped (" + jobParameters.getTag() + ")");
        // false, so a job stopped by the system is not rescheduled.
        return false;
    }
}
