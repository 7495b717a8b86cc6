/*
 * Static wrapper over one private SharedPreferences file that holds SDK strings: app credentials,
 * the install id, the auth token and cached API responses. initializePreference must run first.
 * Until then every read returns the given default, and every write, remove or clear is skipped
 * with only a log line. Writes use apply, so they are visible to later reads at once and reach
 * disk in the background.
 */
package com.ralvevan.assistplussdk.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AssistPlusPreference {
    private static final String PREFERENCE_NAME = "apsdk-preferences";

    public static final String PREF_KEY_APP_KEY = "pref-key-app-key";
    public static final String PREF_KEY_APP_SECRET = "pref-key-app-secret";
    public static final String PREF_KEY_UNIQUE_INSTALL_ID = "pref-key-unique-install-id";
    public static final String PREF_KEY_AUTH_TOKEN = "pref-key-session-active";
    public static final String PREF_KEY_INITIALIZE_API_RESPONSE = "pref-key-initialize-api-response";
    public static final String PREF_KEY_LOGIN_RESPONSE = "pref-key-login-response";
    public static final String PREF_KEY_INITIALIZE_TRACKABLE_API_RESPONSE = "pref-key-initialize-trackable-api-response";

    /**
     * Assigned once and never replaced; a later initializePreference call with another context has
     * no effect.
     */
    private static SharedPreferences preference;

    private AssistPlusPreference() {
    }

    /**
     * Synchronized so that two threads calling it first at the same moment cannot both pass the
     * null check.
     */
    public static synchronized void initializePreference(Context context) {
        if (preference == null) {
            preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        }
    }

    public static String getPreference(String key, String defaultValue) {
        if (preference == null) {
            Log.e("getPreference()", "Preference not initialised yet.");
            return defaultValue;
        }

        // Returns the default when the key is absent; a non-string value stored under the key
        // would throw ClassCastException.
        return preference.getString(key, defaultValue);
    }

    public static void setPreference(String key, String value) {
        if (preference == null) {
            Log.e("setPreference()", "Preference not initialised yet.");
            return;
        }

        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        // apply gives no success result; a failed disk write is not reported to the caller.
        editor.apply();
    }

    public static void removePreference(String key) {
        if (preference == null) {
            Log.e("setPreference()", "Preference not initialised yet.");
            return;
        }

        SharedPreferences.Editor editor = preference.edit();
        editor.remove(key);
        editor.apply();
    }

    public static void clearPreference() {
        if (preference == null) {
            Log.e("setPreference()", "Preference not initialised yet.");
            return;
        }

        SharedPreferences.Editor editor = preference.edit();
        // Removes every key in the file, including the install id, so getUniqueInstallerId creates
        // a new id afterwards.
        editor.clear();
        editor.apply();
    }
}
