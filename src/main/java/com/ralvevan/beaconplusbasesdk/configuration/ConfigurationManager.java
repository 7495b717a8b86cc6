/*
 * Keeps one parsed configuration per deployment id in memory and connects it to storage, scanning
 * and background sync jobs. A server fetch goes through ConfigurationApiManager with this object
 * as the callback. onConfigurationJsonReceived then parses each deployment under "configs" with
 * addDeploymentConfigurationFromApp, which stores, saves and pushes it to an active scan, and
 * schedules that deployment's log-upload and config-sync jobs. Registered ConfigurationCallbacks
 * are reference-counted: each registration buys one success or failure notification, and each
 * notification uses one up. initConfigValuesIfNeeded rebuilds the map from preferences without
 * writing it back, and the singleton takes its context from BeaconPlusManager when first built.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.ralvevan.beaconplusbasesdk.BeaconPlusError;
import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;
import com.ralvevan.beaconplusbasesdk.logging.LogManager;
import com.ralvevan.beaconplusbasesdk.scanning.ScanManager;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Configuration를 관리하기 위한 관리 Class
 * </p>
 */
public class ConfigurationManager implements InternalConfigurationCallback {

    /**
     * volatile so that the double-checked lock in buildSingletonManagerInstance publishes a fully
     * built instance to other threads.
     */
    private static volatile ConfigurationManager mInstance = null;

    /**
     * Callbacks waiting for the outcome of a fetch; the list's own monitor guards both this list
     * and the counter map.
     */
    private final ArrayList<ConfigurationCallback> configurationCallbacks = new ArrayList<>();
    /**
     * Maps callback hashCode to the number of outcome notifications that callback still expects,
     * one per registration.
     */
    private final Map<Integer, Integer> configurationCallbacksCounter = new HashMap<>();

    /**
     * Assigned once when the singleton is built; the job methods return early while it is null.
     */
    private FirebaseJobDispatcher firebaseJobDispatcher;

    /**
     * Keyed by deployment id; an entry is replaced whenever the same deployment is parsed again.
     */
    protected final HashMap<Long, BPConfiguration> /*deplyment id, configuration object*/ mConfiguration = new HashMap<>();

    private ConfigurationManager() {
    }

    /**
     * <p>ConfigurationManager의 Instance와 Callback 간의 Register를 위해 사용</p>
     *
     * @param callback custom configuration event receiver
     * @return means only registered {@link ConfigurationManager}
     */
    public static ConfigurationManager getInstance(ConfigurationCallback callback) {
        // getInstance() runs first so mInstance is non-null before registering; a null callback is
        // ignored by registerCallback.
        getInstance();
        mInstance.registerCallback(callback);
        return mInstance;
    }

    public static ConfigurationManager getInstance() {
        buildSingletonManagerInstance();
        return mInstance;
    }

    /**
     * The instance is created at most once, inside the class lock. The job dispatcher is built at
     * the same time from the context held by BeaconPlusManager, before other threads can see it.
     */
    private static void buildSingletonManagerInstance() {
        if (mInstance == null) {
            synchronized (ConfigurationManager.class) {
                if (mInstance == null) {
                    ConfigurationManager instance = new ConfigurationManager();
                    Context context = BeaconPlusManager.getInstance(null).mSdkContext;
                    instance.firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                    mInstance = instance;
                }
            }
        }
    }

    /**
     * Does nothing unless the map is empty, so calling it after a load or fetch has no effect.
     * Each stored id is loaded from preferences and parsed with loadFromStorage true, so nothing
     * is written back; a deployment that fails to parse is logged and the rest still load.
     */
    public void initConfigValuesIfNeeded(Context context) {
        if (mInstance.mConfiguration.size() == 0) {
            JSONArray deploymentIds = Preferences.getPreference("bcnsdk-deployment-ids", new JSONArray());
            for (int i = 0; i < deploymentIds.length(); i++) {
                long deploymentId = deploymentIds.optLong(i);
                JSONObject configurationJson = Preferences.fetchConfiguration(context, deploymentId);
                try {
                    mInstance.addDeploymentConfigurationFromApp(deploymentId, configurationJson, true);
                } catch (BeaconPlusError e) {
                    Logger.printStackTrace(e);
                }
            }
        }
    }


    /**
     * <p>ConfigurationManager의 Callback 설정</p>
     */
    void registerCallback(@Nullable ConfigurationCallback callback) {
        // Registering a callback twice keeps one list entry with count 2: the first outcome
        // notifies it and drops the count to 1, and the second notifies it again and removes it.
        synchronized (configurationCallbacks) {
            if (callback != null) {
                if (!configurationCallbacks.contains(callback)) {
                    configurationCallbacks.add(callback);
                    configurationCallbacksCounter.put(callback.hashCode(), 1);
                } else {
                    int registerCount = configurationCallbacksCounter.get(callback.hashCode());
                    configurationCallbacksCounter.put(callback.hashCode(), registerCount + 1);
                }
            }
        }
    }

    void unregisterCallback(ConfigurationCallback callback) {
        synchronized (configurationCallbacks) {
            // Only the list entry is removed; a later registration of the same callback puts its
            // count back to 1.
            if (callback != null && configurationCallbacks.contains(callback))
                configurationCallbacks.remove(callback);
        }
    }

    /**
     * <p>배포 ID를 기반으로 서버에서 배포 설정을 가져와 Configuration을 구성</p>
     *
     * @param deploymentId deployment ID
     */
    public void fetchConfiguration(String deploymentId) {
        // The result arrives through the InternalConfigurationCallback methods of this object,
        // because this is passed as the callback.
        ConfigurationApiManager.getInstance().getConfiguration(this, deploymentId);
    }

    @Override
    public void onConfigurationJsonReceived(JSONObject configurationJson) {
        try {
            JSONObject deploymentConfigs = configurationJson.optJSONObject("configs");
            // A missing or non-object "configs" value skips every deployment and reports
            // CONFIG_NOT_AVAILABLE_IN_SERVER to all callbacks.
            if (null == deploymentConfigs) throw new ConfigurationError(BeaconPlusError.Codes.CONFIG_NOT_AVAILABLE_IN_SERVER);
            BPConfiguration configuration;
            LogManager logManager = LogManager.getInstance();
            ConfigurationManager configurationManager = ConfigurationManager.getInstance();
            for (Iterator<String> iterator = deploymentConfigs.keys(); iterator.hasNext(); ) {
                String depKey = iterator.next();
                long deployment = Long.parseLong(depKey);
                configuration = addDeploymentConfigurationFromApp(deployment, deploymentConfigs.optJSONObject(depKey));
                logManager.scheduleLogUploadJob(deployment, (int) (configuration.getLogSyncInterval() / 1000));
                configurationManager.scheduleConfigSyncJob(deployment, (int) (configuration.getSyncInterval() / 1000));
            }
            // Success is announced only after every deployment has parsed.
            onDeviceListSaved();
        } catch (BeaconPlusError e) {
            onConfigurationError(e);
        }
    }


    @Override
    public void onDeviceListSaved() {
        // Null entries are purged first. Each callback gets onConfigurationSuccess once and loses
        // one count, and at zero it is dropped through the iterator so the list can change during
        // the loop. The callbacks run while the list lock is held.
        synchronized (configurationCallbacks) {
            configurationCallbacks.removeAll(Collections.singleton(null));
            for (Iterator<ConfigurationCallback> iterator = configurationCallbacks.iterator(); iterator.hasNext(); ) {
                ConfigurationCallback callback = iterator.next();
                callback.onConfigurationSuccess();
                int registerCount = configurationCallbacksCounter.get(callback.hashCode()) - 1;
                if (registerCount == 0) {
                    configurationCallbacksCounter.remove(callback.hashCode());
                    iterator.remove();
                } else {
                    configurationCallbacksCounter.put(callback.hashCode(), registerCount);
                }
            }
        }
    }

    @Override
    public void onConfigurationError(BeaconPlusError e) {
        // Works like onDeviceListSaved but calls onConfigurationFailure, so a failure also uses up
        // one registration.
        synchronized (configurationCallbacks) {
            configurationCallbacks.removeAll(Collections.singleton(null));
            for (Iterator<ConfigurationCallback> iterator = configurationCallbacks.iterator(); iterator.hasNext(); ) {
                ConfigurationCallback callback = iterator.next();
                callback.onConfigurationFailure(e);
                int registerCount = configurationCallbacksCounter.get(callback.hashCode()) - 1;
                if (registerCount == 0) {
                    configurationCallbacksCounter.remove(callback.hashCode());
                    iterator.remove();
                } else {
                    configurationCallbacksCounter.put(callback.hashCode(), registerCount);
                }
            }
        }
    }
    /**
     * Server path: loadFromStorage is false, so the parsed configuration is also saved.
     */
    public BPConfiguration addDeploymentConfigurationFromApp(long deploymentId, JSONObject entireConfig) throws BeaconPlusError {
        return addDeploymentConfigurationFromApp(deploymentId, entireConfig, false);
    }
    /**
     * <p>배포 설정을 가져온다</p>
     */
    public BPConfiguration addDeploymentConfigurationFromApp(long deploymentId, JSONObject entireConfig, boolean loadFromStorage) throws BeaconPlusError {
        // A null JSON gives CONFIG_JSON_NULL, and a JSON lacking either "configuration" or
        // "devices" gives INVALID_CONFIG_JSON. Scan mode and scan result mode go to shared
        // preferences rather than per deployment, so the last deployment parsed decides them for
        // all.
        if (entireConfig == null) throw new ConfigurationError(BeaconPlusError.Codes.CONFIG_JSON_NULL);
        if (!(entireConfig.has("configuration") && entireConfig.has("devices")))
            throw new ConfigurationError(BeaconPlusError.Codes.INVALID_CONFIG_JSON);

        BPConfiguration configuration;

        String logServerUrl = entireConfig.optString("logServerURL");
        String uploadToken = entireConfig.optString("uploadToken");
        // The "BALANCED" default applies only when the key is absent; an explicit empty string
        // skips the preference write but is still copied into the configuration.
        String scanMode = entireConfig.optString("scanMode", "BALANCED");

        if (!TextUtils.isEmpty(scanMode)) {
            Preferences.setPreference("bcnsdk-scan-power-mode", scanMode);
        }

        // A missing key gives 1; -1 leaves the stored preference unchanged but is still copied
        // into the configuration.
        int scanResultMode = entireConfig.optInt("scanResultMode", 1);

        if (-1 != scanResultMode) {
            Preferences.setPreference("bcnsdk-scan-result-mode", scanResultMode);
        }

        JSONObject confObj = entireConfig.optJSONObject("configuration");

        /*Building Configuration*/
        configuration = ConfigurationBuilder.build(confObj);
        configuration.logServerURL = logServerUrl;
        configuration.uploadToken = uploadToken;
        configuration.scanMode = scanMode;
        configuration.scanResultMode = scanResultMode;

        JSONArray list = entireConfig.optJSONArray("devices");

        SpotList spotList = ConfigurationBuilder.buildDeviceList(deploymentId, list);

        configuration.bpDeviceList.addAll(spotList);

        // Stored before ScanManager is told to update, so getConfiguration already returns the new
        // object at that point.
        mConfiguration.put(deploymentId, configuration);

        if (!loadFromStorage) {
            ConfigurationBuilder.saveConfiguration(deploymentId, configuration);
        }

        if (ScanManager.getInstance().getActiveScans().contains(deploymentId)) {
            ScanManager.getInstance().updateScanConfiguration(deploymentId);
        }

        return configuration;
    }

    /**
     * The stored copy is removed even when the id is not in memory. Scanning, the sync job and the
     * log job are stopped only for an id that was in the map. The method returns true only in that
     * case, and any exception is logged and yields false.
     */
    public boolean removeDeployment(long deploymentId) {
        try {
            ConfigurationBuilder.removeConfiguration(deploymentId);
            boolean existDeployment = mConfiguration.remove(deploymentId) != null;

            if (existDeployment) {
                if (ScanManager.getInstance().getActiveScans().contains(deploymentId)) {
                    ScanManager.getInstance().stopScanning(deploymentId);
                }

                cancelConfigSyncJob(deploymentId);
                LogManager.getInstance().cancelLogUploadJob(deploymentId);
            }

            return existDeployment;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
    }

    public BPConfiguration getConfiguration(long deploymentId) {
        return mConfiguration.get(deploymentId);
    }

    public Map<Long, BPConfiguration> getConfigurations() {
        // Returns the live map, so changes by a caller change the manager's state.
        return mConfiguration;
    }

    /**
     * Builds a fresh list in HashMap iteration order, which is not the order of insertion.
     */
    public List<BPDeployment> getDeployments() {
        List<BPDeployment> list = new ArrayList<>();
        for (Map.Entry<Long, BPConfiguration> elem : mConfiguration.entrySet()) {
            list.add(new BPDeployment(elem.getKey(), elem.getValue()));
        }
        return list;
    }

    /**
     * syncInterval is in seconds. Any job with the same tag is cancelled first, then a recurring,
     * permanent job is scheduled that needs any network. With 3600, each run falls between 3600
     * and 3610 seconds. mustSchedule throws instead of returning a status if scheduling fails.
     */
    public void scheduleConfigSyncJob(long deploymentId, int syncInterval) {
        if (null == firebaseJobDispatcher) return;
        String jobTag = ConfigSchedulerJobService.getJobTagForDeployment(deploymentId);

        Logger.i("ConfigurationManager", "Cancelling job schedule " + jobTag);
        firebaseJobDispatcher.cancel(jobTag);

        Bundle bundle = new Bundle();
        // The deployment id travels to ConfigSchedulerJobService in the job extras under this key.
        bundle.putLong("extra-bp-deployment-id", deploymentId);

        Job job = firebaseJobDispatcher.newJobBuilder()
                .setService(ConfigSchedulerJobService.class)
                .setTag(jobTag)
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(syncInterval, syncInterval + 10))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setExtras(bundle)
                .build();

        Logger.i("ConfigurationManager", "Scheduling job " + jobTag + " in time window " + syncInterval);
        firebaseJobDispatcher.mustSchedule(job);
    }

    public void cancelConfigSyncJob(long deploymentId) {
        if (null == firebaseJobDispatcher) return;
        String jobTag = ConfigSchedulerJobService.getJobTagForDeployment(deploymentId);

        Logger.i("ConfigurationManager", "Cancelling job schedule " + jobTag);
        firebaseJobDispatcher.cancel(jobTag);
    }

    public void clearConfigurationMap() {
        mConfiguration.clear();
    }

    /**
     * Jobs are cancelled while the map still lists the ids; clearing the map first would leave
     * nothing to iterate and the jobs would stay scheduled. Then all scans stop and preferences
     * are cleared.
     */
    public void clearConfigsAndSchedules() {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();

        for (long deploymentId : configurationManager.getConfigurations().keySet()) {
            configurationManager.cancelConfigSyncJob(deploymentId);
            LogManager.getInstance().cancelLogUploadJob(deploymentId);
        }

        configurationManager.clearConfigurationMap();
        ScanManager.getInstance().stopScanning();
        Preferences.clearPreferenceOnInit();
    }

}
