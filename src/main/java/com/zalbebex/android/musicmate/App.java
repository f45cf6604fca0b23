package com.zalbebex.android.musicmate;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalbebex.android.musicmate.util.ImageUtils;
import com.zalbebex.android.musicmate.util.Persistence;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Application state shared by the screens, services and threads.
 */
public class App extends Application {

    /**
     * The music app's content provider.
     */
    public static final Uri MUSIC_CONTENT_URI = Uri.parse("content://com.google.android.music.MusicContent");

    private static final String MUSIC_PACKAGE = "com.google.android.music";

    /**
     * True until a valid unlock code or a purchase of the key lifts the download limit.
     */
    public static boolean isLimited = true;

    /**
     * The music app's account name, set by SplashActivity.
     */
    public static String sGPMAccount;

    /**
     * The app's name, also the folder under the storage location.
     */
    public static String sAppName;

    /**
     * Posts to the main thread.
     */
    public static Handler sHandler;

    private static App sInstance;

    private static BitmapLruCache sArtCache;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sAppName = getString(R.string.app_name);
        sHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The application's context, for code that runs without a screen.
     */
    public static Context getContext() {
        return sInstance;
    }

    public static boolean isConnected(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The unlock code belongs to this install: it is derived from the device id, so a code made
     * for another device is refused.
     */
    public static boolean validateCode(int code) {
        if (sInstance == null || code <= 0) {
            return false;
        }
        final String deviceId = Persistence.getDeviceId(sInstance);
        final int hash = (sAppName + ":" + deviceId).hashCode();
        final int expected = 10000000 + Math.abs(hash % 90000000);
        return code == expected;
    }

    /**
     * The music app's version name, or "0" when it is not installed.
     */
    public static String getMusicAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(MUSIC_PACKAGE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * Artwork at the given size from the memory and disk cache, or downloaded, scaled and cached
     * on a miss. Null when it cannot be had. Runs off the main thread.
     */
    public static CacheableBitmapDrawable getArtwork(Context context, String url, int width, int height) {
        final BitmapLruCache cache = getArtCache(context);
        final String key = url + "#" + width + "x" + height;
        CacheableBitmapDrawable drawable = cache.get(key);
        if (drawable != null) {
            return drawable;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (BufferedInputStream stream = new BufferedInputStream(connection.getInputStream())) {
                final Bitmap bitmap = ImageUtils.processInputStream(stream, width, height);
                return bitmap == null ? null : cache.put(key, Bitmap.createScaledBitmap(bitmap, width, height, true));
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static synchronized BitmapLruCache getArtCache(Context context) {
        if (sArtCache == null) {
            sArtCache = new BitmapLruCache.Builder(context.getApplicationContext())
                    .setMemoryCacheEnabled(true)
                    .setMemoryCacheMaxSizeUsingHeapSize()
                    .setDiskCacheEnabled(true)
                    .setDiskCacheLocation(new File(context.getCacheDir(), "artwork"))
                    .build();
        }
        return sArtCache;
    }
}
