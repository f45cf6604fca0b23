/*
 * Marks each playlist, album, album artist and genre as selected when none of its rows in the
 * tracks table is left unselected, then starts the follow-up work. doWork runs the four checks in
 * turn. Each check first reads all group ids into a set and closes that cursor, then runs one
 * COUNT query per id and writes selected only for groups that pass. Only after all four checks
 * have written does it queue CreatePlaylistsWorker, send one change notification on the provider's
 * root URI and queue the downloader service. The row updates themselves go through each table's
 * no_notice path.
 */
package com.zalbebex.android.musicmate.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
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

import java.util.HashSet;

public class SyncSelectionsWorker extends Worker {

    private static final String TAG = SyncSelectionsWorker.class.getSimpleName();
    private final Context mContext;

    /**
     * Enqueues under a unique name equal to the class's simple name with REPLACE, so any request
     * still pending or running under that name is cancelled and replaced by this one, and at most
     * one sync is queued at a time.
     */
    public static void enqueueWork(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncSelectionsWorker.class).build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    public SyncSelectionsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    private void checkAlbumArtists(ContentResolver resolver){
        // The set makes any repeated id be checked only once. All ids are gathered and their
        // cursor closed before the per-id queries open cursors of their own, so only one cursor is
        // open at a time.
        HashSet<Long> idSet = new HashSet<>();
        Cursor cursor = resolver.query(AlbumArtistsTable.CONTENT_URI, new String[]{"_id"}, null, null, null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                do {
                    idSet.add(cursor.getLong(cursor.getColumnIndex("_id")));
                }while(cursor.moveToNext());
            }
            cursor.close();
        }
        for(long id : idSet){
            boolean allSelected = false;
            // A group with no unselected tracks gets COUNT 0 and is marked selected, and so does a
            // group with no tracks at all. A null or empty cursor leaves allSelected false, and
            // the group is not touched.
            cursor = resolver.query(TracksTable.CONTENT_URI, new String[]{"COUNT(*)"}, "album_artist_id = ? AND selected = 0", new String[]{String.valueOf(id)}, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    // Example: a group whose tracks have selected values 1, 1, 0 gives COUNT 1, so
                    // allSelected is false and the loop moves on. With 1, 1, 1 the COUNT is 0 and
                    // the group is written.
                    allSelected = cursor.getInt(cursor.getColumnIndex("COUNT(*)")) == 0;
                }
                cursor.close();
            }
            if(!allSelected){
                continue;
            }
            ContentValues values = new ContentValues();
            // allSelected is always true at this point, so this writes selected = true. This
            // worker never clears a selection.
            values.put("selected", allSelected);
            // The row is addressed by appending no_notice/ and the id to the table URI, so no
            // selection clause is passed.
            resolver.update(Uri.withAppendedPath(AlbumArtistsTable.CONTENT_URI, "no_notice/" + id), values, null, null);
        }
    }

    private void checkAlbums(ContentResolver resolver){
        HashSet<Long> idSet = new HashSet<>();
        // Same steps as checkAlbumArtists, keyed by album_id in both the albums and the tracks
        // tables; an album_id seen more than once is counted only once.
        Cursor cursor = resolver.query(AlbumsTable.CONTENT_URI, new String[]{"album_id"}, null, null, null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                do {
                    idSet.add(cursor.getLong(cursor.getColumnIndex("album_id")));
                }while(cursor.moveToNext());
            }
            cursor.close();
        }
        for(long id : idSet){
            boolean allSelected = false;
            cursor = resolver.query(TracksTable.CONTENT_URI, new String[]{"COUNT(*)"}, "album_id = ? AND selected = 0", new String[]{String.valueOf(id)}, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    allSelected = cursor.getInt(cursor.getColumnIndex("COUNT(*)")) == 0;
                }
                cursor.close();
            }
            if(!allSelected){
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("selected", allSelected);
            resolver.update(Uri.withAppendedPath(AlbumsTable.CONTENT_URI, "no_notice/" + id), values, null, null);
        }
    }

    private void checkGenres(ContentResolver resolver){
        HashSet<Long> idSet = new HashSet<>();
        Cursor cursor = resolver.query(GenresTable.CONTENT_URI, new String[]{"genres._id"}, null, null, null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                do {
                    idSet.add(cursor.getLong(cursor.getColumnIndex("_id")));
                }while(cursor.moveToNext());
            }
            cursor.close();
        }
        for(long id : idSet){
            boolean allSelected = false;
            // Genres are matched to tracks through genre_id, with the same counting and update
            // rule as the other checks.
            cursor = resolver.query(TracksTable.CONTENT_URI, new String[]{"COUNT(*)"}, "genre_id = ? AND selected = 0", new String[]{String.valueOf(id)}, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    allSelected = cursor.getInt(cursor.getColumnIndex("COUNT(*)")) == 0;
                }
                cursor.close();
            }
            if(!allSelected){
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("selected", allSelected);
            resolver.update(Uri.withAppendedPath(GenresTable.CONTENT_URI, "no_notice/" + id), values, null, null);
        }
    }

    private void checkPlaylists(ContentResolver resolver){
        HashSet<Long> idSet = new HashSet<>();
        Cursor cursor = resolver.query(PlaylistsTable.CONTENT_URI, new String[]{"playlist_id"}, null, null, null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                do {
                    idSet.add(cursor.getLong(cursor.getColumnIndex("playlist_id")));
                }while(cursor.moveToNext());
            }
            cursor.close();
        }
        for(long id : idSet){
            boolean allSelected = false;
            // A playlist's tracks are found through playlist_members: the count covers tracks
            // whose song_id is listed for this playlist and that are still unselected. A playlist
            // whose listed tracks are all selected, or that lists no song ids, gets COUNT 0 and is
            // marked selected.
            cursor = resolver.query(TracksTable.CONTENT_URI, new String[]{"COUNT(*)"}, "song_id IN (SELECT DISTINCT song_id FROM playlist_members WHERE playlist_id = ?) AND selected = 0", new String[]{String.valueOf(id)}, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    allSelected = cursor.getInt(cursor.getColumnIndex("COUNT(*)")) == 0;
                }
                cursor.close();
            }
            if(!allSelected){
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("selected", allSelected);
            resolver.update(Uri.withAppendedPath(PlaylistsTable.CONTENT_URI, "no_notice/" + id), values, null, null);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        final ContentResolver resolver = mContext.getContentResolver();
        checkPlaylists(resolver);
        checkAlbums(resolver);
        checkAlbumArtists(resolver);
        checkGenres(resolver);
        CreatePlaylistsWorker.enqueueWork(mContext);
        resolver.notifyChange(Uri.parse("content://" + MusicContentProvider.AUTHORITY), null);
        // The downloader service is given a bare intent with no extras.
        DownloaderIntentService.enqueueWork(mContext, new Intent(mContext, DownloaderIntentService.class));
        // Success is returned even when a query yields a null cursor; the groups behind it are
        // simply skipped.
        return Result.success();
    }
}
