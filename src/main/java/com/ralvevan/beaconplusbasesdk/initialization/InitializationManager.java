package com.ralvevan.beaconplusbasesdk.initialization;

import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationCallback;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationManager;
import com.ralvevan.beaconplusbasesdk.http.HttpManager;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

/**
 * Drives initialization in two steps: first the core API base, then the configuration. It acts as
 * the callback for both steps.
 */
public class InitializationManager implements InternalInitializationCallback, ConfigurationCallback {

    /**
     * Stores the instance of this class.
     */
    private static volatile InitializationManager mInstance;

    /**
     * Callback to receive the result of the operation.
     */
    private InitializationCallback initializationCallback;

    /**
     * Initializes the instance of this class.
     */
    private InitializationManager() {
        /*
        Unused constructor.
         */
    }

    /**
     * @return the instance of this class.
     */
    public static InitializationManager getInstance(final InitializationCallback callback) {
        // The instance is shared, so each call replaces the previously registered callback. Only
        // the most recent caller is notified.
        buildSingletonManagerInstance();
        mInstance.registerCallback(callback);
        return mInstance;
    }

    /**
     * <p>Starts the initialization by requesting the core API base.</p>
     */
    public void init() {
        // The result arrives asynchronously through onCoreApiBaseReceived or
        // onInitializationError.
        InitializationApiManager.getInstance().getCoreApiBase(this);
    }

    /**
     * <p>Receives callback indicating that the core API base has been received. SDK will now make the configuration API call
     * to receive the updated values for the deployments.</p>
     *
     * @see InternalInitializationCallback#onCoreApiBaseReceived(String)
     */
    @Override
    public void onCoreApiBaseReceived(String baseAPI) {
        String deployments = "";
        // If reading the deployment ids throws InitializationError, the error is only logged. The
        // configuration is then fetched with an empty string.
        try {
            deployments = HttpManager.getInstance().mDeploymentIds;
        } catch (InitializationError error) {
            Logger.printStackTrace(error);
        }
        // Fire configuration manager to get configuration
        ConfigurationManager.getInstance(this).fetchConfiguration(deployments);
    }

    @Override
    public void onConfigurationReceived() {
        // With no registered callback, the result is dropped silently.
        if (initializationCallback != null) {
            initializationCallback.onInitializationSuccess();
        }
    }

    @Override
    public void onInitializationError(BeaconPlusError error) {
        if (initializationCallback != null) {
            initializationCallback.onInitializationFailure(error);
        }
    }

    /**
     * <p>Triggered when the configuration has been fetched successfully.</p>
     *
     * @see ConfigurationCallback#onConfigurationSuccess()
     */
    @Override
    public void onConfigurationSuccess() {
        // Mark the SDK as initialized.
        Preferences.setPreference("bcnsdk-flag-initialized", true);
        // The initialized flag is stored before the client is notified, so the client already sees
        // it set when notified.
        onConfigurationReceived();
    }

    /**
     * <p>Triggered if SDK could not fetch the updated values for configuration API endpoint.</p>
     *
     * @param error error object that will explain the reason of the error.
     */
    @Override
    public void onConfigurationFailure(BeaconPlusError error) {
        if (initializationCallback != null) {
            initializationCallback.onInitializationFailure(error);
        }
    }

    /**
     * <p>Initializes a new singleton instance of this class {@link InitializationManager} if no previous instance found.</p>
     */
    private static void buildSingletonManagerInstance() {
        if (mInstance == null) {
            synchronized (InitializationManager.class) {
                if (mInstance == null)
                    mInstance = new InitializationManager();
            }
        }
    }

    /**
     * <p>Registers a callback sent by client to receive the result of the initialization process.</p>
     *
     * @param initializationCallback callback sent by client to receive the result of the initialization process.
     */
    private void registerCallback(final InitializationCallback initializationCallback) {
        // Null is accepted; every notifying method checks for it.
        this.initializationCallback = initializationCallback;
    }
}
