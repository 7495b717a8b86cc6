package com.ralvevan.beaconplusbasesdk.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.configuration.BPConfiguration;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationManager;
import com.ralvevan.beaconplusbasesdk.scanning.ScanNotifier;
import com.ralvevan.beaconplusbasesdk.utils.DBHelper;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>Manager class to handle the operations performed against periodically saving, updating, deleting logs
 * based on certain events triggered from the {@link BeaconPlusManager}.</p>
 */
public class LogManager implements ScanNotifier {

    private static final int LOG_BUFFER_SIZE = 0;

    /**
     * Stores the instance of this class.
     */
    private static volatile LogManager mInstance;

    /**
     * Guarded by its own monitor. putLog fills it and LogWriteToDBTask drains it into the
     * database.
     */
    private final ArrayList<Log> mPendingLogList = new ArrayList<>();
    /**
     * Spots entered and not yet exited. Lookups build a new wrapper, so removal depends on the
     * equality defined by the device class.
     */
    private final Set<BPDeviceLog> mActiveSpots = new HashSet<>();

    private FirebaseJobDispatcher firebaseJobDispatcher;

    /**
     * @return the instance of this class.
     */
    public static LogManager getInstance() {
        buildSingletonManagerInstance();
        return mInstance;
    }

    /**
     * <p>Initializes a new singleton instance of this class {@link LogManager} if no previous instance found.</p>
     */
    private static void buildSingletonManagerInstance() {
        if (mInstance == null) {
            synchronized (LogManager.class) {
                if (mInstance == null) {
                    LogManager instance = new LogManager();
                    // The dispatcher is built once, with the SDK context read from
                    // BeaconPlusManager on first use, before other threads can see the instance.
                    Context context = BeaconPlusManager.getInstance(null).mSdkContext;
                    instance.firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                    mInstance = instance;
                }
            }
        }
    }

    /**
     * <p>Saves the current log message temporarily to an array list.</p>
     *
     * @param log log message containing current log data.
     */
    public void putLog(final Log log) {
        synchronized (mPendingLogList) {
            mPendingLogList.add(log);
        }

        //Start thread if log count is not zero.
        if (mPendingLogList.size() > 0) {
            // Each call starts its own task. A task may write entries queued by other calls, and
            // tasks that run later then find an empty list.
            new LogWriteToDBTask().execute();
        }
    }

    /**
     * The job recurs, running between triggerTime and triggerTime + 10 seconds. For example, 3600
     * gives a window of 3600 to 3610 s.
     */
    public void scheduleLogUploadJob(long deploymentId, int triggerTime) {
        if (null == firebaseJobDispatcher) return;

        String tag = LogSchedulerJobService.getJobTagForDeployment(deploymentId);
        Logger.i("LogManager", "Cancelling job schedule " + tag);
        // Cancelling first keeps at most one scheduled job per deployment tag.
        firebaseJobDispatcher.cancel(tag);

        Bundle extras = new Bundle();
        extras.putLong("extra-bp-deployment-id", deploymentId);

        Job job = firebaseJobDispatcher.newJobBuilder()
                .setService(LogSchedulerJobService.class)
                .setTag(tag)
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(triggerTime, triggerTime + 10))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setExtras(extras)
                .build();

        Logger.i("LogManager", "Scheduling job " + tag + " in time window " + triggerTime);
        // mustSchedule throws when the driver cannot schedule, instead of returning a result code.
        firebaseJobDispatcher.mustSchedule(job);
    }

    public void cancelLogUploadJob(long deploymentId) {
        if (null == firebaseJobDispatcher) return;

        String tag = LogSchedulerJobService.getJobTagForDeployment(deploymentId);
        Logger.i("LogManager", "Cancelling job schedule " + tag);
        firebaseJobDispatcher.cancel(tag);
    }

    /**
     * @param beaconDevice
     * @see ScanNotifier#onSpotEntry(BPDevice)
     */
    @Override
    public void onSpotEntry(BPDevice beaconDevice) {
        try {
            synchronized (mActiveSpots) {
                // The spot is stored with the current time as its last ping, so its first ping
                // comes only after the full interval.
                mActiveSpots.add(new BPDeviceLog(beaconDevice));
            }
            putLog(new LogSpotEntry(beaconDevice));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * @param beaconDevice
     * @see ScanNotifier#onZoneChanged(BPDevice)
     */
    @Override
    public void onZoneChanged(BPDevice beaconDevice) {
        try {
            // A zone change is logged as a spot entry but leaves the active set unchanged.
            putLog(new LogSpotEntry(beaconDevice));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * @param beaconDevice
     * @see ScanNotifier#onSpotExit(BPDevice)
     */
    @Override
    public void onSpotExit(BPDevice beaconDevice) {
        try {
            synchronized (mActiveSpots) {
                mActiveSpots.remove(new BPDeviceLog(beaconDevice));
            }
            putLog(new LogSpotExit(beaconDevice));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * @param devices
     * @see ScanNotifier#onScanResult(ArrayList)
     */
    @Override
    public void onScanResult(ArrayList<BPDevice> devices) {
        try {
            Logger.i("onScanResult", "Size : " + devices.size());

            for (BPDevice device : devices) {
                Logger.i("Beacon ", device.toString());
            }

            synchronized (mActiveSpots) {
                // Fire ping to all active spots
                long now = System.currentTimeMillis();

                for (BPDeviceLog spot : mActiveSpots) {
                    // 900000 ms is 15 minutes. Each active spot is pinged at most once per 15
                    // minutes, and only when a scan result arrives.
                    if (now - spot.lastPingTime > 900000L) {
                        spot.lastPingTime = now;
                        // putLog runs while mActiveSpots is held and takes mPendingLogList, so
                        // the lock order is spots first, then the pending list.
                        putLog(new LogSpotPing(spot));
                    }
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * @see ScanNotifier#onStartScanning(long)
     */
    @Override
    public void onStartScanning(long scanId) {

    }

    /**
     * @param beaconPlusDevice
     * @see ScanNotifier#onFoundBeacon(BPDevice)
     */
    @Override
    public void onFoundBeacon(BPDevice beaconPlusDevice) {
        try {
            putLog(new LogFoundBeacon(beaconPlusDevice));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * @see ScanNotifier#onStopScanning(long)
     */
    @Override
    public void onStopScanning(long scanId) {
        try {
            // Stopping a scan forgets all active spots without logging exits for them.
            synchronized (mActiveSpots) {
                mActiveSpots.clear();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * @param error
     * @see ScanNotifier#onScanFailure(BeaconPlusError, long)
     */
    @Override
    public void onScanFailure(BeaconPlusError error, long scanId) {
        try {
            synchronized (mActiveSpots) {
                mActiveSpots.clear();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * <p>AsyncTask class to insert log entries into the database using different thread.</p>
     */
    private class LogWriteToDBTask extends AsyncTask<Integer, Object, Integer> {

        /**
         * <p>Triggered to insert the log entries into database using different thread
         * from the one that UI operates on. Hence SDK can prevent blocking the main thread.</p>
         *
         * @param params no parameters are passed while calling this method.
         * @return the number of records inserted.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            // All pending entries are inserted in a single transaction.
            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            int logInsertedCount;
            // The lock is held across the inserts and the job scheduling, so putLog blocks until
            // this finishes.
            synchronized (mPendingLogList) {
                Set<Long> pendingDeploymentIds = new HashSet<>();
                for (Log logEntry : mPendingLogList) {
                    values.clear();
                    values.put(Log.TableSchema.LogMessage.getColumnName(),
                            logEntry.getLogMessage());
                    values.put(Log.TableSchema.DeploymentId.getColumnName(),
                            logEntry.getDeploymentId());
                    // "NULL" is passed as the nullColumnHack argument.
                    db.insert(Log.TableSchema.getTableName(), "NULL", values);

                    pendingDeploymentIds.add(logEntry.getDeploymentId());
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                logInsertedCount = mPendingLogList.size();
                mPendingLogList.clear();

                // Schedule log upload job for deployments that has logs
                for (long deploymentId : pendingDeploymentIds) {
                    // Per-deployment last upload time, 0 if none. With 0, the elapsed time equals
                    // the current epoch millis.
                    long lastUploadTime = Preferences.getPreference(String.format("bcnsdk-log-upload-time-%s", deploymentId), 0L);
                    BPConfiguration config = ConfigurationManager.getInstance().getConfiguration(deploymentId);
                    // Deployments without a loaded configuration get no upload.
                    if (null != config) {
                        triggerLogUploadJob(deploymentId, config, System.currentTimeMillis() - lastUploadTime);
                    }
                }
            }
            return logInsertedCount;
        }

        /**
         * <p>Triggered when inserting log entries into database is complete.</p>
         *
         * @param count number of records inserted into the database.
         */
        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);
            Logger.i("LogWriteToDBTask", "Inserted " + count + " entries.");
        }

        /**
         * Fetches the saved logs of the deployment and uploads them to the log server, once the
         * log sync interval has passed since the last upload; until then the scheduled upload
         * job sends them.
         */
        private void triggerLogUploadJob(final long deploymentId, final BPConfiguration configuration, long timeSinceLastLogUpload) {
            try {
                long logSyncInterval = configuration.getLogSyncInterval();
                if (timeSinceLastLogUpload < logSyncInterval) {
                    return;
                }

                // Zero delay on the main looper: the read and upload run on the main thread after
                // the current message.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String logUrl = configuration.getLogServerURL();
                            String bpLtk = configuration.getUploadToken();

                            SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
                            db.beginTransaction();
                            String sendData = DBHelper.getInstance().fetchSavedLogs(deploymentId, 0);
                            db.setTransactionSuccessful();
                            db.endTransaction();

                            // An empty result means this deployment has no stored logs, so no
                            // request is made.
                            if (TextUtils.isEmpty(sendData)) {
                                Logger.i("LogManager", "Nothing to send. Skipping.");
                                return;
                            }
                            Logger.i("LogManager", "Sending Logs\n" + sendData);

                            LogApiManager.getInstance().uploadLogs(logUrl, bpLtk, deploymentId, sendData, new InternalLogAPICallback() {

                                @Override
                                public void onLogsUploaded() {
                                    try {
                                        Logger.i("LogManager", "Log upload success");
                                        // The upload time is stored only on success, so after a
                                        // failure the elapsed time keeps growing.
                                        DBHelper.getInstance().deleteSucceededLogs();
                                        Preferences.setPreference(String.format("bcnsdk-log-upload-time-%s", deploymentId), System.currentTimeMillis());
                                    } catch (Exception e) {
                                        Logger.printStackTrace(e);
                                    }
                                }

                                @Override
                                public void onLogUploadError(BeaconPlusError error) {
                                    Logger.e("LogManager", "Log upload failed");
                                    Logger.printStackTrace(error);
                                    DBHelper.getInstance().resetLogPublishSwitch();
                                }
                            });
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    }
                }, 0L);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
    }

    /**
     * A copy of a device plus the time of its last ping, used as the elements of the active spot
     * set.
     */
    private static class BPDeviceLog extends BPDevice {

        private long lastPingTime;

        private BPDeviceLog(BPDevice device) {
            super(device);
            this.lastPingTime = System.currentTimeMillis();
        }
    }
}
