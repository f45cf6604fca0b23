/*
 * Writes an extended M3U file into a "playlists" folder under the app's storage location for each
 * selected playlist whose member tracks are all complete. It then records the file's path on the
 * playlist row and asks the media scanner to index the file. makePlaylists works in three passes:
 * it reads selected playlists into an id-to-name map, keeps only the ids with no incomplete member
 * tracks, and then writes one file per kept id from that playlist's track rows.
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

import com.zalbebex.android.musicmate.content.PlaylistsTable;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.util.FilepathUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;

public class CreatePlaylistsWorker extends Worker {
    private static final String TAG = CreatePlaylistsWorker.class.getSimpleName();

    /**
     * Enqueues unique work named by the class's simple name; with REPLACE, a run still pending
     * under that name is cancelled and this one takes its place.
     */
    public static void enqueueWork(Context context) {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(CreatePlaylistsWorker.class)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, work);
    }

    /**
     * Used for the content resolver, the storage location and the scanner broadcast.
     */
    private final Context mContext;

    public CreatePlaylistsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        ContentResolver resolver = mContext.getContentResolver();

        // Returns success however many files were written, so WorkManager never retries a partial
        // run.
        makePlaylists(resolver);

        return Result.success();
    }

    private void makePlaylists(ContentResolver resolver) {
        // Maps the id of each selected playlist to its name; the name later becomes the file name.
        HashMap<Long, String> playlistsMap = new HashMap<>();
        Cursor cursor = resolver.query(PlaylistsTable.CONTENT_URI, null, "selected = 1", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("playlist_id"));
                    String name = cursor.getString(cursor.getColumnIndex("playlist_name"));
                    playlistsMap.put(id, name);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        HashSet<Long> playlistsSet = new HashSet<>();

        // Only playlists whose tracks are all complete get a file.
        for (long playlistId : playlistsMap.keySet()) {
            Uri uri = TracksTable.CONTENT_URI;
            String[] projection = new String[] { "COUNT(*)" };
            String[] args = new String[] { String.valueOf(playlistId) };
            // Counts this playlist's member tracks that still have complete = 0, and a count of 0
            // marks the playlist as ready; members 4, 7 and 9 with only 9 incomplete give COUNT 1,
            // so no file. A playlist with no members also counts 0 and is treated as ready.
            String where = "song_id IN (SELECT DISTINCT song_id FROM playlist_members WHERE playlist_id = ?) AND complete = 0";
            Cursor trackCursor = resolver.query(uri, projection, where, args, null);
            // A null cursor or an empty result leaves ready false, so the playlist is skipped on
            // this run.
            boolean ready = false;
            if (trackCursor != null) {
                if (trackCursor.moveToFirst()) {
                    ready = trackCursor.getInt(trackCursor.getColumnIndex("COUNT(*)")) == 0;
                }
                trackCursor.close();
            }

            if (ready) {
                playlistsSet.add(playlistId);
            }
        }

        // Storage is prepared only when at least one playlist is ready.
        if (playlistsSet.size() > 0) {
            File dir = FilepathUtils.prepStorageLocation(mContext);
            if (dir == null) return;
            File playlistsDir = new File(dir, "playlists");
            // mkdirs runs only when the folder is missing; if it cannot be created or written, no
            // files are written.
            if (playlistsDir.exists() || playlistsDir.mkdirs()) {
                if (playlistsDir.canWrite()) {
                    for (long playlistId : playlistsSet) {
                        String playlistName = playlistsMap.get(playlistId);
                        File file = new File(playlistsDir, playlistName + ".m3u");
                        // Removes any earlier copy so createNewFile can succeed; if createNewFile
                        // returns false, this playlist is skipped without a message.
                        file.delete();
                        try {
                            if (file.createNewFile()) {
                                // The tracks/<id> form of the playlists URI returns this
                                // playlist's track rows with the duration, title, album_artist and
                                // path columns read below.
                                Uri uri = Uri.withAppendedPath(PlaylistsTable.CONTENT_URI, "tracks/" + playlistId);
                                try (Cursor trackCursor = resolver.query(uri, null, null, null, null)) {
                                    // With no track rows, the newly created file stays empty, and
                                    // neither the broadcast nor the path update happens.
                                    if (trackCursor != null && trackCursor.moveToFirst()) {
                                        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                                            bw.write("#EXTM3U\n\n");
                                            do {
                                                // Integer division by 1000 truncates the stored
                                                // duration, so 215900 is written as 215.
                                                int duration = trackCursor.getInt(trackCursor.getColumnIndex("duration")) / 1000;
                                                String title = trackCursor.getString(trackCursor.getColumnIndex("title"));
                                                String artist = trackCursor.getString(trackCursor.getColumnIndex("album_artist"));
                                                String path = trackCursor.getString(trackCursor.getColumnIndex("path"));
                                                // Writes a line such as "#EXTINF:215, Artist -
                                                // Title", followed by the track's path and a blank
                                                // line.
                                                bw.write("#EXTINF:" + duration + ", " + artist + " - " + title + "\n");
                                                bw.write(path + "\n\n");
                                            } while (trackCursor.moveToNext());
                                        }

                                        // Tell the MediaScanner about the file so it will get added to the database.
                                        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                                        ContentValues values = new ContentValues();
                                        // Storing the path lets DeleteFilesWorker find and remove
                                        // this file once the playlist is deselected.
                                        values.put("path", file.getPath());
                                        Uri updateUri = Uri.withAppendedPath(PlaylistsTable.CONTENT_URI, "no_notice/" + playlistId);
                                        resolver.update(updateUri, values, null, null);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure on one playlist is printed, and the loop moves on to the
                            // next playlist.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
