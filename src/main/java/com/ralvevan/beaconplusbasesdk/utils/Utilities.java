/*
 * Static helpers used across the SDK: date formatting, hex encoding, connectivity and
 * location-setting checks, URL query encoding, UUID building from bytes, and a per-install id. The
 * install id is generated once from the current time and the device's ANDROID_ID, hashed with MD5
 * into lower-case hex and saved through Preferences, so later calls return the same value.
 */
package com.ralvevan.beaconplusbasesdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.ralvevan.beaconplusbasesdk.BeaconPlusManager;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Utilities {

    private Utilities() {}

    /**
     * A negative time gives an empty string; otherwise time is milliseconds since the epoch,
     * formatted in the default locale and time zone.
     */
    public static String getDate(long time, String formatString) {
        if (time < 0) {
            return "";
        }
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat(formatString, Locale.getDefault());
        return format.format(new Date(time));

    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Converts bytes to an upper-case hex string.
     */
    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes two characters, high nibble first: 0xAB gives v = 171, 171 >>> 4 = 10
        // for 'A', and 171 & 0x0F = 11 for 'B'. Masking with 0xFF keeps negative bytes in the
        // range 0 to 255.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Any failure, such as a missing connectivity service, is reported as offline.
            return netInfo != null && netInfo.isConnected();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return false;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        }
        // True if either the GPS or the network provider is on; if the second check throws, a GPS
        // result already read is kept.
        return gps_enabled || network_enabled;
    }

    /**
     * Joins URL-encoded key=value pairs with & in the map's iteration order; if encoding throws,
     * the pairs built so far are returned.
     */
    public static String encodeUrl(Map<String, String> parameters) {
        if (parameters == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        try {
            for (Map.Entry<String, String> pair : parameters.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return sb.toString();
    }

    /**
     * Reads two big-endian longs, so the array needs at least 16 bytes; bytes 0 to 7 become the
     * most significant half, and any extra bytes are ignored.
     */
    public static UUID getGuidFromByteArray(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    /**
     * A stored non-empty id is returned unchanged; if creation gives null or empty, nothing is
     * saved and the next call tries again.
     */
    public static String getUniqueInstallerId() {
        try {
            String uniqueId = Preferences.getPreference(Preferences.KEY_UNIQUE_INSTALL_ID, "");
            if (uniqueId == null || uniqueId.length() <= 0) {
                uniqueId = createInstallerId();

                if (uniqueId != null && uniqueId.length() > 0) {
                    Preferences.setPreference(Preferences.KEY_UNIQUE_INSTALL_ID, uniqueId);
                }
            }
            return uniqueId;

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return "";
    }

    private static String createInstallerId() {
        Context context;
        try {
            context = BeaconPlusManager.getInstance(null).mSdkContext;
        } catch (RuntimeException e) {
            Logger.printStackTrace(e);
            return "";
        }
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The millisecond time in front of the device id makes each generation differ, and the
        // hash turns the result into a fixed 32-character hex string.
        String installId = System.currentTimeMillis() + android_id;
        return MD5(installId);
    }

    /**
     * Returns null if hashing or encoding fails.
     */
    public static String MD5(String string) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(string.getBytes("ASCII"));
            hash = toHex(bytes);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return hash;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        for (byte b : bytes) {
            // %02x formats a Byte as unsigned, so -1 gives ff, and the output is lower case,
            // unlike bytesToHex.
            buffer.append(String.format("%02x", b));
        }
        return buffer.toString();
    }
}
