/*
 * Helpers that read the host activity's theme, check network connectivity and produce a
 * per-install id. getUniqueInstallerId stores its id through AssistPlusPreference, so later calls
 * return the same value until the preferences are cleared.
 */
package com.ralvevan.assistplussdk.utility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import com.ralvevan.beaconplusbasesdk.utils.Logger;

import java.lang.reflect.Method;

public class Utilities {

    public static int getCurrentActivityTheme(Activity activity) {
        try {
            // Calls ContextThemeWrapper's getThemeResId on the activity by reflection. Any
            // exception, such as a missing method or a null activity, yields the Holo light
            // fullscreen theme instead.
            Method getThemeResId = ContextThemeWrapper.class.getMethod("getThemeResId");
            getThemeResId.setAccessible(true);
            return (int) getThemeResId.invoke(activity);
        } catch (Exception e) {
            e.printStackTrace();
            return android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen;
        }
    }

    public static boolean isOnline(Context context) {
        try {
            // Reports online only when an active network exists and is connected; a null context
            // or any exception reports offline.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getUniqueInstallerId(Context context) {
        try {
            // If the id was generated once, return the same unique id
            String unique_id = AssistPlusPreference.getPreference(AssistPlusPreference.PREF_KEY_UNIQUE_INSTALL_ID, "");
            // An empty stored value counts as absent, so a new id is generated.
            if (unique_id != null && unique_id.length() > 0) {
                return unique_id;
            }

            // Create a unique installer id with the specific data
            unique_id = createInstallerId(context);
            // An empty result is not saved, so the next call tries again, although the empty
            // string is still returned this time.
            if (unique_id != null && unique_id.length() > 0) {
                AssistPlusPreference.setPreference(AssistPlusPreference.PREF_KEY_UNIQUE_INSTALL_ID, unique_id);
            }

            return unique_id;
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return "";
    }

    private static String createInstallerId(Context context) {
        try {
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            StringBuilder builder = new StringBuilder();
            // Joins the millisecond time with ANDROID_ID before hashing, so each generation
            // differs; only the stored copy keeps the id stable between calls.
            builder.append(System.currentTimeMillis()).append(android_id);
            return com.ralvevan.beaconplusbasesdk.utils.Utilities.MD5(builder.toString());
        } catch (Exception e) {
        }
        // Any failure while building the id, including one swallowed by the empty catch, ends up
        // here and returns an empty string.
        return "";
    }
}
