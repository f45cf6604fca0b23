/*
 * Copies album and album-artist artwork URLs onto the track rows that disagree with them, working
 * directly on the provider's shared SQLiteDatabase rather than through the ContentResolver. doWork
 * runs two passes of the same shape. In each pass a join query collects one URL per album, then
 * per album artist, into a map keyed by id, and a transaction rewrites the URL of every track with
 * that id. When both passes are done it queues VerifyFilePathsWorker. If the database is closed or
 * read-only, it queues itself again instead.
 */
package com.zalbebex.android.musicmate.workers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalbebex.android.musicmate.content.MusicContentProvider;
import com.zalbebex.android.musicmate.content.TracksTable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UnifyArtworkWorker extends Worker{

    private static final String TAG = UnifyArtworkWorker.class.getSimpleName();
    private final Context mContext;

    public static void enqueueWork(Context context){
        // The 2-second delay with REPLACE means a call made inside that window cancels the pending
        // request and restarts the delay, so a burst of calls leads to a single run.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UnifyArtworkWorker.class).setInitialDelay(2, TimeUnit.SECONDS).build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    public UnifyArtworkWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        HashMap<Long, ContentValues> values = new HashMap<>();
        Cursor c;
        long id;
        SQLiteDatabase database = MusicContentProvider.getDatabaseSingleton();
        if(database.isOpen() && !database.isReadOnly()){
            // The second OR clause is needed because != with a NULL operand is never true in
            // SQLite, so tracks with no URL would otherwise be missed. A track that has a URL
            // while its album has none matches neither clause and keeps its URL. GROUP BY yields
            // one row per album.
            c = database.rawQuery(
                    "select t1.album_id, t2.album_art_url from tracks as t1 " +
                    "inner join albums as t2 " +
                    "on t1.album_id = t2.album_id " +
                    "where t1.album_art_url != t2.album_art_url " +
                    "or (t1.album_art_url is null and t2.album_art_url is not null) " +
                    "group by t2.album_id " +
                    "order by t2.album_id", null);
            if(c != null){
                if(c.moveToFirst()){
                    do {
                        id = c.getLong(c.getColumnIndex("album_id"));
                        String url = c.getString(c.getColumnIndex("album_art_url"));
                        ContentValues v = new ContentValues();
                        v.put("album_art_url", url);
                        values.put(id, v);
                    }while(c.moveToNext());
                }
                c.close();
            }
            database.beginTransaction();
            for(Map.Entry<Long, ContentValues> entry : values.entrySet()){
                // Every track of the album is rewritten, not only the mismatched ones. Example:
                // album 12 with URL a and tracks holding null, a and b gives the single row (12,
                // a), and all three tracks end up with a.
                database.update(TracksTable.TABLE_NAME, entry.getValue(), "album_id = ?", new String[]{String.valueOf(entry.getKey())});
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            // Cleared so entries from the album pass are not applied to album_artist_id in the
            // second pass.
            values.clear();
            c = database.rawQuery(
                    "select t1.album_artist_id, t2.album_artist_art_url from tracks as t1 " +
                    "inner join album_artists as t2 " +
                    "on t1.album_artist_id = t2._id " +
                    "where t1.album_artist_art_url != t2.album_artist_art_url " +
                    "or (t1.album_artist_art_url is null and t2.album_artist_art_url is not null) " +
                    "group by t2._id " +
                    "order by t2._id", null);
            if(c != null){
                if(c.moveToFirst()){
                    do {
                        id = c.getLong(c.getColumnIndex("album_artist_id"));
                        String url = c.getString(c.getColumnIndex("album_artist_art_url"));
                        ContentValues v = new ContentValues();
                        v.put("album_artist_art_url", url);
                        values.put(id, v);
                    }while(c.moveToNext());
                }
                c.close();
            }
            database.beginTransaction();
            for(Map.Entry<Long, ContentValues> entry : values.entrySet()){
                database.update(TracksTable.TABLE_NAME, entry.getValue(), "album_artist_id = ?", new String[]{String.valueOf(entry.getKey())});
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            VerifyFilePathsWorker.enqueueWork(mContext);
            return Result.success();
        }
        //database not open or read-only, try again later
        enqueueWork(mContext);
        return Result.success();
    }
}
