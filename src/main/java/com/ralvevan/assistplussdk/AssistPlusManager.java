package com.ralvevan.assistplussdk;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ralvevan.assistplussdk.utility.AssistPlusPreference;

/**
 * Start of the AssistPlus SDK: an app calls init with its context before showing any of its
 * screens.
 */
public class AssistPlusManager {

    /**
     * The application context, for the SDK's local broadcasts.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context sdkContext;

    private AssistPlusManager() {}

    public static void init(Context context) {
        sdkContext = context.getApplicationContext();
        AssistPlusPreference.initializePreference(sdkContext);
    }
}
