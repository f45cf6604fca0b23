package com.zalbebex.android.musicmate.services;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalbebex.android.musicmate.App;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.util.FilepathUtils;
import com.zalbebex.android.musicmate.util.NotificationUtils;
import com.zalbebex.android.musicmate.util.Persistence;
import com.zalbebex.android.musicmate.util.StorageUtils;
import com.zalbebex.android.musicmate.workers.CreatePlaylistsWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the ticked songs that are not complete into the storage folder, one by one.
 */
public class DownloaderIntentService extends JobIntentService {

    private static final int JOB_ID = 1001;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "downloads";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, DownloaderIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (!App.isConnected(this) || (Persistence.waitOnWifi(this) && !isOnWifi())) {
            return;
        }
        final String token = Persistence.getAuthToken(this);
        final File root = FilepathUtils.prepStorageLocation(this);
        if (TextUtils.isEmpty(token) || root == null) {
            return;
        }

        final ContentResolver resolver = getContentResolver();
        final List<Track> pending = new ArrayList<>();
        try (Cursor cursor = resolver.query(TracksTable.CONTENT_URI, null,
                "selected = 1 AND complete = 0", null, "album_sort, title_sort")) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final Track track = new Track();
                    track.fromCursor(cursor);
                    pending.add(track);
                } while (cursor.moveToNext());
            }
        }

        NotificationUtils.createChannel(this, CHANNEL_ID,
                getString(R.string.notification_channel_downloads), NotificationManager.IMPORTANCE_LOW);
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOnlyAlertOnce(true);

        int done = 0;
        for (Track track : pending) {
            if (isStopped() || (App.isLimited && StorageUtils.getRemainingDownloads() <= 0)) {
                break;
            }
            notification.setContentTitle(getString(R.string.notification_downloading, track.getTitle()))
                    .setProgress(pending.size(), done, false);
            notify(notification);
            download(resolver, root, track, token);
            done++;
        }

        notification.setContentTitle(getString(R.string.notification_downloads_done))
                .setProgress(0, 0, false);
        notify(notification);

        resolver.notifyChange(TracksTable.CONTENT_URI, null);
        CreatePlaylistsWorker.enqueueWork(this);
    }

    private void download(ContentResolver resolver, File root, Track track, String token) {
        final File file = FilepathUtils.makeTrackFilename(
                FilepathUtils.makeTrackDirectories(root, track, true), track);
        final Uri uri = Uri.withAppendedPath(TracksTable.CONTENT_URI, "no_notice/" + track.getSongId());

        if (file.exists()) {
            markComplete(resolver, uri, file);
            return;
        }

        final File temp = new File(file.getParentFile(), "." + file.getName() + ".part");
        int status = -1;
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(getString(R.string.music_service_url)
                    + "?songid=" + URLEncoder.encode(track.getSourceId(), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Authorization", "GoogleLogin auth=" + token);
            connection.setRequestProperty("X-Device-ID", Persistence.getDeviceId(this));
            connection.setRequestProperty("User-Agent", Persistence.getUserAgent(this));
            status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temp)) {
                    final byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                // A song unticked while it was fetched is left alone.
                if (isSelected(resolver, uri) && temp.renameTo(file)) {
                    markComplete(resolver, uri, file);
                    if (App.isLimited) {
                        StorageUtils.incrementDownloadCount();
                    }
                    return;
                }
                temp.delete();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        temp.delete();
        markFailed(resolver, uri, status);
    }

    private boolean isSelected(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{"selected"}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    private void markComplete(ContentResolver resolver, Uri uri, File file) {
        final ContentValues values = new ContentValues();
        values.put("complete", true);
        values.put("path", file.getPath());
        values.put("error_code", 0);
        resolver.update(uri, values, null, null);
    }

    private void markFailed(ContentResolver resolver, Uri uri, int status) {
        int errorCount = 0;
        try (Cursor cursor = resolver.query(uri, new String[]{"error_count"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                errorCount = cursor.getInt(0);
            }
        }
        final ContentValues values = new ContentValues();
        values.put("error_code", status);
        values.put("error_count", errorCount + 1);
        resolver.update(uri, values, null, null);
    }

    private boolean isOnWifi() {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void notify(NotificationCompat.Builder notification) {
        if (NotificationUtils.isChannelEnabled(this, CHANNEL_ID)) {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification.build());
        }
    }
}
