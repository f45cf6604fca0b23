/*
 * Deletes a single playlist's .m3u file by name from the "playlists" folder and then removes that
 * folder if it is left empty. enqueueWork passes the name as input data and delays the run by
 * three seconds, and doWork reads the name back from the stored WorkerParameters.
 */
package com.zalbebex.android.musicmate.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalbebex.android.musicmate.util.FilepathUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class DeletePlaylistFileWorker extends Worker {
    private static final String TAG = DeletePlaylistFileWorker.class.getSimpleName();

    /**
     * With REPLACE, enqueuing the same name again within the delay cancels the pending run and
     * starts a new three-second wait.
     */
    public static void enqueueWork(Context context, String name) {
        Data input = new Data.Builder()
                .putString("name", name)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(DeletePlaylistFileWorker.class)
                .setInputData(input)
                .setInitialDelay(3, TimeUnit.SECONDS)
                .build();
        // Unique for each playlist, so deleting a second playlist does not replace the first's work.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(TAG + ":" + name, ExistingWorkPolicy.REPLACE, work);
    }

    private final Context mContext;
    /**
     * Kept so doWork can read the input data.
     */
    private final WorkerParameters mParams;

    public DeletePlaylistFileWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        mContext = context;
        mParams = params;
    }

    /**
     * Walks subfolders first, then tries to delete the folder itself; File.delete succeeds only on
     * empty folders, so a playlists folder that still holds other files stays.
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
        File dir = FilepathUtils.prepStorageLocation(mContext);
        // With no storage location there is nothing to delete, so the run reports success and is
        // not retried.
        if (dir == null) return Result.success();
        File playlistsDir = new File(dir, "playlists");
        // A missing or unwritable playlists folder skips the deletion.
        if (playlistsDir.exists() && playlistsDir.canWrite()) {
            Data data = mParams.getInputData();
            String name = data.getString("name");
            // A name of "Road Trip" resolves to playlists/Road Trip.m3u, the same name
            // CreatePlaylistsWorker writes.
            File file = new File(playlistsDir, name + ".m3u");
            //noinspection ResultOfMethodCallIgnored
            file.delete();


            // Attempt to delete any empty directories left behind due to the files just deleted.
            cleanUpEmptyDirectories(playlistsDir);
        }
        // Reports success whether or not a file was found.
        return Result.success();
    }
}
