/*
 * Removes the files of tracks and playlists that are no longer selected, clears their stored
 * paths, and then prunes empty folders from the storage location. doWork handles tracks first and
 * then playlists. For each, it queries rows with selected = 0 and a non-null path, deletes the
 * file, and nulls the path through that row's no_notice/<id> URI. The work runs two seconds after
 * enqueueWork, and because it is unique work with REPLACE, enqueuing again within that time
 * restarts the delay.
 */
package com.zalbebex.android.musicmate.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalbebex.android.musicmate.content.PlaylistsTable;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.util.FilepathUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class DeleteFilesWorker extends Worker {

    private static final String TAG = DeleteFilesWorker.class.getSimpleName();

    public static void enqueueWork(Context context) {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(DeleteFilesWorker.class)
                .setInitialDelay(2, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, work);
    }

    private final Context mContext;

    public DeleteFilesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        mContext = context;
    }

    /**
     * Recurses depth first, so a folder that becomes empty after its subfolders are removed can be
     * removed too, and the starting folder goes last. File.delete removes only empty folders, so
     * any folder that still holds a file stays. For example, an empty root/Album/Disc1 removes
     * Disc1, then Album, then root.
     */
    private void cleanUpEmptyDirectories(@NonNull File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    cleanUpEmptyDirectories(file);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        dir.delete();
    }

    @NonNull
    @Override
    public Result doWork() {
        ContentResolver contentResolver = mContext.getContentResolver();

        Uri tracksUri = Uri.withAppendedPath(TracksTable.CONTENT_URI, "no_notice");
        String[] projection = new String[] { "song_id", "path" };
        String where = "selected = 0 AND path IS NOT NULL";
        String sortOrder = "album_sort, title_sort";
        // The sort order only sets the order in which files are deleted.
        Cursor tracksCursor = contentResolver.query(tracksUri, projection, where, null, sortOrder);
        if (tracksCursor != null) {
            if (tracksCursor.moveToFirst()) {
                do {
                    long songId = tracksCursor.getLong(tracksCursor.getColumnIndex("song_id"));
                    String path = tracksCursor.getString(tracksCursor.getColumnIndex("path"));
                    // The path is cleared whether or not the delete succeeds, so a file that is
                    // already gone does not block the row update.
                    File file = new File(path);
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                    ContentValues values = new ContentValues();
                    // A null path takes the row out of the "path IS NOT NULL" filter, so later
                    // runs do not revisit it.
                    values.putNull("path");
                    Uri uri = Uri.withAppendedPath(TracksTable.CONTENT_URI, "no_notice/" + songId);
                    contentResolver.update(uri, values, null, null);
                } while (tracksCursor.moveToNext());
            }
            tracksCursor.close();
        }

        Uri playlistsUri = Uri.withAppendedPath(PlaylistsTable.CONTENT_URI, "no_notice");
        projection = new String[] { "playlist_id", "path" };
        where = "selected = 0 AND path IS NOT NULL";
        Cursor playlistCursor = contentResolver.query(playlistsUri, projection, where, null, "playlist_name_sort");
        if (playlistCursor != null) {
            if (playlistCursor.moveToFirst()) {
                do {
                    long playlistId = playlistCursor.getLong(playlistCursor.getColumnIndex("playlist_id"));
                    String path = playlistCursor.getString(playlistCursor.getColumnIndex("path"));
                    File file = new File(path);
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                    ContentValues values = new ContentValues();
                    values.putNull("path");
                    Uri uri = Uri.withAppendedPath(PlaylistsTable.CONTENT_URI, "no_notice/" + playlistId);
                    contentResolver.update(uri, values, null, null);
                } while (playlistCursor.moveToNext());
            }
            playlistCursor.close();
        }

        // Attempt to delete any empty directories left behind due to the files just deleted.
        File storageLocation = FilepathUtils.prepStorageLocation(mContext);
        // Without a storage location, pruning is skipped, but the path updates above are already
        // done.
        if (storageLocation != null) cleanUpEmptyDirectories(storageLocation);

        // Reports success even when file deletes fail.
        return Result.success();
    }
}
