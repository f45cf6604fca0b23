/*
 * Looks up artwork URLs for albums that have none or only a "mediastore:" one. It stores each URL
 * found on the album row and on every track row of that album, then starts UnifyArtworkWorker.
 * Lookups run while the album cursor is open, and the results are collected in two maps keyed by
 * album id and written only after the cursor closes.
 */
package com.zalbebex.android.musicmate.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalbebex.android.musicmate.content.AlbumsTable;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.network.lastfm.LastFm;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GetMissingArtworkWorker extends Worker {
    private static final String TAG = GetMissingArtworkWorker.class.getSimpleName();

    /**
     * Runs five seconds after enqueueing; with REPLACE, a repeat call within that time restarts
     * the wait.
     */
    public static void enqueueWork(Context context) {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(GetMissingArtworkWorker.class)
                .setInitialDelay(5, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, work);
    }

    private final Context mContext;

    public GetMissingArtworkWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        final Map<Long, ContentValues> albumMap = new HashMap<>();
        final Map<Long, ContentValues> songsMap = new HashMap<>();

        ContentResolver resolver = mContext.getContentResolver();

        // Get URLs for album artworks
        String[] projections = new String[] { "album_id", "album_title", "album_artist", "album_art_url" };
        // LIKE 'mediastore:%' matches any value that starts with that prefix, so such albums get a
        // fresh lookup just as those with no URL do.
        String where = "album_art_url IS NULL OR album_art_url LIKE 'mediastore:%'";
        Cursor cursor = resolver.query(AlbumsTable.CONTENT_URI, projections, where, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
                    String artist = cursor.getString(cursor.getColumnIndex("album_artist"));
                    String album = cursor.getString(cursor.getColumnIndex("album_title"));
                    // One network lookup runs per matching album, on the worker's thread. An empty
                    // or null result leaves the album unchanged, so it matches again on the next
                    // run.
                    String url = LastFm.getAlbumArtUrl(album, artist);
                    if (!TextUtils.isEmpty(url)) {
                        // Separate ContentValues objects are built for the album map and the track
                        // map.
                        ContentValues values = new ContentValues();
                        values.put("album_art_url", url);
                        albumMap.put(albumId, values);
                        values = new ContentValues();
                        values.put("album_art_url", url);
                        songsMap.put(albumId, values);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Uri uri = Uri.withAppendedPath(AlbumsTable.CONTENT_URI, "no_notice");
        String selection = "album_id = ?";
        for (Map.Entry<Long,ContentValues> entry : albumMap.entrySet()) {
            // Each update targets the rows whose album_id equals the map key, passed as a string
            // argument.
            resolver.update(uri, entry.getValue(), selection, new String[] { String.valueOf(entry.getKey()) });
        }
        uri = Uri.withAppendedPath(TracksTable.CONTENT_URI, "no_notice");
        selection = "album_id = ?";
        // Track rows are matched by album_id, so every track of an album receives that album's
        // URL.
        for (Map.Entry<Long,ContentValues> entry : songsMap.entrySet()) {
            resolver.update(uri, entry.getValue(), selection, new String[] { String.valueOf(entry.getKey()) });
        }

        // Artwork URLs are stored.
        // Enqueue unify work.
        UnifyArtworkWorker.enqueueWork(mContext);

        return Result.success();
    }
}
