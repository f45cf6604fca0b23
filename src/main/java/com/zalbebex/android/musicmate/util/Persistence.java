/*
 * Keeps the app's settings and generated identifiers in one default SharedPreferences instance,
 * which every public method reaches through getPrefs. Plain getters return a stored value or a
 * fixed default. The device ID, logging ID and user agent are built on first request and written
 * back, so later calls return the same string. Each setter writes one key, and all but the unlock
 * code queue that write with apply. Listeners can be registered on the same instance to observe
 * any of these keys changing.
 */
package com.zalbebex.android.musicmate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalbebex.android.musicmate.App;

import java.io.File;
import java.security.SecureRandom;

public class Persistence {
    private static final String AUTH_TOKEN_KEY = "auth_token";
    private static final String DELETE_ON_UNCHECK_KEY = "delete_on_uncheck";
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String IMAGE_QUALITY_KEY = "image_quality";
    private static final String LOGGING_ID_KEY = "logging_id";
    private static final String STORAGE_LOCATION_KEY = "storage_location";
    private static final String UNLOCK_CODE_KEY = "unlockCode";
    private static final String USER_AGENT_KEY = "user_agent_key";
    private static final String WAIT_ON_WIFI_KEY = "wait_on_wifi";

    /**
     * Created once by getPrefs from whichever Context arrives first, then reused for the life of
     * the process.
     */
    private static SharedPreferences sPrefs;

    public static boolean deleteOnUncheck(Context context) {
        return getPrefs(context).getBoolean(DELETE_ON_UNCHECK_KEY, true);
    }

    public static String getAuthToken(Context context) {
        return getPrefs(context).getString(AUTH_TOKEN_KEY, null);
    }

    public static String getDeviceId(Context context) {
        String deviceId = getPrefs(context).getString(DEVICE_ID_KEY, null);
        if (TextUtils.isEmpty(deviceId)) {
            // On the first call, asks the gservices content provider for its android_id row; the
            // value used is that row's second column.
            Uri GoogleUri = Uri.parse("content://com.google.android.gsf.gservices");
            Cursor cursor = context.getContentResolver().query(GoogleUri, null, null, new String[] { "android_id" }, null);
            // Starting at "0" means a null cursor or an empty result leaves the ID as "0" and
            // skips the Settings fallback; only an empty or null value from the row reaches it.
            deviceId = "0";
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    deviceId = cursor.getString(1);
                }
                cursor.close();
            }

            if (TextUtils.isEmpty(deviceId)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            // Storing the result makes this lookup a one-time cost, since later calls find a
            // non-empty value and skip this branch.
            setDeviceId(context, deviceId);
        }

        return deviceId;
    }

    public static String getImageQuality(Context context) {
        return getPrefs(context).getString(IMAGE_QUALITY_KEY, "extralarge");
    }


    public static String getLoggingId(Context context) {
        String loggingId = getPrefs(context).getString(LOGGING_ID_KEY, null);
        if (TextUtils.isEmpty(loggingId)) {
            // Drawn once and persisted. Taking the absolute value drops the sign before hex
            // formatting, so a draw of -255 becomes "ff".
            long random = new SecureRandom().nextLong();
            loggingId = Long.toHexString(Math.abs(random));
            setLoggingId(context, loggingId);
        }

        return loggingId;
    }

    private static SharedPreferences getPrefs(Context context) {
        // The class lock ensures that concurrent first calls create only one instance.
        synchronized (Persistence.class) {
            if (sPrefs == null) {
                sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            return sPrefs;
        }
    }

    public static String getStorageLocation(Context context) {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // Falls back to the public Music directory path when no location has been saved.
        return getPrefs(context).getString(STORAGE_LOCATION_KEY, storageDir.getPath());
    }

    public static String getUnlockCode(Context context) {
        return getPrefs(context).getString(UNLOCK_CODE_KEY, null);
    }

    public static String getUserAgent(Context context) {
        String userAgent = getPrefs(context).getString(USER_AGENT_KEY, null);
        if (TextUtils.isEmpty(userAgent)) {
            // Produces a string like "Android-Music/<version> (<device> <build id>); gzip". Once
            // saved, that stored string is returned even if the version or build changes later.
            userAgent = "Android-Music/" + App.getMusicAppVersion(context);
            userAgent += " (" + Build.DEVICE + " " + Build.ID + "); gzip";
            setUserAgent(context, userAgent);
        }

        return userAgent;
    }

    /**
     * Listeners attach to the cached instance, so they are notified of writes made by any setter
     * here.
     */
    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void setAuthToken(Context context, String token) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putString(AUTH_TOKEN_KEY, token);
        e.apply();
    }

    public static void setDeleteOnUncheck(Context context, boolean value) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putBoolean(DELETE_ON_UNCHECK_KEY, value);
        e.apply();
    }

    public static void setDeviceId(Context context, String deviceId) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putString(DEVICE_ID_KEY, deviceId);
        e.apply();
    }

    public static void setImageQuality(Context context, String imageQuality) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putString(IMAGE_QUALITY_KEY, imageQuality);
        e.apply();
    }

    public static void setLoggingId(Context context, String loggingId) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putString(LOGGING_ID_KEY, loggingId);
        e.apply();
    }

    public static void setStorageLocation(Context context, String path) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putString(STORAGE_LOCATION_KEY, path);
        e.apply();
    }

    public static void setUnlockCode(Context context, String unlockCode) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putString(UNLOCK_CODE_KEY, unlockCode);
        // Unlike the other setters, commit writes synchronously, so the code is on disk before
        // this method returns; its success flag is ignored.
        e.commit();
    }

    public static void setUserAgent(Context context, String userAgent) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putString(USER_AGENT_KEY, userAgent);
        e.apply();
    }

    public static void setWaitOnWifi(Context context, boolean waitOnWifi) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putBoolean(WAIT_ON_WIFI_KEY, waitOnWifi);
        e.apply();
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static boolean waitOnWifi(Context context) {
        return getPrefs(context).getBoolean(WAIT_ON_WIFI_KEY, false);
    }

    private Persistence() { /* cannot be instantiated */}
}
