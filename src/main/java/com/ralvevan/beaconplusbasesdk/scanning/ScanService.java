/*
 * Runs periodic Bluetooth LE scans inside an Android service. It turns raw advertisement records
 * into beacon objects and decides when to send local broadcasts for scan results, entries, exits,
 * zone changes and the strongest beacon. Callers use the static startAction helpers, which send an
 * intent that onStartCommand handles on the main looper, updating per-deployment settings and
 * monitored-beacon lists kept in the singleton ScanExecutor. A resume runnable alternates scan-on
 * and scan-off windows taken from the current ScanMode, and scan callbacks hand each record to a
 * five-thread pool that merges it into the detected list under LOCK_DETECTED_SPOTS. A processing
 * runnable copies that list every SCAN_FREQUENCY milliseconds and evaluates it in
 * processScanResults, while scanStopped ends the loops, reports exits, resets the executor and
 * stops the service.
 */
package com.ralvevan.beaconplusbasesdk.scanning;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.configuration.Spot;
import com.ralvevan.beaconplusbasesdk.configuration.SpotList;
import com.ralvevan.beaconplusbasesdk.initialization.BluetoothAuthenticator;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;
import com.ralvevan.beaconplusbasesdk.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that runs the BLE scan cycles and broadcasts the detected beacons and spot events.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ScanService extends Service {
    /**
     * Lowest RSSI accepted by convertToBeacon; a reading below -127 yields no beacon at all,
     * before any byte of the record is read.
     */
    private static final int DEFAULT_THRESHOLD_SIGNAL = -127;
    /**
     * Fallback for the preference bcnsdk-flag-multiple-spot-track, which processScanResults
     * reloads on every cycle.
     */
    private static final boolean DEFAULT_MULTIPLE_SPOT_TRACK = true;
    /**
     * Fallback for the preference bcnsdk-flag-result-filtering, also reloaded on every cycle;
     * pushDetectedBeacon reads the loaded value from pool threads.
     */
    private static final boolean DEFAULT_SCAN_RESULT_FILTER = true;
    /**
     * Milliseconds without a sighting after which processScanResults resets a beacon's
     * in-duration, e.g. a beacon last alive 10,500 ms before the cycle time is reset, one at 9,000
     * ms is not.
     */
    private static final int SCAN_CYCLE_OPTIMUM = 10000;
    /**
     * Milliseconds within which a beacon's last alive time must fall for it to count as found in
     * the current cycle and to be eligible as the strongest beacon.
     */
    private static final int SCAN_CYCLE_CACHE_LENGTH = 1000;
    /**
     * Period of the processing loop, and also the smallest delay between the end of one scan-on
     * window and the start of the next.
     */
    private static final int SCAN_FREQUENCY = 1000;
    /**
     * Also used as the title of the foreground notification built in startForeground.
     */
    public static final String NOTIFICATION_CHANNEL_NAME = "BLE Tag Scanner";
    public static final String NOTIFICATION_CHANNEL_DESCRIPTION = "Scan for nearby BLE tags";
    /**
     * Id under which the channel is created, looked up by hasNotificationChannel and passed to the
     * notification builder, so all three must agree.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "bp_sdk_2019";
    /**
     * Static run flag: set in handleActionStart, cleared only in scanStopped. Every scan callback,
     * the processing runnable and the stop runnables check it, so clearing it winds down all of
     * them.
     */
    private static boolean mIsScanningOngoing = false;
    /**
     * True while no scan on/off chain is pending; startScanJob posts a new resume runnable only
     * when this is true, so at most one chain runs at a time.
     */
    private static boolean mScanCompletelyStopped = true;
    /**
     * Static so that pushDetectedBeacon, which runs on pool threads inside the static nested
     * class, can read the value last loaded by processScanResults.
     */
    private static boolean mIsScanResultFilterEnabled = DEFAULT_SCAN_RESULT_FILTER;
    private static boolean mIsMultipleSpotTrackEnabled = DEFAULT_MULTIPLE_SPOT_TRACK;
    /**
     * Power mode name read from preferences on start and update; prepareScanSettings converts it
     * with ScanSettings.resolveScanPowerMode at the start of each scan window.
     */
    private static String mScanPowerMode = "BALANCED";
    /**
     * Selects how scan results are delivered: 0 sends one ACTION_SCAN_RESULT per sighting from
     * pushDetectedBeacon, 1 sends one batch per processing cycle from processScanResults. Any
     * other value sends no scan-result broadcast from either path.
     */
    private static int mScanResultMode = 1;
    /**
     * Held whenever mDetectedSpots or mUnFilteredDetectedBeacons is read or changed, because pool
     * threads add to them while the main thread copies and edits them.
     */
    private final static Object LOCK_DETECTED_SPOTS = new Object();
    /**
     * Held while mCurrentSpots is iterated or changed.
     */
    private final static Object LOCK_CURRENT_SPOTS = new Object();
    /**
     * Outgoing actions, all sent through LocalBroadcastManager; beacon payloads travel under
     * extra-beacon1, extra-beacon2 or extra-beacon-list, and start and stop events carry
     * EXTRA_DEPLOYMENT_ID.
     */
    public final static String ACTION_STARTED = "com.ralvevan.beaconplusbasesdk.scanning.action.STARTED";
    public final static String ACTION_STOPPED = "com.ralvevan.beaconplusbasesdk.scanning.action.STOPPED";
    public final static String ACTION_FAILED = "com.ralvevan.beaconplusbasesdk.scanning.action.FAILED";
    public final static String ACTION_SCAN_RESULT = "com.ralvevan.beaconplusbasesdk.scanning.action.SCAN_RESULT";
    public final static String ACTION_SPOT_ENTRY = "com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_ENTRY";
    public final static String ACTION_SPOT_EXIT = "com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_EXIT";
    public final static String ACTION_SPOT_ZONE_CHANGE = "com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_ZONE_CHANGE";
    /**
     * Sent when, with multiple-spot tracking off, the strongest beacon replaces the current spot;
     * extra-beacon1 holds the new spot and extra-beacon2 the previous one.
     */
    public final static String ACTION_SPOT_EXIT_ENTRY = "com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_EXIT_ENTRY";
    /**
     * Sent when the strongest beacon of a cycle differs from the one last announced and can be
     * reported as strong.
     */
    public final static String ACTION_STRONG_BEACON = "com.ralvevan.beaconplusbasesdk.scanning.action.STRONG_BEACON";

    /**
     * Created on the thread that constructs the service, which for an Android service is the main
     * thread, so the scan on/off and processing runnables run one at a time with the work posted
     * from onStartCommand.
     */
    private Handler mScanHandler = new Handler();

    /**
     * Incoming actions, set only by the static startAction helpers and dispatched in
     * onStartCommand.
     */
    private static final String ACTION_INITIALIZE = "com.ralvevan.beaconplusbasesdk.scanning.action.INITIALIZE";
    private static final String ACTION_START = "com.ralvevan.beaconplusbasesdk.scanning.action.START";
    private static final String ACTION_UPDATE = "com.ralvevan.beaconplusbasesdk.scanning.action.UPDATE";
    private static final String ACTION_STOP = "com.ralvevan.beaconplusbasesdk.scanning.action.STOP";

    /**
     * Public because ACTION_STARTED and ACTION_STOPPED broadcasts also carry the deployment id
     * under this key.
     */
    public static final String EXTRA_DEPLOYMENT_ID = "extra-deployment-id";
    private static final String EXTRA_SETTINGS = "extra-scan-settings";
    private static final String EXTRA_BEACONS = "extra-beacons-to-monitor";

    public ScanService() {
    }

    /**
     * True on API 26 and later, where a service started from the background must be started with
     * startForegroundService; the context argument is not used.
     */
    public static boolean requireStartAsForegroundService(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    /**
     * Returns true only on API 26 and later when the channel with NOTIFICATION_CHANNEL_ID exists;
     * older versions, a missing manager and any exception all give false.
     */
    public static boolean hasNotificationChannel(Context context) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
                    return (null != notificationChannel);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return false;
    }

    /**
     * Creates the low-importance, badge-free channel on API 26 and later; calling it again with
     * the same id is permitted by the platform, which is why every helper calls it before starting
     * the service.
     */
    public static void manageNotificationChannel(Context context) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
                    notificationChannel.setShowBadge(false);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Requests a reset of all executor state. On API 26 and later the intent is sent only if the
     * channel exists after creation; if it does not, nothing is started and no error is reported.
     */
    public static void startActionInitialize(Context context) {
        try {
            Intent intent = new Intent(context, ScanService.class);
            intent.setAction(ACTION_INITIALIZE);
            if (requireStartAsForegroundService(context)) {
                manageNotificationChannel(context);
                if (hasNotificationChannel(context)) {
                    context.startForegroundService(intent);
                }
            }
            else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Starts this service to scan for the given beacons of a deployment with the given settings.
     */
    static void startActionStart(Context context, long deploymentId, ScanSettings scanSettings,
                                 ArrayList<Spot.Beacon.Detected> beacons) {
        try {
            Intent intent = new Intent(context, ScanService.class);
            intent.setAction(ACTION_START);
            // These extras are read back in onStartCommand; the beacon list must not be null,
            // since addScanExecutorConfiguration iterates it and calls size on it, and the
            // resulting exception would be reported as an internal error.
            intent.putExtra(EXTRA_DEPLOYMENT_ID, deploymentId);
            intent.putExtra(EXTRA_SETTINGS, scanSettings);
            intent.putParcelableArrayListExtra(EXTRA_BEACONS, beacons);

            if (requireStartAsForegroundService(context)) {
                manageNotificationChannel(context);
                if (hasNotificationChannel(context)) {
                    context.startForegroundService(intent);
                }
            }
            else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Stop without a deployment id, which onStartCommand turns into a full stop of scanning for
     * every deployment.
     */
    static void startActionStop(Context context) {
        try {
            Intent intent = new Intent(context, ScanService.class);
            intent.setAction(ACTION_STOP);

            if (requireStartAsForegroundService(context)) {
                manageNotificationChannel(context);
                if (hasNotificationChannel(context)) {
                    context.startForegroundService(intent);
                }
            }
            else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Stop for one deployment: its settings and beacons are removed, and scanning continues as
     * long as other deployments still have beacons and settings.
     */
    public static void startActionStop(Context context, long deploymentId, ArrayList<Spot.Beacon.Detected> beaconsToMonitor) {
        try {
            Intent intent = new Intent(context, ScanService.class);
            intent.setAction(ACTION_STOP);
            intent.putExtra(EXTRA_DEPLOYMENT_ID, deploymentId);
            intent.putParcelableArrayListExtra(EXTRA_BEACONS, beaconsToMonitor);

            if (requireStartAsForegroundService(context)) {
                manageNotificationChannel(context);
                if (hasNotificationChannel(context)) {
                    context.startForegroundService(intent);
                }
            }
            else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Replaces a deployment's configuration in the running session without acquiring the wake lock
     * or starting a scan.
     */
    static void startActionUpdate(Context context, long deploymentId, ScanSettings scanSettings,
                                 ArrayList<Spot.Beacon.Detected> beacons) {
        try {
            Intent intent = new Intent(context, ScanService.class);
            intent.setAction(ACTION_UPDATE);
            intent.putExtra(EXTRA_DEPLOYMENT_ID, deploymentId);
            intent.putExtra(EXTRA_SETTINGS, scanSettings);
            intent.putParcelableArrayListExtra(EXTRA_BEACONS, beacons);

            if (requireStartAsForegroundService(context)) {
                manageNotificationChannel(context);
                if (hasNotificationChannel(context)) {
                    context.startForegroundService(intent);
                }
            }
            else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Promotes the service to the foreground with an ongoing notification whose tap opens the
     * app's launch activity. onStartCommand calls it for every non-null intent, because a service
     * started with startForegroundService must call startForeground soon after starting.
     */
    private void startForeground() {
        try {
            if (requireStartAsForegroundService(this)) {
                Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, notificationIntent, 0);

                Notification notification =
                        new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                                .setContentTitle(NOTIFICATION_CHANNEL_NAME)
                                .setContentText("Scanning nearby beacons")
                                .setContentIntent(pendingIntent)
                                .setOngoing(true).build();

                // The same id is used on every call, so repeated calls update a single
                // notification.
                startForeground(9898, notification);
            }
        }
        catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Removes the foreground state and its notification on API 26 and later; any exception is only
     * logged.
     */
    private void stopForeground() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
        }
        catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each command is posted to the main looper, so it runs after the current message and in order
     * with the scan handler's runnables. START_STICKY makes the system recreate the service after
     * it is killed and call this method with a null intent, handled by the else branch below.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null) {
                        startForeground();
                        final String action = intent.getAction();
                        // Called with this service as context before any action is handled;
                        // pushDetectedBeacon later obtains the manager with a null argument and
                        // reads its mSdkContext.
                        BeaconPlusManager.getInstance(ScanService.this);

                        if (ACTION_INITIALIZE.equals(action)) {
                            // Clears every deployment, list and the scan mode, but leaves the run
                            // flag and any pending scan or processing runnables untouched.
                            ScanExecutor.mInstance.resetScanExecutor();
                        }
                        else if (ACTION_START.equals(action)) {
                            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            // Keep a single wake lock across merged start requests
                            if (null != powerManager && (null == mWakeLock || !mWakeLock.isHeld())) {
                                // A partial wake lock keeps the CPU running with the screen off;
                                // it is acquired without a timeout and released in
                                // handleActionStop or scanStopped.
                                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BPSDK::ScanWakeLock");
                                if (null != mWakeLock) {
                                    mWakeLock.acquire();
                                }
                            }

                            // A missing deployment id extra reads as 0.
                            long deploymentId = intent.getLongExtra(EXTRA_DEPLOYMENT_ID, 0l);
                            ScanSettings settings = intent.getParcelableExtra(EXTRA_SETTINGS);
                            ArrayList<Spot.Beacon.Detected> beacons = intent.getParcelableArrayListExtra(EXTRA_BEACONS);
                            // The configuration is merged before handleActionStart, so a start
                            // that arrives while scanning is already running still adds its
                            // beacons and settings to the running session.
                            addScanExecutorConfiguration(deploymentId, settings, beacons);

                            // The power mode takes effect at the next scan window, when
                            // prepareScanSettings builds the platform scan settings again.
                            mScanPowerMode = Preferences.getPreference("bcnsdk-scan-power-mode", "BALANCED");
                            mScanResultMode = (int) Preferences.getPreference("bcnsdk-scan-result-mode", 1L);
                            handleActionStart(deploymentId);
                        }
                        else if (ACTION_STOP.equals(action)) {
                            // With a deployment id only that deployment is removed; without one
                            // the whole scan stops.
                            if (intent.hasExtra(EXTRA_DEPLOYMENT_ID)) {
                                long deploymentId = intent.getLongExtra(EXTRA_DEPLOYMENT_ID, 0l);
                                ArrayList<Spot.Beacon.Detected> beaconsToMonitor = intent.getParcelableArrayListExtra(EXTRA_BEACONS);
                                ScanExecutor.removeScanExecutorConfiguration(deploymentId, beaconsToMonitor);
                                // When no beacons or no settings are left, the whole scan stops;
                                // otherwise only this deployment's current spots get exit events
                                // and its ACTION_STOPPED is sent while scanning continues.
                                if (ScanExecutor.mInstance.mBeaconsToMonitor.isEmpty() || ScanExecutor.mInstance.mScanSettings.isEmpty()) {
                                    handleActionStop(deploymentId);
                                } else {
                                    // generate SPOT_EXIT event IF deploymentId matched and SPOT_EXIT event was not triggered for the spot yet.
                                    synchronized (LOCK_CURRENT_SPOTS) {
                                        for (Spot.Beacon.Detected beacon : ScanExecutor.mInstance.mCurrentSpots) {
                                            if (deploymentId == beacon.getDeploymentId()) {
                                                markSpotExitWithBroadcast(beacon);
                                            }
                                        }
                                    }
                                    sendScanStoppedBroadcast(deploymentId);
                                }
                            }
                            else {
                                // Full stop; the ACTION_STOPPED broadcast carries deployment id 0.
                                handleActionStop(0l);
                            }
                        }
                        else if (ACTION_UPDATE.equals(action)) {
                            // Same merge as a start, but the scan itself is neither started nor
                            // restarted here.
                            long deploymentId = intent.getLongExtra(EXTRA_DEPLOYMENT_ID, 0l);
                            ScanSettings settings = intent.getParcelableExtra(EXTRA_SETTINGS);
                            ArrayList<Spot.Beacon.Detected> beacons = intent.getParcelableArrayListExtra(EXTRA_BEACONS);
                            addScanExecutorConfiguration(deploymentId, settings, beacons);

                            mScanPowerMode = Preferences.getPreference("bcnsdk-scan-power-mode", "BALANCED");
                            mScanResultMode = (int) Preferences.getPreference("bcnsdk-scan-result-mode", 1L);
                        }
                    }
                    else {
                        // A null intent comes from the system recreating the sticky service, which
                        // carries no deployment configuration; the service sends a global
                        // RESUME_SCAN broadcast and stops itself.
                        sendBroadcast(new Intent("com.ralvevan.beaconplusbasesdk.RESUME_SCAN"));
                        ScanService.this.stopSelf();
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                    // Any exception while handling a command is reported as SDK_INTERNAL_ERROR
                    // with deployment id 0.
                    ScanManager.getInstance().broadcastError(0L, BeaconPlusError.Codes.SDK_INTERNAL_ERROR);
                }
            }
        });
        return START_STICKY;
    }

    /**
     * If a scan is already running, the request is only acknowledged with ACTION_STARTED, since
     * its configuration was merged earlier. Otherwise the flag is set before startScanJob, and on
     * a Bluetooth failure startScanJob calls scanStopped, which clears it again.
     */
    private void handleActionStart(long deploymentId) {
        if (mIsScanningOngoing) {
            Logger.e("ScanService:handleActionStart()", "Scan already started! Merged the scan request to existing scan.");
            sendScanStartedBroadcast(deploymentId);
        }
        else {
            mIsScanningOngoing = true;

            Logger.i("ScanService", "Start Scan");

            if (startScanJob(deploymentId)) {
                // Runs the first processing pass at once on the main thread; the runnable then
                // reposts itself every SCAN_FREQUENCY milliseconds until scanStopped removes it.
                mProcessExecutorRunnable.run();
            }
        }
    }

    /**
     * Held from a START command until handleActionStop or scanStopped releases it; reused across
     * merged starts while it is still held.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Releases the wake lock and then ends the scan through scanStopped, which also resets the
     * executor and stops the service.
     */
    private void handleActionStop(long deploymentId) {
        if (null != mWakeLock && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // Both branches pass 0 as the error code, so an explicit stop always ends with an
        // ACTION_STOPPED broadcast rather than an error broadcast.
        int errorCode = BluetoothAuthenticator.getInstance().validateBluetooth(this);
        if (errorCode != 0) {
            scanStopped(0, deploymentId);
            return;
        }
        scanStopped(errorCode, deploymentId);
    }

    /**
     * Returns false after scanStopped has broadcast the Bluetooth error; returns true once the
     * scan chain is running or already pending and ACTION_STARTED has been sent.
     */
    private boolean startScanJob(long deploymentId) {
        int startEventErrorCode = BluetoothAuthenticator.getInstance().validateBluetooth(this);
        if (startEventErrorCode != 0) {
            scanStopped(startEventErrorCode, deploymentId);
            return false;
        }

        // Starting the inactivity clock now means a scan that never detects anything is downgraded
        // only after mScanModeDownDuration has passed from this start.
        ScanExecutor.mInstance.mLastActiveDetectionTime = System.currentTimeMillis();
        // mScanCompletelyStopped is set back to true by a stop or resume runnable that finds
        // scanning off. If a start arrives while the previous on/off cycle is still pending, that
        // cycle simply continues and no second resume chain is posted.
        if (mScanCompletelyStopped) {
            mScanCompletelyStopped = false;
            Logger.i("ScanService", "@ScheduleScan " + ScanExecutor.mInstance.mScanMode + "# NOW");
            mScanHandler.post(mScanResumeRunnable);
        }

        sendScanStartedBroadcast(deploymentId);
        return true;
    }

    /**
     * Reposts itself before processing, so an exception thrown by processScanResults is caught and
     * logged while the next pass stays scheduled; the loop ends only through the run flag or
     * removeCallbacks in scanStopped.
     */
    private Runnable mProcessExecutorRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mIsScanningOngoing) {
                    // Execute this runnable every 1000ms until scan is stopped.
                    Logger.i("ScanService", "Process Executor");
                    mScanHandler.postDelayed(mProcessExecutorRunnable, SCAN_FREQUENCY);

                    List<Spot.Beacon.Detected> listOfDetectedScanResult = new ArrayList<>();
                    // Processing works on a copy, so pool threads adding to mDetectedSpots do not
                    // change the list being iterated; the copy is taken under their lock.
                    synchronized (LOCK_DETECTED_SPOTS) {
                        // The copy holds the same beacon objects, so updates made by
                        // processScanResults, such as found or resetInDuration, apply to the
                        // stored beacons.
                        listOfDetectedScanResult.addAll(ScanExecutor.mInstance.mDetectedSpots);
                    }
                    processScanResults(listOfDetectedScanResult);
                }
            }
            catch (Exception e) {
                Logger.printStackTrace(e);
            }

        }
    };

    /**
     * Each run opens one scan-on window: it starts a scan, posts a stop after mScanOnWindow, and
     * that stop posts this runnable again after max(mScanOffWindow, SCAN_FREQUENCY) while scanning
     * is on. When the flag is off, the chain ends here and marks scanning as completely stopped.
     */
    private Runnable mScanResumeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mIsScanningOngoing) {
                    // Bluetooth is checked before every window; on failure the chain ends and
                    // scanStopped broadcasts the error with deployment id 0 and stops the service.
                    final int errorCode = BluetoothAuthenticator.getInstance().validateBluetooth(ScanService.this);
                    if (errorCode != 0) {
                        mScanCompletelyStopped = true;
                        scanStopped(errorCode, 0l);
                        return;
                    }
                    // API 21 and later use BluetoothLeScanner with filters and settings; API 18 to
                    // 20 use the adapter's startLeScan, which applies no filter.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startAdvancedLeScan();
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        startDeprecatedLeScan();
                    }
                    else {
                        scanStopped(BeaconPlusError.Codes.BT_LE_UNAVAILABLE, 0l);
                    }
                }
                else {
                    mScanCompletelyStopped = true;
                }
            }
            catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        // A new callback is created for each window and captured by the stop runnable, because
        // stopLeScan must receive the same callback object that started the scan.
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private void startDeprecatedLeScan() {
            final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    if (mIsScanningOngoing) {
                        // Parsing and merging run on the pool so the Bluetooth callback returns
                        // quickly; sightings that arrive after the run flag is cleared are
                        // dropped.
                        ScanExecutor.mInstance.mScanResultProcessorThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // convertToBeacon returns null for records below the RSSI
                                    // threshold or with the wrong fixed bytes, which
                                    // pushDetectedBeacon ignores; a record too short to index
                                    // throws and is logged here.
                                    ScanExecutor.mInstance.pushDetectedBeacon(convertToBeacon(scanRecord, rssi));
                                } catch (Exception e) {
                                    Logger.printStackTrace(e);
                                }
                            }
                        });
                    }
                }
            };
            Logger.i("startDeprecatedLeScan", "callback#" + callback.toString() + " | " + callback.hashCode());
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            bluetoothAdapter.startLeScan(callback);

            Logger.i("ScanService", "@ScheduleStopScan " + ScanExecutor.mInstance.mScanMode + "# AFTER " + ScanExecutor.mInstance.mScanMode.mScanOnWindow);
            // The stop runnable runs on the scan handler after the on window of the mode that was
            // current when the window started.
            mScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.i("stopDeprecatedLeScan", "callback#" + callback.toString() + " | " + callback.hashCode());
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                        bluetoothAdapter.stopLeScan(callback);

                        if (mIsScanningOngoing) {
                            Logger.i("ScanService", "@ScheduleStartScan " + ScanExecutor.mInstance.mScanMode + "# AFTER " + ScanExecutor.mInstance.mScanMode.mScanOffWindow);
                            // The off delay is never below SCAN_FREQUENCY: an off window of 500 ms
                            // gives a 1,000 ms pause, one of 5,000 ms gives 5,000 ms.
                            mScanHandler.postDelayed(mScanResumeRunnable,
                                    Math.max(ScanExecutor.mInstance.mScanMode.mScanOffWindow, SCAN_FREQUENCY));

                        }
                        else {
                            // Scanning was stopped during this window, so no further resume is
                            // posted and the next start may post a new chain.
                            mScanCompletelyStopped = true;
                        }
                    }
                    catch (Exception e) {
                        Logger.printStackTrace(e);
                    }

                }
            }, ScanExecutor.mInstance.mScanMode.mScanOnWindow);
        }

        // Same on/off pattern as the older API, using BluetoothLeScanner with the manufacturer
        // filter and the configured power mode.
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void startAdvancedLeScan() {
            final ScanCallback callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    if (mIsScanningOngoing) {
                        super.onScanResult(callbackType, result);
                        // Each result is handed to the pool; the filter and power mode chosen for
                        // this window stay fixed until the window ends.
                        ScanExecutor.mInstance.mScanResultProcessorThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ScanExecutor.mInstance.pushDetectedBeacon(convertToBeacon(result));
                                } catch (Exception e) {
                                    Logger.printStackTrace(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onBatchScanResults(final List<ScanResult> results) {
                    if (mIsScanningOngoing) {
                        super.onBatchScanResults(results);
                        ScanExecutor.mInstance.mScanResultProcessorThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    for (ScanResult result: results) {
                                        ScanExecutor.mInstance.pushDetectedBeacon(convertToBeacon(result));
                                    }
                                } catch (Exception e) {
                                    Logger.printStackTrace(e);
                                }
                            }
                        });
                    }
                }

                // A failed start is only logged; the stop runnable is still posted, so the chain
                // retries at the next window.
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Logger.e("onScanFailed", "errorCode " + errorCode);
                }
            };

            Logger.i("startAdvancedLeScan", "callback#" + callback.toString() + " | " + callback.hashCode());
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            // Filters and settings are rebuilt for every window, so a changed mScanPowerMode
            // applies from the next window onward.
            bluetoothLeScanner.startScan(prepareScanFilters(), prepareScanSettings(), callback);

            Logger.i("ScanService", "@ScheduleStopScan " + ScanExecutor.mInstance.mScanMode + "# AFTER " + ScanExecutor.mInstance.mScanMode.mScanOnWindow);
            mScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.i("stopAdvancedLeScan", "callback#" + callback.toString() + " | " + callback.hashCode());
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        // getBluetoothLeScanner returns null while Bluetooth is off, so the stop
                        // is skipped in that case; the next resume then fails its Bluetooth check
                        // and ends the scan.
                        if (bluetoothManager.getAdapter().getBluetoothLeScanner() != null) {
                            bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(callback);
                        }

                        if (mIsScanningOngoing) {
                            Logger.i("ScanService", "@ScheduleStartScan " + ScanExecutor.mInstance.mScanMode + "# AFTER " + ScanExecutor.mInstance.mScanMode.mScanOffWindow);
                            mScanHandler.postDelayed(mScanResumeRunnable,
                                    Math.max(ScanExecutor.mInstance.mScanMode.mScanOffWindow, SCAN_FREQUENCY));
                        }
                        else {
                            mScanCompletelyStopped = true;
                        }
                    }
                    catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
            }, ScanExecutor.mInstance.mScanMode.mScanOnWindow);
        }
        // A single filter that accepts only advertisements carrying manufacturer-specific data
        // with manufacturer id 0x4c; the empty byte array sets no constraint on the payload
        // itself.
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private ArrayList<ScanFilter> prepareScanFilters() {
            final ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setManufacturerData(0x4c, new byte[]{});
            final ScanFilter filter = builder.build();

            ArrayList<ScanFilter> filters = new ArrayList<>();
            filters.add(filter);

            return filters;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private android.bluetooth.le.ScanSettings prepareScanSettings() {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            bluetoothAdapter.isOffloadedScanBatchingSupported();
            // The power mode name is mapped to a platform scan mode at each window start, and a
            // report delay of 0 asks for each result to be delivered immediately.
            final int scanMode = ScanSettings.resolveScanPowerMode(mScanPowerMode);
            return new android.bluetooth.le.ScanSettings.Builder().setScanMode(scanMode).setReportDelay(0l).build();
        }
    };

    /**
     * Returns null when the scan record is missing or too short, so the caller only has to handle
     * a null beacon.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Spot.Beacon.Detected convertToBeacon(ScanResult result) {
        try {
            return convertToBeacon(result.getScanRecord().getBytes(), result.getRssi());
        }
        catch (IndexOutOfBoundsException | NullPointerException e) {
            Logger.printStackTrace(e);
        }
        return null;
    }

    /**
     * Parses the fixed-position layout described below. The RSSI check comes first, then the two
     * fixed bytes; the record needs at least 30 bytes, otherwise an IndexOutOfBoundsException
     * reaches the caller.
     */
    private static Spot.Beacon.Detected convertToBeacon(byte[] scanRecord, int rssi) throws NullPointerException, IndexOutOfBoundsException {
        /**
         * Expected scan record layout:
         * [7] : fixed 0x02;
         * [8] : fixed 0x15;
         * [9 - 24]: UUID 16 bytes;
         * [25]: BATTERY PERCENTAGE;
         * [26]: MAJOR VALUE;
         * [27] [28]: MINOR VALUE;
         * [29]: TX POWER;
         */
        if (rssi < DEFAULT_THRESHOLD_SIGNAL) return null;
        if (scanRecord[7] != 0x02) return null;
        if (scanRecord[8] != 0x15) return null;

        // Each field is a single signed byte at a fixed offset; the minor value spans two bytes,
        // most significant first.
        byte battery_level = scanRecord[25];
        byte major = scanRecord[26];
        byte minor_msb = scanRecord[27];
        byte minor_lsb = scanRecord[28];
        byte tx_power = scanRecord[29];

        // The 16 bytes at offsets 9 to 24 form the UUID, because copyOfRange excludes its end
        // index 25.
        UUID uuid = Utilities.getGuidFromByteArray(Arrays.copyOfRange(scanRecord, 9, 25));

        // Masking with 0xFF turns a signed byte into 0 to 255, e.g. byte 0xC8 reads as -56 and
        // masks to 200. For the minor, bytes 0x01 and 0x2C give 1 * 256 + 44 = 300.
        final int major_int = major & 0xFF;
        final int minor_int = (minor_msb & 0xFF) * 256 + (minor_lsb & 0xFF);
        final int battery_level_int = battery_level & 0xFF;
        // The id has the form uuid-major-minor, e.g. the UUID text followed by -200-300; splitting
        // it on "-" gives the five UUID groups followed by major and minor.
        String idString = uuid.toString() + "-" + major_int + "-" + minor_int;

        final Spot.Beacon.Detected beacon = new Spot.Beacon.Detected();
        // The battery level is stored as 0 to 255, and the detection time is taken on the pool
        // thread doing the parsing.
        beacon.generateBeaconObject(idString, idString.split("-"));
        beacon.setLastFoundRssi(rssi);
        beacon.setLastFoundTime(System.currentTimeMillis());
        beacon.setBatteryLevel(battery_level_int);

        return beacon;
    }

    /**
     * Common end of every scan: an explicit stop, a failed Bluetooth check at start or at a
     * window, or a missing LE API.
     */
    private void scanStopped(int errorCode, long deploymentId) {
        // The flag is cleared first so that scan callbacks and the stop or resume runnable wind
        // down; that runnable then sets mScanCompletelyStopped. This instance's process loop ends
        // here, so a start right after this stop runs a single loop.
        mIsScanningOngoing = false;
        // Removing the pending processing pass stops the processing loop at once; the scan chain
        // ends by itself at its next runnable.
        mScanHandler.removeCallbacks(mProcessExecutorRunnable);
        // Every stop, a failed start or a lost Bluetooth included, lets the CPU sleep again.
        if (null != mWakeLock && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        // Every spot with a reported entry gets an exit broadcast, but only when markExit returns
        // true for it.
        synchronized (LOCK_CURRENT_SPOTS) {
            for (Spot.Beacon.Detected beacon : ScanExecutor.mInstance.mCurrentSpots) {
                markSpotExitWithBroadcast(beacon);
            }
        }

        // A zero error code means a normal stop and sends ACTION_STOPPED; any other code is
        // broadcast as an error for the deployment.
        if (0 == errorCode) {
            sendScanStoppedBroadcast(deploymentId);
        } else {
            ScanManager.getInstance().broadcastError(deploymentId, errorCode);
        }

        // The reset clears all deployments, so a new START must supply its configuration again.
        ScanExecutor.mInstance.resetScanExecutor();

        // Stopping the service does not stop the pool or reset the static flags; a later start
        // reuses them.
        ScanService.this.stopSelf();
    }

    /**
     * One evaluation pass over a copy of the detected beacons. It picks the strongest recent
     * beacon within signal range, emits exits for beacons absent longer than minOut, adapts the
     * scan mode, and then decides whether the strongest beacon is announced as strong, entry,
     * exit-entry or zone change.
     */
    private void processScanResults(final List<Spot.Beacon.Detected> detectedSpots) {
        ScanSettings settings;
        // Both flags are reloaded on each pass, so preference changes apply from the next cycle
        // without a restart.
        mIsMultipleSpotTrackEnabled = Preferences.getPreference(
                "bcnsdk-flag-multiple-spot-track",
                DEFAULT_MULTIPLE_SPOT_TRACK);
        mIsScanResultFilterEnabled = Preferences.getPreference(
                "bcnsdk-flag-result-filtering",
                DEFAULT_SCAN_RESULT_FILTER);

        // Starts as a fresh placeholder; if no beacon qualifies it stays that placeholder, and the
        // check on its last found time further down then skips the whole reporting block.
        Spot.Beacon.Detected strongest_in_cycle = new Spot.Beacon.Detected();
        long current_cycle_time = System.currentTimeMillis();
        Logger.e("processScanResults", "Started #" + detectedSpots.size());

        // Collects beacons seen within SCAN_CYCLE_CACHE_LENGTH; it drives both the batch result
        // and the scan mode adaptation.
        SpotList currentCycleSpots = new SpotList();
        for (Spot.Beacon.Detected beacon: detectedSpots) {
            // A beacon whose deployment has no settings left is removed from monitoring and
            // skipped, so it never produces events again.
            settings = ScanExecutor.mInstance.mScanSettings.get(beacon.getDeploymentId());
            if (null == settings) {
                // remove beacon from monitoring area
                ScanExecutor.mInstance.mBeaconsToMonitor.removeBeacon(beacon);
                continue;
            }

            /** CONTINUOUS DETECTION OF SPOTS */
            // track if the beacon was last found in the cycle of configured scan cache length
            boolean isSpotFoundRecently = (current_cycle_time - beacon.getLastAliveTime() < SCAN_CYCLE_CACHE_LENGTH);

            // track if the beacon is in the range of configured signal distance
            boolean isSpotInSignalDistance = beacon.getLastFoundRssi() > settings.signalFar;

            // track if the beacon is closest in the cycle
            boolean isSpotClosestInCycle = beacon.getLastFoundRssi() > strongest_in_cycle.getLastFoundRssi();

            // All three conditions must hold. With a cycle time of 10,000, a beacon last alive at
            // 9,400 is recent (600 < 1000) and one at 8,900 is not; RSSI must also exceed
            // signalFar, and because the comparison is strict a tie keeps the earlier beacon.
            if (isSpotFoundRecently && isSpotInSignalDistance && isSpotClosestInCycle) {
                strongest_in_cycle = beacon;
            }

            // Exit decisions use the cycle time and the deployment's minOut, so a beacon stays
            // inside until it has been missing long enough.
            if (beacon.canReportExit(current_cycle_time, settings.minOut)) {
                // Generate SPOT_EXIT event IF SPOT_EXIT event was not triggered for the spot yet.
                markSpotExitWithBroadcast(beacon);
            }

            // reset the in-duration of spots not seen for a while
            if (current_cycle_time - beacon.getLastAliveTime() > SCAN_CYCLE_OPTIMUM) {
                beacon.resetInDuration();
            }


            // Only recent beacons go into the batch result and keep the scan mode from
            // downgrading.
            if (isSpotFoundRecently) {
                currentCycleSpots.add(beacon);
            }

        }

        // Batch mode sends one ACTION_SCAN_RESULT per pass, even when the list is empty.
        if (1 == mScanResultMode) {
            ArrayList deliverableSpots = new ArrayList<>();
            for (Spot.Beacon.Detected spot : currentCycleSpots) {
                deliverableSpots.add(spot.deliverable());
            }
            // With filtering off, unmonitored beacons buffered by pushDetectedBeacon since the
            // last pass are added to the batch.
            if (!mIsScanResultFilterEnabled) {
                List<Spot.Beacon.Detected> tempNonFilteredSpots = new ArrayList<>();
                // The buffer is copied and cleared under its lock, so each unfiltered beacon is
                // delivered in exactly one batch.
                synchronized (LOCK_DETECTED_SPOTS) {
                    tempNonFilteredSpots.addAll(ScanExecutor.mInstance.mUnFilteredDetectedBeacons);
                    ScanExecutor.mInstance.mUnFilteredDetectedBeacons.clear();
                }
                for (Spot.Beacon.Detected spot : tempNonFilteredSpots) {
                    deliverableSpots.add(spot.deliverable());
                }
            }

            Intent intent = new Intent(ACTION_SCAN_RESULT);
            intent.putParcelableArrayListExtra("extra-beacon-list", deliverableSpots);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            Logger.i("processScanResults", "Found in last cycle (cached) #" + deliverableSpots.size());
        }



        // Scan mode adapts to activity: with no recent beacon for longer than the current mode's
        // mScanModeDownDuration the mode is downgraded, and any recent beacon resets it and
        // restarts the inactivity clock.
        if (currentCycleSpots.isEmpty()) {
            long lastActiveBefore = current_cycle_time - ScanExecutor.mInstance.mLastActiveDetectionTime;
            Logger.e("lastActiveBefore", "#" + lastActiveBefore);

            // A zero last-active time, as left by a reset, never triggers a downgrade. Example:
            // last activity at 0 + 40,000 and cycle time 100,000 give 60,000, which downgrades if
            // the mode's duration is below that.
            if (0l != ScanExecutor.mInstance.mLastActiveDetectionTime &&
                    (lastActiveBefore > ScanExecutor.mInstance.mScanMode.mScanModeDownDuration)) {

                // The downgrade is checked again on each later pass, so it can step down
                // repeatedly, once per pass, while nothing is seen.
                ScanExecutor.mInstance.mScanMode = ScanExecutor.mInstance.mScanMode.downgrade();
            }
        } else {
            ScanExecutor.mInstance.mLastActiveDetectionTime = current_cycle_time;
            ScanExecutor.mInstance.mScanMode = ScanExecutor.mInstance.mScanMode.reset();
        }


        // A beacon was chosen this cycle; the rest of this block decides whether it is announced
        // and how.
        if (strongest_in_cycle.getLastFoundTime() > 0) {
            // Settings are looked up again for the strongest beacon's own deployment.
            settings = ScanExecutor.mInstance.mScanSettings.get(strongest_in_cycle.getDeploymentId());

            long current_rssi_found_current_time = System.currentTimeMillis();

            // Recording the sighting time on the stored beacon feeds the duration checks below.
            strongest_in_cycle.found(current_rssi_found_current_time);

            // The strong-beacon event is independent of the entry logic and fires once each time
            // the strongest beacon changes.
            if (ScanExecutor.mInstance.resetStrongestBeaconIfRequired(strongest_in_cycle)) {
                Intent intent = new Intent(ACTION_STRONG_BEACON);
                intent.putExtra("extra-beacon1", strongest_in_cycle.deliverable());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

            // The outer gate uses the smaller of minIn and minSwitchTime, so range switches can be
            // reported before the entry time has passed.
            if (strongest_in_cycle.canReportEntry(Math.min(settings.minIn, settings.minSwitchTime))) {
                boolean must_report = false;
                boolean report_entry_again = false;
                boolean report_come_back = false;
                boolean report_range_switch = false;

                // First priority: a beacon never reported as entered that has been seen for at
                // least minIn.
                if (!strongest_in_cycle.isReportedEntry() &&
                        strongest_in_cycle.canReportEntry(settings.minIn)) {
                    must_report = true;
                }

                if (!must_report) {
                    // Second priority: an already reported beacon whose entry can be reported
                    // again after minFound.
                    report_entry_again = strongest_in_cycle.canReportEntryAgain
                            (current_rssi_found_current_time, settings.minFound);
                    if (report_entry_again) {
                        must_report = true;
                    }
                }

                if (!must_report) {
                    // Third priority: a beacon returning relative to the current spot after
                    // minFound, or else a range change of the current spot after minSwitchTime.
                    report_come_back = strongest_in_cycle.canReportComeBack(
                            ScanExecutor.mInstance.mCurrentSpot,
                            current_rssi_found_current_time,
                            settings.minFound);
                    if (report_come_back) {
                        must_report = true;
                    } else if (strongest_in_cycle.equals(ScanExecutor.mInstance.mCurrentSpot) &&
                            strongest_in_cycle.canReportRangeSwitch(
                                    ScanExecutor.mInstance.mCurrentSpot.getRange(),
                                    settings.minSwitchTime)) {
                        report_range_switch = true;
                        must_report = true;
                    } else {
                        // Nothing new to report for the current spot: it is amplified and the pass
                        // ends here, skipping the final log line.
                        if (strongest_in_cycle.equals(ScanExecutor.mInstance.mCurrentSpot)) {
                            ScanExecutor.mInstance.mCurrentSpot.amplify();
                            return;
                        }
                    }
                }

                if (must_report) {
                    // The in-duration restarts for every reported event, so the next report needs
                    // a fresh qualifying period.
                    strongest_in_cycle.resetInDuration();

                    boolean multipleSpotSwitch = false;
                    // A switch means a current spot exists, indicated by a non-zero last found
                    // time, and differs from the strongest beacon.
                    if (ScanExecutor.mInstance.mCurrentSpot.getLastFoundTime() == 0 ||
                            strongest_in_cycle.equals(ScanExecutor.mInstance.mCurrentSpot)) {
                        multipleSpotSwitch = false;
                    }
                    else {
                        multipleSpotSwitch = true;
                    }
                    // Single-spot switching applies only when multiple-spot tracking is off; with
                    // tracking on every switch is reported as a plain entry.
                    boolean singleSpotSwitch = !mIsMultipleSpotTrackEnabled & multipleSpotSwitch;


                    // In single-spot mode a switch becomes an exit-entry when the previous spot
                    // weakens or the new beacon is a come-back; weaken runs only when the first
                    // two terms are true. A switch meeting neither condition sends nothing in this
                    // pass.
                    if ((!report_range_switch && singleSpotSwitch && ScanExecutor.mInstance.mCurrentSpot.weaken()) ||
                            (!report_range_switch && singleSpotSwitch && report_come_back)) {

                        // Fire ACTION_SPOT_EXIT_ENTRY
                        Intent intent = new Intent(ACTION_SPOT_EXIT_ENTRY);
                        // extra-beacon1 is the new spot and extra-beacon2 the spot being left.
                        intent.putExtra("extra-beacon1", strongest_in_cycle.deliverable());
                        intent.putExtra("extra-beacon2", ScanExecutor.mInstance.mCurrentSpot.deliverable());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        // Update reportEntries list
                        strongest_in_cycle.reportedEntry(current_rssi_found_current_time);

                        // RESET OTHER LIST AFTER REPORTING
                        ScanExecutor.mInstance.resetOtherBeacons(strongest_in_cycle);
                    }
                    else if (!report_range_switch && !singleSpotSwitch) {
                        // Fire ACTION_SPOT_ENTRY
                        Intent intent = new Intent(ACTION_SPOT_ENTRY);
                        // Plain entry: multiple-spot tracking is on, or the strongest beacon is
                        // already the current spot or there was none.
                        intent.putExtra("extra-beacon1", strongest_in_cycle.deliverable());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        // Update reportEntries list
                        strongest_in_cycle.reportedEntry(current_rssi_found_current_time);

                        // RESET OTHER LIST AFTER REPORTING
                        ScanExecutor.mInstance.resetOtherBeacons(strongest_in_cycle);

                    }
                    else if (report_range_switch && strongest_in_cycle.isReportedEntry()) {
                        // A zone change is announced only for a beacon whose entry has already
                        // been reported, and records the new range on it.
                        Intent intent = new Intent(ACTION_SPOT_ZONE_CHANGE);
                        intent.putExtra("extra-beacon1", strongest_in_cycle.deliverable());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        // Update range list
                        strongest_in_cycle.reportedRangeSwitch();
                    }
                }
            }
        }

        // Reached only when the pass does not return early after amplifying the current spot.
        Logger.e("processScanResults", "Completed");
    }

    /**
     * Broadcasts ACTION_SPOT_EXIT only when markExit returns true for the spot.
     */
    private void markSpotExitWithBroadcast(Spot.Beacon.Detected exitSpot) {
        if (exitSpot.markExit()) {
            Intent intent = new Intent(ACTION_SPOT_EXIT);
            intent.putExtra("extra-beacon1", exitSpot.deliverable());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Sent for a new scan as well as for a start merged into a running scan.
     */
    private void sendScanStartedBroadcast(long deploymentId) {
        Intent intent = new Intent(ACTION_STARTED);
        intent.putExtra(EXTRA_DEPLOYMENT_ID, deploymentId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendScanStoppedBroadcast(long deploymentId) {
        Intent intent = new Intent(ACTION_STOPPED);
        intent.putExtra(EXTRA_DEPLOYMENT_ID, deploymentId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Installs the configuration for one deployment. For a deployment already present, detected
     * beacons missing from the new list get an exit and are dropped, the ones still listed take
     * the new spot info, and its monitored beacons are replaced by the new list.
     */
    private void addScanExecutorConfiguration(long deploymentId, ScanSettings settings,
                                              ArrayList<Spot.Beacon.Detected> beacons) {
        // Pool threads read and add to these lists in pushDetectedBeacon under the same lock.
        synchronized (LOCK_DETECTED_SPOTS) {
            // For a deployment not seen before, nothing is removed and the new beacons are only
            // appended.
            if (ScanExecutor.mInstance.mScanSettings.containsKey(deploymentId)) {
                // Each detected beacon of this deployment is checked against the new list. A beacon
                // missing from the list gets an exit event and is removed from mDetectedSpots.
                Iterator<Spot.Beacon.Detected> deployed_beacons = ScanExecutor.mInstance.mDetectedSpots.iterator();
                while (deployed_beacons.hasNext()) {
                    final Spot.Beacon.Detected _detected = deployed_beacons.next();
                    if (deploymentId != _detected.getDeploymentId()) {
                        continue;
                    }

                    boolean foundInNewList = false;
                    // The whole new list is scanned for each detected beacon, so the cost is the
                    // product of the two list sizes.
                    for (Spot.Beacon.Detected _new : beacons) {
                        if (_detected.equalsBeacon(_new)) {
                            // update new settings of the beacon in running scan session
                            _detected.updateSpotInfo(_new);
                            foundInNewList = true;
                        }
                    }

                    if (!foundInNewList) {
                        markSpotExitWithBroadcast(_detected);
                        deployed_beacons.remove();
                        Logger.i("addScanExecutorConfiguration()",
                                "[" + deploymentId + "] Removed 1 beacon from detected list. "
                                        + _detected.getIdString());
                    }
                }


                // Monitored beacons of this deployment are removed here and added back from the
                // new list right below.
                Logger.i("addScanExecutorConfiguration()", "[" + deploymentId + "] Clearing all beacons.");
                for (Iterator<Spot.Beacon.Detected> iterator = ScanExecutor.mInstance.mBeaconsToMonitor.iterator(); iterator.hasNext(); ) {
                    final Spot.Beacon.Detected _detected = iterator.next();
                    if (deploymentId == _detected.getDeploymentId()) {
                        iterator.remove();
                    }
                }

            }
            // put replaces any earlier settings for the deployment; the beacons are appended to
            // the list shared by all deployments.
            ScanExecutor.mInstance.mScanSettings.put(deploymentId, settings);
            ScanExecutor.mInstance.mBeaconsToMonitor.addAll(beacons);
            Logger.i("addScanExecutorConfiguration()", "[" + deploymentId + "] Adding " + beacons.size() +
                    " beacons from monitoring. Monitoring #" + ScanExecutor.mInstance.mBeaconsToMonitor.size() + " beacons.");
        }
    }

    /**
     * Singleton holding all scan state shared by the service's runnables and the pool threads. It
     * is static, so the state outlives a stopSelf within the same process until resetScanExecutor
     * clears it.
     */
    private static class ScanExecutor {
        private static ScanExecutor mInstance = new ScanExecutor();
        /**
         * Spots whose entry has been reported; scanStopped and a deployment stop send exits for
         * them.
         */
        private Set<Spot.Beacon.Detected> mCurrentSpots = new HashSet<>();
        /**
         * The spot last reported as entered; starts as an empty placeholder, which
         * processScanResults recognises by its last found time.
         */
        private Spot.Beacon.Detected mCurrentSpot = new Spot.Beacon.Detected();

        /**
         * The beacon last announced with ACTION_STRONG_BEACON.
         */
        private Spot.Beacon.Detected mCurrentStrongBeacon = new Spot.Beacon.Detected();
        /**
         * Scan mode providing the on, off and downgrade durations; it starts AGGRESSIVE and is
         * reset to it on each executor reset.
         */
        private ScanMode mScanMode = ScanMode.AGGRESSIVE;
        /**
         * Time of the last cycle with a recent beacon, or of the last scan start; 0 after a reset,
         * which disables downgrading.
         */
        private long mLastActiveDetectionTime = 0l;
        /**
         * Fixed pool of five threads, created once with the singleton, on which every scan
         * callback parses and merges its results.
         */
        ExecutorService mScanResultProcessorThreadPool = Executors.newFixedThreadPool(5);

        @SuppressLint("UseSparseArrays")
        private final HashMap<Long, ScanSettings> mScanSettings = new HashMap<>();
        /**
         * Beacons seen while monitored, one stored object per beacon, updated in place on later
         * sightings.
         */
        private final SpotList mDetectedSpots = new SpotList();
        /**
         * Beacons of all deployments that should be tracked; sightings of other beacons go only to
         * the unfiltered path.
         */
        private final SpotList mBeaconsToMonitor = new SpotList();
        /**
         * Unmonitored sightings buffered for the next batch when filtering is off and results are
         * batched.
         */
        private final SpotList mUnFilteredDetectedBeacons = new SpotList();
        private ScanExecutor() {
            // Exists only to defeat instantiation.
        }

        /**
         * Returns the executor to its initial state: no deployments, empty lists, a fresh
         * strong-beacon placeholder, AGGRESSIVE mode and no last-active time.
         */
        private void resetScanExecutor() {
            mScanSettings.clear();
            mBeaconsToMonitor.clear();
            synchronized (LOCK_DETECTED_SPOTS) {
                mDetectedSpots.clear();
                mUnFilteredDetectedBeacons.clear();
            }
            synchronized (LOCK_CURRENT_SPOTS) {
                mCurrentSpots.clear();
            }
            mCurrentStrongBeacon = new Spot.Beacon.Detected();
            mScanMode = ScanMode.AGGRESSIVE;
            mLastActiveDetectionTime = 0l;
        }

        private static void removeScanExecutorConfiguration(long deploymentId, ArrayList<Spot.Beacon.Detected>
                beacons) {
            // Removes the deployment's settings and exactly the beacons passed in; the list must
            // not be null, since removeAll and size are called on it.
            mInstance.mScanSettings.remove(deploymentId);
            mInstance.mBeaconsToMonitor.removeAll(beacons);

            Logger.i("removeScanExecutorConfiguration()", "[" + deploymentId + "] Removed #" + beacons.size() +
                    " beacons from monitoring. Monitoring #" + mInstance.mBeaconsToMonitor.size() + " beacons.");
        }

        /**
         * Runs on pool threads for each parsed sighting, entirely under LOCK_DETECTED_SPOTS. A
         * monitored beacon is added on first sight and updated in place afterwards; an unmonitored
         * one is sent or buffered only when filtering is off.
         */
        private void pushDetectedBeacon(Spot.Beacon.Detected detectedBeacon) {
            if (null != detectedBeacon) {

                synchronized (LOCK_DETECTED_SPOTS) {
                    long detectedTime = System.currentTimeMillis();
                    // Membership in the monitored list decides between the tracked path and the
                    // unfiltered path.
                    if (mBeaconsToMonitor.containsBeacon(detectedBeacon)) {
                        final int detectedSpotIndex = mDetectedSpots.indexOf(detectedBeacon);
                        if (-1 != detectedSpotIndex) {
                            // Later sightings update the stored beacon with the deployment's far,
                            // medium and short signal thresholds, so the stored object keeps its
                            // history.
                            final ScanSettings settings = mScanSettings.get(detectedBeacon.getDeploymentId());
                            final Spot.Beacon.Detected detectedSpot = mDetectedSpots.get(detectedSpotIndex);

                            detectedSpot.update(detectedBeacon, settings.signalFar, settings.signalMedium, settings.signalShort);
                        } else {
                            mDetectedSpots.add(detectedBeacon);
                        }

                        // In immediate mode each sighting is sent on its own, in addition to being
                        // tracked.
                        if (0 == mScanResultMode) {
                            ArrayList spots = new ArrayList<>();
                            spots.add(detectedBeacon.deliverable());

                            Intent intent = new Intent(ACTION_SCAN_RESULT);
                            intent.putParcelableArrayListExtra("extra-beacon-list", spots);
                            // The nested static class holds no service reference, so the broadcast
                            // uses the context kept by the manager.
                            LocalBroadcastManager.getInstance(BeaconPlusManager.getInstance(null).mSdkContext).sendBroadcast(intent);
                            Logger.i("singleResult", "Dispatching 1 beacon");

                        }
                    } else if (!mIsScanResultFilterEnabled) {
                        if (0 == mScanResultMode) {
                            ArrayList spots = new ArrayList<>();
                            spots.add(detectedBeacon.deliverable());

                            Intent intent = new Intent(ACTION_SCAN_RESULT);
                            intent.putParcelableArrayListExtra("extra-beacon-list", spots);
                            LocalBroadcastManager.getInstance(BeaconPlusManager.getInstance(null).mSdkContext).sendBroadcast(intent);
                            Logger.i("singleResult", "Dispatching 1 beacon");
                        } else {
                            // Buffered until the next processing pass copies and clears this list.
                            mUnFilteredDetectedBeacons.add(detectedBeacon);
                        }
                    }
                }
            }
        }

        /**
         * Makes the reported beacon the current spot and, in single-spot mode, marks every other
         * detected beacon as exited without broadcasting an exit.
         */
        private void resetOtherBeacons(Spot.Beacon.Detected strongest_beacon) {
            mCurrentSpot = strongest_beacon;


            // Add new spot entry in current list at same time removing old entry to replace it with new one
            synchronized (LOCK_CURRENT_SPOTS) {
                // HashSet.add keeps an existing equal element, so on a false return the old object
                // is removed and the new one added, making the set hold the most recent beacon
                // object.
                if (!mCurrentSpots.add(strongest_beacon)) {
                    mCurrentSpots.remove(strongest_beacon);
                    mCurrentSpots.add(strongest_beacon);
                }
            }

            if (!mIsMultipleSpotTrackEnabled) {
                synchronized (LOCK_DETECTED_SPOTS) {
                    // Runs under LOCK_DETECTED_SPOTS because pool threads may be adding to this
                    // list at the same time.
                    for (Spot.Beacon.Detected _beacon: mDetectedSpots) {
                        if (!_beacon.equals(strongest_beacon)) {
                            _beacon.markExit();
                        }
                    }
                }
            }
        }

        /**
         * Returns true, and makes the given beacon the strong one, only when it can be reported as
         * strong and differs from the current strong beacon; the previous one is marked weak
         * first.
         */
        private boolean resetStrongestBeaconIfRequired(Spot.Beacon.Detected strongest_in_cycle) {
            if (strongest_in_cycle.canReportStrong() &&
                    !ScanExecutor.mInstance.mCurrentStrongBeacon.equalsBeacon(strongest_in_cycle)) {

                ScanExecutor.mInstance.mCurrentStrongBeacon.markAsWeakBeacon();
                ScanExecutor.mInstance.mCurrentStrongBeacon = strongest_in_cycle;
                return true;
            }
            return false;
        }
    }
}
