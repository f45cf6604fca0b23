/*
 * Reconciles the stored file paths of tracks and playlists with what exists on storage under the
 * root returned by FilepathUtils.prepStorageLocation, then hands off to SyncSelectionsWorker.
 * Tracks are checked first. Their corrections are batched in mValuesList and written by doUpdate
 * through bulkInsert on the tracks no_notice URI. Playlists are updated one row at a time. If no
 * storage root is available, both checks are skipped, but SyncSelectionsWorker is still queued.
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

import com.zalbebex.android.musicmate.content.PlaylistsTable;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.services.Track;
import com.zalbebex.android.musicmate.util.FilepathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Implementing TracksTable is what lets the unqualified CONTENT_URI below refer to the tracks URI.
 */
public class VerifyFilePathsWorker extends Worker implements TracksTable{

    private static final String TAG = VerifyFilePathsWorker.class.getSimpleName();
    private final Context mContext;
    /**
     * Pending track updates filled by verifyTrackFilePaths; doUpdate empties the list after each
     * write.
     */
    private final ArrayList<ContentValues> mValuesList = new ArrayList<>();

    public static void enqueueWork(Context context) {
        // A 10-second delay under REPLACE, so calls arriving closer together than that restart the
        // wait and only the last one runs.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(VerifyFilePathsWorker.class).setInitialDelay(10, TimeUnit.SECONDS).build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    public VerifyFilePathsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    private void doUpdate(ContentResolver resolver){
        // An empty batch is skipped, so bulkInsert is never called with zero rows.
        if(mValuesList.size() == 0){
            return;
        }
        ContentValues[] values = new ContentValues[mValuesList.size()];
        mValuesList.toArray(values);
        resolver.bulkInsert(Uri.withAppendedPath(CONTENT_URI, "no_notice"), values);
        mValuesList.clear();
    }

    @NonNull
    @Override
    public Result doWork() {
        File root = FilepathUtils.prepStorageLocation(mContext);
        if(root == null){
            SyncSelectionsWorker.enqueueWork(mContext);
            return Result.success();
        }

        final ContentResolver resolver = mContext.getContentResolver();
        verifyTrackFilePaths(resolver, root);
        verifyPlaylistFilePaths(resolver, root);

        SyncSelectionsWorker.enqueueWork(mContext);
        return Result.success();
    }

    private void verifyPlaylistFilePaths(ContentResolver resolver, File root){
        Cursor c;
        long id;
        String name;
        String filepath;
        boolean hasFilepath;
        File file;
        c = resolver.query(PlaylistsTable.CONTENT_URI, null, null, null, null);
        if(c != null) {
            if (c.moveToFirst()) {
                File playlistsDir = new File(root, "playlists");
                do {
                    id = c.getLong(c.getColumnIndex("playlist_id"));
                    filepath = c.getString(c.getColumnIndex("path"));
                    // TextUtils.isEmpty treats both null and an empty string as no stored path.
                    hasFilepath = !TextUtils.isEmpty(filepath);
                    // A playlist with no stored path is looked for at
                    // root/playlists/<playlist_name>.m3u, where CreatePlaylistsWorker
                    // writes it.
                    if(!hasFilepath){
                        name = c.getString(c.getColumnIndex("playlist_name"));
                        file = new File(playlistsDir, name + ".m3u");
                    }else{
                        file = new File(filepath);
                    }
                    //check path validity
                    ContentValues values = new ContentValues();
                    // An existing file has its path stored and the playlist marked selected. A
                    // stored path whose file is gone is set to null, so the next run looks in the
                    // default location. A playlist with no stored path and no file in that default
                    // location is left untouched.
                    if(file.exists()){
                        values.put("selected", true);
                        values.put("path", file.getPath());
                        resolver.update(Uri.withAppendedPath(PlaylistsTable.CONTENT_URI, "no_notice/" + id), values, null, null);
                    }else if(hasFilepath){
                        values.put("selected", true);
                        values.putNull("path");
                        resolver.update(Uri.withAppendedPath(PlaylistsTable.CONTENT_URI, "no_notice/" + id), values, null, null);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        doUpdate(resolver);
    }

    private void verifyTrackFilePaths(ContentResolver resolver, File root){
        long id;
        Cursor c;
        String filepath;
        boolean hasFilepath;
        File file;
        c = resolver.query(CONTENT_URI, null, null, null, null);
        if(c != null){
            if(c.moveToFirst()){
                do {
                    id = c.getLong(c.getColumnIndex("song_id"));
                    filepath = c.getString(c.getColumnIndex("path"));
                    hasFilepath = !TextUtils.isEmpty(filepath);
                    if(!hasFilepath){
                        Track track = new Track();
                        track.fromCursor(c);
                        // Without a stored path, the expected location is computed from the
                        // track's fields, which are read from this same cursor row into a Track.
                        file = FilepathUtils.makeTrackFilename(FilepathUtils.makeTrackDirectories(root, track, false), track);
                    }else{
                        file = new File(filepath);
                    }
                    //check path validity
                    ContentValues values = new ContentValues();
                    // A found file gets complete true and its path. A stored path whose file is
                    // missing gets complete false and a null path. Both cases set selected and
                    // reset error_code and error_count to 0. A track with neither a stored path
                    // nor a file at the expected location is not queued.
                    if(file.exists()){
                        values.put("song_id", id);
                        values.put("selected", true);
                        values.put("complete", true);
                        values.put("error_code", 0);
                        values.put("error_count", 0);
                        values.put("path", file.getPath());
                        mValuesList.add(values);
                    }else if(hasFilepath){
                        values.put("song_id", id);
                        values.put("selected", true);
                        values.put("complete", false);
                        values.put("error_code", 0);
                        values.put("error_count", 0);
                        values.putNull("path");
                        mValuesList.add(values);
                    }
                    // Runs after every row, even rows that added nothing. doUpdate returns at once
                    // on an empty list, so the batch is written each time it reaches 200 entries,
                    // and the remainder goes out after the loop.
                    if(mValuesList.size() % 200 == 0){
                        doUpdate(resolver);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        doUpdate(resolver);
    }
}
