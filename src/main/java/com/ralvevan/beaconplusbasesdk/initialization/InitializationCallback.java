/*
 * There are two outcomes of initialization: success with no data, or failure carrying a
 * BeaconPlusError.
 */
package com.ralvevan.beaconplusbasesdk.initialization;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;

/**
 * <p>Receives the result of BeaconPlusManager.init.</p>
 */
public interface InitializationCallback {

    void onInitializationSuccess();

    void onInitializationFailure(BeaconPlusError error);
}
