/*
 * Runs as a JobDispatcher job that uploads the stored logs of one deployment. The deployment id
 * comes from the job extras, and that deployment's configuration supplies the log server URL and
 * upload token. The logs are read from the database as one string, and an empty string ends the
 * job at once. Otherwise the upload runs asynchronously and its callback finishes the job: on
 * success it deletes uploaded logs and stamps the upload time, and on error it asks for a retry.
 * Exceptions, upload errors and stops all call resetLogPublishSwitch.
 */
package com.ralvevan.beaconplusbasesdk.logging;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.configuration.BPConfiguration;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationManager;
import com.ralvevan.beaconplusbasesdk.utils.DBHelper;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

/**
 * For handling scheduled log sending.
 */
public class LogSchedulerJobService extends JobService {

    /**
     * Base of every job tag; getJobTagForDeployment appends the deployment id so each deployment
     * gets its own job.
     */
    private static final String TAG_LOG_UPLOAD_JOB = "log-upload-scheduler-job";

    /**
     * Create job tag values by suffixing unique bpDeploymentId to the base value
     *
     * @param bpDeploymentId BP Deployment Id
     * @return Job Tag value
     */
    public static String getJobTagForDeployment(long bpDeploymentId) {
        // For deployment 42 this gives "log-upload-scheduler-job-42".
        return TAG_LOG_UPLOAD_JOB + "-" + bpDeploymentId;
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Logger.i(TAG_LOG_UPLOAD_JOB, "Job Started (" + jobParameters.getTag() + ")");

        try {
            // A job scheduled without this extra reads deployment id 0.
            final long bpDeploymentId = jobParameters.getExtras().getLong("extra-bp-deployment-id", 0);

            //attempt to initialize BeaconPlusManager instance if it has been destroyed before any log request attempt
            BeaconPlusManager.getInstance(this);

            ConfigurationManager configurationManager = ConfigurationManager.getInstance();
            configurationManager.initConfigValuesIfNeeded(this);
            BPConfiguration configuration = configurationManager.getConfiguration(bpDeploymentId);

            //Get Log Server Url and Upload token
            final String logServerURL = configuration.getLogServerURL();
            final String uploadToken = configuration.getUploadToken();

            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            // The fetch runs inside a transaction that is committed before the upload call begins.
            db.beginTransaction();

            String logs = DBHelper.getInstance().fetchSavedLogs(bpDeploymentId, 0);
            db.setTransactionSuccessful();
            db.endTransaction();

            //If there are no pending logs, return with job finished
            if (TextUtils.isEmpty(logs)) {
                Logger.i(TAG_LOG_UPLOAD_JOB, "Nothing to send. Skipping. (" + jobParameters.getTag() + ")");
                // jobFinished is called with no reschedule before returning, so the job ends here.
                jobFinished(jobParameters, false);
                return true;
            }

            Logger.i(TAG_LOG_UPLOAD_JOB, "Sending Logs\n" + logs);

            // Returning true below keeps the job open until one of these callbacks calls
            // jobFinished; each callback catches its own exceptions and only logs them.
            LogApiManager.getInstance().uploadLogs(logServerURL, uploadToken, bpDeploymentId, logs, new InternalLogAPICallback() {
                @Override
                public void onLogsUploaded() {
                    try {
                        Logger.i(TAG_LOG_UPLOAD_JOB, "Job Success (" + jobParameters.getTag() + ")");
                        LogSchedulerJobService.this.jobFinished(jobParameters, false);
                        //delete the successfully uploaded logs
                        DBHelper.getInstance().deleteSucceededLogs();
                        // Success stores the current time in milliseconds under a per-deployment
                        // key, e.g. "bcnsdk-log-upload-time-42".
                        Preferences.setPreference(String.format("bcnsdk-log-upload-time-%s", bpDeploymentId), System.currentTimeMillis());

                    } catch (Exception exception) {
                        Logger.printStackTrace(exception);
                    }
                }

                @Override
                public void onLogUploadError(BeaconPlusError beaconPlusError) {
                    try {
                        Logger.i(TAG_LOG_UPLOAD_JOB, "Job Failed (" + jobParameters.getTag() + ")");
                        // true asks the dispatcher to reschedule the job; nothing is deleted on
                        // this path, so the logs stay stored.
                        LogSchedulerJobService.this.jobFinished(jobParameters, true);
                        //reset log publishing switch
                        DBHelper.getInstance().resetLogPublishSwitch();
                    } catch (Exception exception) {
                        Logger.printStackTrace(exception);
                    }
                }
            });
        } catch (Exception exception) {
            Logger.i(TAG_LOG_UPLOAD_JOB, "Exception : " + exception.toString() + " (" + jobParameters.getTag() + ")");
            // Any failure before the upload starts resets the publish switch and returns false,
            // ending the job without a retry.
            DBHelper.getInstance().resetLogPublishSwitch();
            Logger.printStackTrace(exception);
            return false;
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.i(LogSchedulerJobService.class.getSimpleName(), "Job Stopped (" + jobParameters.getTag() + ")");
        // The switch is also reset when the dispatcher stops the job, and returning false means
        // the job is not rescheduled.
        DBHelper.getInstance().resetLogPublishSwitch();
        return false;
    }
}
