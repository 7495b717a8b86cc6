/*
 * Keeps SDK settings in one private SharedPreferences file, plus one extra file per deployment
 * holding its configuration JSON. Every static accessor first checks that initializePreferences
 * has run; before that, reads return the caller's default and writes are dropped. String, long and
 * boolean values are kept in in-memory maps that are filled on first read and updated on each
 * write, so later reads skip SharedPreferences. The list of known deployment ids is stored as a
 * JSON array string, and saveConfiguration and removeConfiguration update it alongside the
 * per-deployment files.
 */
package com.ralvevan.beaconplusbasesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {

    /**
     * The shared settings file, set once by initializePreferences; volatile for the double-checked
     * lock there.
     */
    private static volatile SharedPreferences mInstance;
    private static final String TAG = "Preferences";
    private static final String PREFERENCE_NAME = "bcnsdk-preferences.pref";

    /**
     * Per-deployment file name pattern: %s takes the deployment id, so id 42 gives
     * bcnsdk-config-42.pref.
     */
    private static final String PREFERENCE_NAME_CONFIG = "bcnsdk-config-%s.pref";

    /**
     * Caches read values, defaults included: the first read of an absent key stores that call's
     * default, so a later read with another default returns the first one until the key is written
     * or clearPreference runs.
     */
    private static Map<String, String> mSoftStringCache = new HashMap<>();
    private static Map<String, Long> mSoftLongCache = new HashMap<>();
    private static Map<String, Boolean> mSoftBooleanCache = new HashMap<>();

    private Preferences() {

    }

    public static void initializePreferences(Context context) {
        if (mInstance == null) {
            synchronized (SharedPreferences.class) {
                if (mInstance == null) {
                    mInstance = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                }
            }
        }
    }

    public static String getPreference(String key, String defaultValue) {
        if (mInstance == null) {
            Logger.e(TAG, "Preference not initialised yet.");
            return defaultValue;
        }

        if (mSoftStringCache.containsKey(key)) {
            return mSoftStringCache.get(key);
        } else {
            String s = mInstance.getString(key, defaultValue);
            mSoftStringCache.put(key, s);
            return s;
        }
    }

    public static long getPreference(String key, long defaultValue) {
        if (mInstance == null) {
            Logger.e(TAG, "Preference not initialised yet.");
            return defaultValue;
        }

        if (mSoftLongCache.containsKey(key)) {
            return mSoftLongCache.get(key);
        } else {
            Long l = mInstance.getLong(key, defaultValue);
            mSoftLongCache.put(key, l);
            return l;
        }
    }

    public static boolean getPreference(String key, boolean defaultValue) {
        if (mInstance == null) {
            Logger.e(TAG, "Preference not initialised yet.");
            return defaultValue;
        }

        if (mSoftBooleanCache.containsKey(key)) {
            return mSoftBooleanCache.get(key);
        } else {
            boolean b = mInstance.getBoolean(key, defaultValue);
            mSoftBooleanCache.put(key, b);
            return b;
        }
    }

    /**
     * Reads through the string overload with "[]" as default, so a missing key gives an empty
     * array rather than defaultValue; defaultValue comes back only before initialisation or when
     * the stored text is not a JSON array.
     */
    public static JSONArray getPreference(String key, JSONArray defaultValue) {
        if (mInstance == null) {
            Logger.e(TAG, "Preference not initialised yet.");
            return defaultValue;
        }

        try {
            String jsonString = getPreference(key, "[]");
            return new JSONArray(jsonString);
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return defaultValue;
    }

    /**
     * Sets have no cache and are read from SharedPreferences each time; a missing key gives a new
     * empty set.
     */
    public static Set<String> getPreference(String key) {
        if (mInstance == null) {
            Logger.e(TAG, "Preference not initialised yet.");
            return new HashSet<>();
        }

        return mInstance.getStringSet(key, new HashSet<String>());
    }

    public static void setPreference(String key, String value) {
        if (mInstance == null) {
            Logger.e(TAG, "Preference not initialised yet.");
            return;
        }

        SharedPreferences.Editor editor = mInstance.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, and the cache is updated only after
        // it returns.
        editor.commit();

        mSoftStringCache.put(key, value);
    }

    public static void setPreference(String key, long value) {
        if (mInstance == null) {
            Logger.e(TAG, "Preference not initialised yet.");
            return;
        }

        SharedPreferences.Editor editor = mInstance.edit();
        editor.putLong(key, value);
        editor.commit();

        mSoftLongCache.put(key, value);
    }

    public static void setPreference(String key, boolean value) {
        if (mInstance == null) {
            Logger.e(TAG, "Preference not initialised yet.");
            return;
        }

        SharedPreferences.Editor editor = mInstance.edit();
        editor.putBoolean(key, value);
        editor.commit();

        mSoftBooleanCache.put(key, value);
    }

    public static void setPreference(String key, Set<String> value) {
        if (mInstance == null) {
            Logger.e(TAG, "Preference not initialised yet.");
            return;
        }

        SharedPreferences.Editor editor = mInstance.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }

    /**
     * Clears the main file and all three caches together, so no cached value outlives the wiped
     * data; per-deployment config files are left alone.
     */
    public static void clearPreference() {
        if (mInstance == null) {
            Logger.e(TAG, "Preference not initialised yet.");
            return;
        }

        SharedPreferences.Editor editor = mInstance.edit();
        editor.clear();
        editor.commit();

        mSoftStringCache.clear();
        mSoftLongCache.clear();
        mSoftBooleanCache.clear();
    }

    /**
     * Resets a fixed set of keys to starting values: an empty deployment list, expiry -1, no
     * active or resumable scans, BALANCED power mode, result mode 1 and not yet initialised. Each
     * write goes through setPreference, so each is skipped when the file is not initialised.
     */
    public static void clearPreferenceOnInit() {

        setPreference(KEY_DEPLOYMENT_IDS, "[]");
        setPreference(KEY_SDK_EXPIRES, -1L);
        setPreference(KEY_ACTIVE_SCANS, new HashSet<String>());
        setPreference(KEY_SCANS_TO_RESUME, new HashSet<String>());
        setPreference(KEY_SCAN_POWER_MODE, "BALANCED");
        setPreference(KEY_SCAN_RESULT_MODE, 1L);
        setPreference(KEY_SDK_INITIALIZED_ONCE, false);
    }

    /**
     * Appends the id to the stored list only if it is absent, so repeated saves keep one entry,
     * then overwrites the config JSON in that deployment's own file. Any exception is caught and
     * printed only when debugging, and earlier steps stay applied.
     */
    public static void saveConfiguration(long deploymentId, String configJson) {
        try {
            String deploymentsArray = getPreference(Preferences.KEY_DEPLOYMENT_IDS, "[]");
            JSONArray deployments = new JSONArray(deploymentsArray);

            int pos;
            for (pos = 0; pos < deployments.length(); pos++) {
                // optLong yields 0 for a non-numeric entry, so such an entry never matches a
                // non-zero id.
                if (deployments.optLong(pos) == deploymentId) {
                    break;
                }
            }
            if (pos == deployments.length()) {
                deployments.put(deploymentId);
                setPreference(Preferences.KEY_DEPLOYMENT_IDS, deployments.toString());
            }
            SharedPreferences preferences = BeaconPlusManager.getInstance(null).mSdkContext
                    .getSharedPreferences(
                            String.format(Preferences.PREFERENCE_NAME_CONFIG, String.valueOf(deploymentId)), Context.MODE_PRIVATE);
            preferences.edit().putString(Preferences.KEY_CONFIG_JSON_STRING, configJson).commit();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Rebuilds the list without the id and always writes it back, but clears the config file only
     * when the id was present: list [3,7] with id 7 gives [3] and clears bcnsdk-config-7.pref,
     * while id 9 leaves the list's content and every file as they were.
     */
    public static void removeConfiguration(long deploymentId) {
        try {
            String deploymentsArray = getPreference(Preferences.KEY_DEPLOYMENT_IDS, "[]");
            JSONArray deployments = new JSONArray(deploymentsArray);
            JSONArray newDeployments = new JSONArray();

            for (int i = 0; i < deployments.length(); i++) {
                long d = deployments.optLong(i);
                if (d != deploymentId) {
                    newDeployments.put(d);
                }
            }
            setPreference(Preferences.KEY_DEPLOYMENT_IDS, newDeployments.toString());

            if (deployments.length() != newDeployments.length()) {
                SharedPreferences preferences = BeaconPlusManager.getInstance(null).mSdkContext
                        .getSharedPreferences(
                                String.format(Preferences.PREFERENCE_NAME_CONFIG, String.valueOf(deploymentId)), Context.MODE_PRIVATE);
                preferences.edit().clear().commit();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Reads with the caller's context, not the manager's; an absent config gives an empty
     * JSONObject parsed from "{}", and null comes back only if reading or parsing throws.
     */
    public static JSONObject fetchConfiguration(Context context, long deploymentId) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(
                    String.format(Preferences.PREFERENCE_NAME_CONFIG, String.valueOf(deploymentId)), Context.MODE_PRIVATE);
            String s = preferences.getString(Preferences.KEY_CONFIG_JSON_STRING, "{}");
            return new JSONObject(s);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return null;
    }

    public static final String KEY_SCAN_POWER_MODE = "bcnsdk-scan-power-mode";
    public static final String KEY_SCAN_RESULT_MODE = "bcnsdk-scan-result-mode";
    public static final String KEY_SDK_EXPIRES = "bcnsdk-config-sdk-expires";
    public static final String KEY_MULTIPLE_SPOT_TRACK = "bcnsdk-flag-multiple-spot-track";
    public static final String KEY_ACTIVE_SCANS = "bcnsdk-active-scans";
    public static final String KEY_FLAG_RESULT_FILTER = "bcnsdk-flag-result-filtering";
    public static final String KEY_FLAG_CLIENT_INSTALL_LOG = "bcnsdk-flag-client-install-log";
    public static final String KEY_REFERENCE_ID = "bcnsdk-reference-id";
    public static final String KEY_CORE_API_BASE = "bcnsdk-core-api-base";
    public static final String KEY_UNIQUE_INSTALL_ID = "bcnsdk-unique-install-id";
    public static final String KEY_SCANS_TO_RESUME = "bcnsdk-scans-to-resume";
    /**
     * Contains a %s placeholder, so as written it is a format pattern rather than a usable key.
     */
    public static final String KEY_DEPL_LOG_UPLOAD_TIME = "bcnsdk-log-upload-time-%s";
    public static final String KEY_DEPLOYMENT_IDS = "bcnsdk-deployment-ids";
    public static final String KEY_SDK_INITIALIZED_ONCE = "bcnsdk-flag-initialized";
    public static final String KEY_SDK_MODE = "bcnsdk-mode";
    public static final String KEY_CONFIG_JSON_STRING = "bcnsdk-config-json";

    public static final String STATUS_YES = "bcnsdk-value-yes";
    public static final String STATUS_NO = "bcnsdk-value-no";
}
