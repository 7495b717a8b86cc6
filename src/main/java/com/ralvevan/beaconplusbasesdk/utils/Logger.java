/*
 * Wraps android.util.Log so each log level and stack-trace print is gated by one compile-time
 * flag; with the flag false every method does nothing, though callers still build their argument
 * strings.
 */
package com.ralvevan.beaconplusbasesdk.utils;

public class Logger {

    /*Debug/Production flag*/
    private static final boolean isDebuggable = false;

    private Logger() {

    }

    public static void v(String tag, String msg) {
        if (isDebuggable) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebuggable) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebuggable) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebuggable) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebuggable) {
            android.util.Log.e(tag, msg);
        }
    }

    /**
     * Prints to standard error through Throwable.printStackTrace, only when the flag is on.
     */
    public static void printStackTrace(Exception ex) {
        if (isDebuggable) {
            ex.printStackTrace();
        }
    }
}
