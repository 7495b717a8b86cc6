package com.ralvevan.beaconplusbasesdk.initialization;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

/**
 * <p>Checks and retrieves the status of BLE on current device.
 */
public class BluetoothAuthenticator {

    /**
     * Stores the instance of this class.
     */
    private static volatile BluetoothAuthenticator mInstance;

    /**
     * Initializes the instance of this class.
     */
    private BluetoothAuthenticator() {
        /*
        Unused constructor.
         */
    }

    /**
     * @return the instance of this class.
     */
    public static BluetoothAuthenticator getInstance() {
        if (mInstance == null) {
            synchronized (BluetoothAuthenticator.class) {
                if (mInstance == null)
                    mInstance = new BluetoothAuthenticator();
            }
        }
        return mInstance;
    }

    /**
     * This validates the app requirement of scanning BLE device for iBeacons around the location provided
     * whether it is running on a supported operating system like- Jelly Bean or above, whether supported Bluetooth
     * is present in the device and is in turned on mode, and whether the location is turned on or not.
     *
     * @param context context required to verify the operating system of the device and get the system service.
     * @return 0 in case all the requirements are satisfied else the appropriate error code.
     */
    public int validateBluetooth(Context context) {
        // A device without BLE fails here, before any system service is looked up. It gets the
        // same 2002 as an old OS or a missing or disabled adapter.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BeaconPlusError.Codes.BT_LE_UNAVAILABLE;
        }
        // BluetoothManager is only available from API 18, so older releases are rejected outright.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // Passes only when an adapter exists and is switched on. A null adapter falls through
            // to the 2002 branch.
            if (!(bluetoothAdapter == null || !bluetoothAdapter.isEnabled())) {
                // From API 23, scanning also needs the coarse location permission and an enabled
                // location provider. Below 23 these checks are skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //version for Marshmallow and above
                    boolean locationEnabled = false;
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return BeaconPlusError.Codes.LOC_PERMISSION_DENIED;
                    } else {
                        // Checking whether any location provider is enabled
                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        boolean networkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        // Either the GPS or the network provider being enabled is enough.
                        if (gpsStatus || networkStatus) {
                            locationEnabled = true;
                        }
                        if (!locationEnabled) {
                            return BeaconPlusError.Codes.LOC_NOT_TURNED_ON;
                        }
                    }
                }
            } else {
                return BeaconPlusError.Codes.BT_LE_NOT_TURNED_ON;
            }
        } else {
            return BeaconPlusError.Codes.BT_LE_UNAVAILABLE;
        }

        // 0 means every check for this API level passed.
        return 0;
    }
}
