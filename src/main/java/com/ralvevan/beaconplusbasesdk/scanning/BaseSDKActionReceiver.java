/*
 * Turns system and SDK broadcasts into scan changes. Each broadcast is handled later on the main
 * thread, where the BeaconPlusManager instance is recreated if needed and the action picks the
 * branch. Bluetooth turning on, location being enabled, the resume action or boot completion
 * resume active scans once Bluetooth validation passes. Bluetooth turning off, location being
 * disabled or the pause action stop them and pass the validation code along. Network changes are
 * only logged.
 */
package com.ralvevan.beaconplusbasesdk.scanning;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.initialization.BluetoothAuthenticator;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;
import com.ralvevan.beaconplusbasesdk.utils.Utilities;

import java.util.Set;

/**
 * The receiver is used to regulate scanning behaviours against bluetooth, location, network and boot changes
 */

public class BaseSDKActionReceiver extends BroadcastReceiver {

    /**
     * Custom action that resumes scans the same way as boot completion.
     */
    public static final String ACTION_RESUME_SCAN = "com.ralvevan.beaconplusbasesdk.RESUME_SCAN";
    public static final String ACTION_PAUSE_SCAN = "com.ralvevan.beaconplusbasesdk.PAUSE_SCAN";
    /**
     * Handled the same way as CONNECTIVITY_ACTION.
     */
    public static final String ACTION_NET_AVAILABLE = "com.ralvevan.NET_AVAILABLE";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        //Run the handling on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // onReceive returns as soon as this runnable is posted; the work then runs on the
                // main thread, and any exception, including one from a broadcast with no action,
                // is only printed.
                try {
                    final String action = intent.getAction();
                    Logger.i("ON RECEIVE", "Action : " + action);
                    //attempt to initialize BeaconPlusManager instance if it has been destroyed before any scanning attempt
                    BeaconPlusManager.getInstance(context);


					// Bluetooth state is only acted on from API 18 (JELLY_BEAN_MR2); a missing
					// EXTRA_STATE reads as ERROR and falls to default.
					if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                        final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                        switch (bluetoothState) {
                            // Only STATE_ON and STATE_TURNING_OFF change scanning; STATE_OFF and
                            // STATE_TURNING_ON are ignored.
                            case BluetoothAdapter.STATE_ON:
                                attemptResumeScan(context);
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                attemptStopScan(context);
                                break;
                            default:
                                break;


						}
                    } else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION ) || action.equals(ACTION_NET_AVAILABLE)){
                        // Connectivity changes never change scanning; being online is only logged.
                        if (Utilities.isOnline(context)) {
                            Logger.i(BaseSDKActionReceiver.class.getSimpleName(), "Connected to network. Nothing to do.");
                        }
                    } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                        //attempt stop scan if location service not enabled
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Location changes are ignored below API 23 (M).
                            if (Utilities.isLocationEnabled(context))
                                attemptResumeScan(context);
                            else
                                attemptStopScan(context);
                        }
                    } else if (action.equals(ACTION_RESUME_SCAN) || action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                        // The set stored under "bcnsdk-active-scans" is copied to
                        // "bcnsdk-scans-to-resume" before resuming, and nothing happens when the
                        // set is empty.
                        Set<String> stoppedScans = Preferences.getPreference("bcnsdk-active-scans");

                        if (!stoppedScans.isEmpty()) {
                            Preferences.setPreference("bcnsdk-scans-to-resume", stoppedScans);
                            attemptResumeScan(context);
                        }
                    } else if (action.equals(ACTION_PAUSE_SCAN)) {
                        attemptStopScan(context);
                    }
                } catch (Exception exception) {
                    Logger.printStackTrace(exception);
                }
            }
        });
    }

    private void attemptStopScan(Context context) {
        // Scans are stopped whatever the validation result; the code is passed to stopActiveScans.
        int scanStartFailErrorCode = BluetoothAuthenticator.getInstance().validateBluetooth(context);
        BeaconPlusManager.getInstance(context);
        ScanManager.getInstance().stopActiveScans(scanStartFailErrorCode);
    }

    private void attemptResumeScan(Context context) {
        // Scans resume only when validateBluetooth returns 0; any other code leaves them as they
        // are.
        int scanStartFailErrorCode = BluetoothAuthenticator.getInstance().validateBluetooth(context);
        //validate bluetooth before scan resumes
        if (scanStartFailErrorCode == 0) {
            BeaconPlusManager.getInstance(context);
            ScanManager.getInstance().resumeActiveScans();
        }
    }
}
