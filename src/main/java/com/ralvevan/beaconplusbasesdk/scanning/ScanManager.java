/*
 * Keeps one manager that registers a single local broadcast receiver for every ScanService action.
 * The receiver passes each event to all registered ScanNotifiers. Scan commands look up the
 * deployment's configuration in ConfigurationManager and record deployment ids as strings in the
 * active-scans preference. They then hand the work to ScanService by intent, and the service's
 * answers come back as broadcasts through the receiver. Failures raised here take the same route
 * through broadcastError. stopActiveScans and resumeActiveScans park the active set in a second
 * preference so those scans can be restarted later.
 */
package com.ralvevan.beaconplusbasesdk.scanning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevan.beaconplusbasesdk.BPDevice;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.configuration.BPConfiguration;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationManager;
import com.ralvevan.beaconplusbasesdk.configuration.Spot;
import com.ralvevan.beaconplusbasesdk.configuration.SpotList;
import com.ralvevan.beaconplusbasesdk.logging.LogManager;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <p>Starts and stops {@link ScanService} for each deployment, keeps the list of active scans, and
 * turns the service's local broadcasts into {@link ScanNotifier} calls.</p>
 */
public class ScanManager {

    private static volatile ScanManager mInstance;

    /**
     * This is the SDK context from BeaconPlusManager, used both for local broadcasts and for
     * starting ScanService.
     */
    private final Context mContext;

    /**
     * Every registered notifier hears every scan. LogManager is one of them, so the events are
     * logged.
     */
    private final Set<ScanNotifier> mScanNotifiers = new CopyOnWriteArraySet<>();

    /**
     * Runs on the main thread for each matched local broadcast. The action is compared inside the
     * loop, so an action that matches no branch reaches no notifier.
     */
    private final BroadcastReceiver mScanEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing deployment id reads as 0 and a missing beacon as null. The spot and
            // strong-beacon branches pass that null straight to the notifiers.
            long deploymentId = intent.getLongExtra(ScanService.EXTRA_DEPLOYMENT_ID, 0L);
            BPDevice beacon = intent.getParcelableExtra(Spot.Beacon.EXTRA1);

            for (ScanNotifier notifier : mScanNotifiers) {
                if (ScanService.ACTION_STARTED.equals(action)) {
                    notifier.onStartScanning(deploymentId);
                } else if (ScanService.ACTION_STOPPED.equals(action)) {
                    notifier.onStopScanning(deploymentId);
                } else if (ScanService.ACTION_FAILED.equals(action)) {
                    // A failure broadcast that carries no code is reported as SDK_INTERNAL_ERROR.
                    int errorCode = intent.getIntExtra(BeaconPlusError.Codes.EXTRA, BeaconPlusError.Codes.SDK_INTERNAL_ERROR);
                    notifier.onScanFailure(new ScanError(errorCode), deploymentId);
                } else if (ScanService.ACTION_SCAN_RESULT.equals(action)) {
                    // The list is read again for each notifier, and a broadcast without the list
                    // passes null.
                    ArrayList<BPDevice> devices = intent.getParcelableArrayListExtra(Spot.Beacon.EXTRA_LIST);
                    notifier.onScanResult(devices);
                } else if (ScanService.ACTION_SPOT_ENTRY.equals(action)) {
                    notifier.onSpotEntry(beacon);
                } else if (ScanService.ACTION_SPOT_EXIT.equals(action)) {
                    notifier.onSpotExit(beacon);
                } else if (ScanService.ACTION_SPOT_ZONE_CHANGE.equals(action)) {
                    notifier.onZoneChanged(beacon);
                } else if (ScanService.ACTION_SPOT_EXIT_ENTRY.equals(action)) {
                    // The spot left is extra-beacon2, the spot entered extra-beacon1.
                    notifier.onSpotExit((BPDevice) intent.getParcelableExtra(Spot.Beacon.EXTRA2));
                    notifier.onSpotEntry(beacon);
                } else if (ScanService.ACTION_STRONG_BEACON.equals(action)) {
                    notifier.onFoundBeacon(beacon);
                }
            }
        }
    };

    private ScanManager(Context context) {
        mContext = context;

        // One filter covers all nine actions, and the receiver is registered once, in the
        // constructor of this singleton.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ScanService.ACTION_STARTED);
        filter.addAction(ScanService.ACTION_STOPPED);
        filter.addAction(ScanService.ACTION_FAILED);
        filter.addAction(ScanService.ACTION_SCAN_RESULT);
        filter.addAction(ScanService.ACTION_SPOT_ENTRY);
        filter.addAction(ScanService.ACTION_SPOT_EXIT);
        filter.addAction(ScanService.ACTION_SPOT_ZONE_CHANGE);
        filter.addAction(ScanService.ACTION_SPOT_EXIT_ENTRY);
        filter.addAction(ScanService.ACTION_STRONG_BEACON);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mScanEventReceiver, filter);

        // LogManager is added before any caller can register, so scan events are logged even when
        // the app registers no notifier.
        mScanNotifiers.add(LogManager.getInstance());
    }

    public static ScanManager getInstance() {
        if (null == mInstance) {
            synchronized (ScanManager.class) {
                if (null == mInstance) {
                    // Double-checked creation. BeaconPlusManager must already hold its SDK
                    // context.
                    mInstance = new ScanManager(BeaconPlusManager.getInstance(null).mSdkContext);
                }
            }
        }
        return mInstance;
    }

    public void registerCallback(ScanNotifier notifier) {
        // A null notifier is ignored, and one already present is not added twice, because the set
        // compares with equals.
        if (null != notifier) {
            mScanNotifiers.add(notifier);
        }
    }

    public void unregisterCallback(ScanNotifier notifier) {
        mScanNotifiers.remove(notifier);
    }

    /**
     * Hands the deployment's configuration and spots to ScanService. Bluetooth and location are
     * checked by the service, which reports a failure through onScanFailure.
     */
    public void startScanning(long deploymentId) throws BeaconPlusError {
        // The configuration is looked up first, so a deployment without one throws
        // CONFIGURATION_NOT_RECEIVED before the active set changes.
        BPConfiguration configuration = getConfiguration(deploymentId);

        // The stored set is copied, edited and written back whole. Adding an id that is already
        // active leaves the set as it was.
        Set<String> activeScans = new HashSet<>(Preferences.getPreference(Preferences.KEY_ACTIVE_SCANS));
        activeScans.add(String.valueOf(deploymentId));
        Preferences.setPreference(Preferences.KEY_ACTIVE_SCANS, activeScans);

        // The service gets the configuration and its internal spot list together. A repeated start
        // for one deployment sends the intent again.
        ScanService.startActionStart(mContext, deploymentId, configuration, configuration.getSpotListInternal());
    }

    /**
     * A deployment removed while it is scanning has no configuration any more; its scan still
     * stops. Any other deployment without a configuration gives CONFIGURATION_NOT_RECEIVED.
     */
    public void stopScanning(long deploymentId) throws BeaconPlusError {
        BPConfiguration configuration = ConfigurationManager.getInstance().getConfiguration(deploymentId);

        Set<String> activeScans = new HashSet<>(Preferences.getPreference(Preferences.KEY_ACTIVE_SCANS));
        // Throws only when the id was not active and no configuration exists. For example,
        // deployment 7 removed while scanning still has its id removed, and a stop is sent with an
        // empty SpotList.
        if (!activeScans.remove(String.valueOf(deploymentId)) && null == configuration) {
            throw new ScanError(BeaconPlusError.Codes.CONFIGURATION_NOT_RECEIVED);
        }
        Preferences.setPreference(Preferences.KEY_ACTIVE_SCANS, activeScans);

        ScanService.startActionStop(mContext, deploymentId,
                null == configuration ? new SpotList() : configuration.getSpotListInternal());
    }

    /**
     * Stops every scan and forgets them; nothing is sent when no scan is active.
     */
    public void stopScanning() {
        if (!getActiveScans().isEmpty()) {
            Preferences.setPreference(Preferences.KEY_ACTIVE_SCANS, new HashSet<String>());
            // Uses the overload of startActionStop that takes no deployment, unlike
            // stopScanning(long), which names one deployment and its spots.
            ScanService.startActionStop(mContext);
        }
    }

    public List<Long> getActiveScans() {
        List<Long> activeScans = new ArrayList<>();
        for (String deploymentId : Preferences.getPreference(Preferences.KEY_ACTIVE_SCANS)) {
            // Ids are stored as strings, so a stored value that is not a number throws
            // NumberFormatException here.
            activeScans.add(Long.parseLong(deploymentId));
        }
        return activeScans;
    }

    /**
     * Passes a changed configuration to the running scan of the deployment.
     */
    public void updateScanConfiguration(long deploymentId) throws BeaconPlusError {
        // Throws CONFIGURATION_NOT_RECEIVED when the deployment has no configuration. Unlike
        // startScanning, this leaves the active-scans set unchanged.
        BPConfiguration configuration = getConfiguration(deploymentId);
        ScanService.startActionUpdate(mContext, deploymentId, configuration, configuration.getSpotListInternal());
    }

    public void broadcastError(long deploymentId, int errorCode) {
        // Sent as a local ACTION_FAILED broadcast, so the receiver above turns it into
        // onScanFailure(new ScanError(errorCode), deploymentId) for every notifier.
        Intent intent = new Intent(ScanService.ACTION_FAILED);
        intent.putExtra(ScanService.EXTRA_DEPLOYMENT_ID, deploymentId);
        intent.putExtra(BeaconPlusError.Codes.EXTRA, errorCode);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Stops the service and keeps the active scans, both as active (for RESUME_SCAN and boot) and
     * as scans to resume (for Bluetooth or location coming back). A non-zero code is reported to
     * each scan.
     */
    public void stopActiveScans(int errorCode) {
        Set<String> activeScans = Preferences.getPreference(Preferences.KEY_ACTIVE_SCANS);
        if (activeScans.isEmpty()) {
            return;
        }

        // A copy is stored, so a later change to the active set does not alter the scans to
        // resume.
        Preferences.setPreference(Preferences.KEY_SCANS_TO_RESUME, new HashSet<>(activeScans));
        ScanService.startActionStop(mContext);

        // A code of zero skips the failure broadcasts. With code 5 and two active scans, each scan
        // gets one ACTION_FAILED broadcast carrying 5.
        if (0 != errorCode) {
            for (String deploymentId : activeScans) {
                broadcastError(Long.parseLong(deploymentId), errorCode);
            }
        }
    }

    public void resumeActiveScans() {
        // The pending set is cleared before restarting, so a failure during the loop does not
        // leave these scans to be retried by a later call.
        Set<String> scansToResume = new HashSet<>(Preferences.getPreference(Preferences.KEY_SCANS_TO_RESUME));
        Preferences.setPreference(Preferences.KEY_SCANS_TO_RESUME, new HashSet<String>());

        for (String deploymentId : scansToResume) {
            try {
                // startScanning adds each id back to the active set. An id that fails, for example
                // one whose configuration is gone, is reported through broadcastError, and the
                // loop goes on.
                startScanning(Long.parseLong(deploymentId));
            } catch (BeaconPlusError e) {
                broadcastError(Long.parseLong(deploymentId), e.getErrorCode());
            }
        }
    }

    /**
     * Shared by startScanning and updateScanConfiguration. stopScanning does its own lookup,
     * because a missing configuration is allowed there.
     */
    private BPConfiguration getConfiguration(long deploymentId) throws ScanError {
        BPConfiguration configuration = ConfigurationManager.getInstance().getConfiguration(deploymentId);
        if (null == configuration) {
            throw new ScanError(BeaconPlusError.Codes.CONFIGURATION_NOT_RECEIVED);
        }
        return configuration;
    }
}
