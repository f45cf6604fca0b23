/*
 * Robolectric tests of playlist files and file cleanup, checked against the content providers and
 * the storage location. The first test ticks a playlist, runs the downloader and checks the
 * written m3u and the paths stored in TracksTable and PlaylistsTable. It then unticks the playlist
 * and runs DeletePlaylistFileWorker and DeleteFilesWorker. The second test writes a song file and
 * a playlist file before install and checks that launch links them to their rows. tickPlaylist()
 * updates a playlist and its tracks through the no_notice URIs, and row() reads one row as
 * strings.
 */
package com.zalbebex.android.musicmate.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.zalbebex.android.musicmate.content.PlaylistsTable;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.services.DownloaderIntentService;
import com.zalbebex.android.musicmate.util.FilepathUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class FileUpkeepTest {
    @Rule
    public final Phone phone = new Phone();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void playlistIsWrittenWhenCompleteAndUntickingDeletesFiles() throws Exception {
        phone.install();
        phone.launch();
        tickPlaylist(602, true);
        // After the ticks, the downloader is queued by hand and runQueued lets it finish both the
        // tracks and the m3u.
        DownloaderIntentService.enqueueWork(context, new Intent(context, DownloaderIntentService.class));
        phone.runQueued();

        File m3u = new File(FilepathUtils.prepStorageLocation(context), "playlists/Quiet Evening.m3u");
        String text = new String(Files.readAllBytes(m3u.toPath()));
        String[] paths = new String[3];
        long[] songs = {5001, 5002, 5006};
        for (int i = 0; i < 3; i++) {
            paths[i] = row(TracksTable.CONTENT_URI, "song_id = ?", String.valueOf(songs[i])).getAsString("path");
            // Each stored path must be an existing file and sit on its own line in the m3u, since
            // the surrounding newlines rule out a match inside a longer path. The m3u text is the
            // assert message, so a failure shows the file.
            assertTrue(text, new File(paths[i]).isFile() && text.contains("\n" + paths[i] + "\n"));
        }
        // Once the m3u is written, the playlist row stores its path.
        assertEquals(m3u.getPath(), row(PlaylistsTable.CONTENT_URI, "playlist_id = 602").getAsString("path"));

        // A playlist file that only DeletePlaylistFileWorker removes keeps its deletion when
        // another playlist is unticked right after.
        File other = new File(m3u.getParentFile(), "Road Trip.m3u");
        Files.write(other.toPath(), new byte[]{1});
        // Road Trip's deletion is queued first, then Quiet Evening's, then DeleteFilesWorker, and
        // a single runQueued runs them all. Both m3u files and every downloaded track must be gone
        // afterwards.
        tickPlaylist(602, false);
        DeletePlaylistFileWorker.enqueueWork(context, "Road Trip");
        DeletePlaylistFileWorker.enqueueWork(context, "Quiet Evening");
        DeleteFilesWorker.enqueueWork(context);
        phone.runQueued();
        assertFalse(m3u.exists() || other.exists());
        for (String path : paths) {
            assertFalse(path, new File(path).exists());
        }
    }

    @Test
    public void filesOnDiskAreFoundAgain() throws Exception {
        // The files are written before install, so launch finds them already on disk; the "2_01"
        // name follows the disc-and-track naming rule.
        File root = FilepathUtils.prepStorageLocation(context);
        File song = new File(root, "The Night Owls/City Nights/2_01-Last Call.mp3");
        File playlist = new File(root, "playlists/Road Trip.m3u");
        for (File file : new File[]{song, playlist}) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{1});
        }
        phone.install();
        phone.launch();

        // Song 5007 must be matched to the file by its path and marked complete, and playlist 601
        // matched to its m3u and marked selected, with both paths stored.
        ContentValues track = row(TracksTable.CONTENT_URI, "song_id = 5007");
        assertEquals("1", track.getAsString("complete"));
        assertEquals(song.getPath(), track.getAsString("path"));
        ContentValues list = row(PlaylistsTable.CONTENT_URI, "playlist_id = 601");
        assertEquals("1", list.getAsString("selected"));
        assertEquals(playlist.getPath(), list.getAsString("path"));
    }

    /** Ticks or unticks a playlist as the Playlists page's checkbox does. */
    private void tickPlaylist(long id, boolean selected) {
        ContentValues values = new ContentValues();
        values.put("selected", selected);
        context.getContentResolver().update(Uri.withAppendedPath(PlaylistsTable.CONTENT_URI, "no_notice/" + id), values, null, null);
        // values still holds selected, so the tracks get both selected and complete = false;
        // unticking therefore also clears complete.
        values.put("complete", false);
        context.getContentResolver().update(Uri.withAppendedPath(PlaylistsTable.CONTENT_URI, "no_notice/tracks/" + id), values, null, null);
    }

    /**
     * Returns the first matching row as strings and fails if none matches. args fill "?"
     * placeholders, or are left empty when where holds its values inline.
     */
    private ContentValues row(Uri uri, String where, String... args) {
        try (Cursor c = context.getContentResolver().query(uri, null, where, args, null)) {
            assertTrue(c.moveToFirst());
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }
}
