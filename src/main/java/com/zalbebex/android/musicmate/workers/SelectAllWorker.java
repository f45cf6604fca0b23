/*
 * Sets one selected flag on every row of the tracks, playlists, albums, album artists and genres
 * tables, then sends a single change notice on the provider's root authority URI. When selecting,
 * it then starts the downloader; when deselecting, it schedules file deletion if the
 * delete-on-uncheck setting is on. enqueueWork carries the flag in input data and delays the run
 * three seconds with REPLACE, so quick repeated toggles collapse into the last requested state.
 */
package com.zalbebex.android.musicmate.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalbebex.android.musicmate.content.AlbumArtistsTable;
import com.zalbebex.android.musicmate.content.AlbumsTable;
import com.zalbebex.android.musicmate.content.GenresTable;
import com.zalbebex.android.musicmate.content.MusicContentProvider;
import com.zalbebex.android.musicmate.content.PlaylistsTable;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.services.DownloaderIntentService;
import com.zalbebex.android.musicmate.util.Persistence;

import java.util.concurrent.TimeUnit;

public class SelectAllWorker extends Worker {

    private static final String TAG = SelectAllWorker.class.getSimpleName();

    public static void enqueueWork(Context context, boolean selected) {
        Data input = new Data.Builder()
                .putBoolean("selected", selected)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(SelectAllWorker.class)
                .setInputData(input)
                .setInitialDelay(3, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, work);
    }

    private final Context mContext;
    private final WorkerParameters mParams;

    public SelectAllWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        mContext = context;
        mParams = params;
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = mParams.getInputData();
        // A missing flag defaults to false, which deselects everything.
        boolean selected = data.getBoolean("selected", false);
        ContentValues values = new ContentValues();
        values.put("selected", selected);
        // Tracks also have complete reset and both error fields zeroed, so every track is treated
        // as not yet downloaded and its error history is cleared.
        values.put("complete", false);
        values.put("error_code", 0);
        values.put("error_count", 0);
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = Uri.withAppendedPath(TracksTable.CONTENT_URI, "no_notice");
        // A null selection updates every row, and the same holds for each table below.
        resolver.update(uri, values, null, null);

        values = new ContentValues();
        values.put("selected", selected);
        uri = Uri.withAppendedPath(PlaylistsTable.CONTENT_URI, "no_notice");
        resolver.update(uri, values, null, null);

        values = new ContentValues();
        values.put("selected", selected);
        uri = Uri.withAppendedPath(AlbumsTable.CONTENT_URI, "no_notice");
        resolver.update(uri, values, null, null);

        values = new ContentValues();
        values.put("selected", selected);
        uri = Uri.withAppendedPath(AlbumArtistsTable.CONTENT_URI, "no_notice");
        resolver.update(uri, values, null, null);

        values = new ContentValues();
        values.put("selected", selected);
        uri = Uri.withAppendedPath(GenresTable.CONTENT_URI, "no_notice");
        resolver.update(uri, values, null, null);

        SystemClock.sleep(250); // Slight delay
        // One notice on the authority's root URI takes the place of per-table notices for the
        // no_notice updates above.
        resolver.notifyChange(Uri.parse("content://" + MusicContentProvider.AUTHORITY), null);

        // Deselecting without the delete-on-uncheck setting leaves the files and their stored
        // paths in place.
        if (selected) {
            Intent intent = new Intent(mContext, DownloaderIntentService.class);
            DownloaderIntentService.enqueueWork(mContext, intent);
        } else if (Persistence.deleteOnUncheck(mContext)) {
            DeleteFilesWorker.enqueueWork(mContext);
        }
        // Reports success once the updates are issued; it does not wait for the download or delete
        // work it starts.
        return Result.success();
    }
}
