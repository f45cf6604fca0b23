/*
 * Checks that launching MainActivity copies the phone's music library into the content provider
 * tables. It also checks that launching runs the WorkManager chain that ends with
 * CreatePlaylistsWorker. A second test checks that resuming after a library change removes the
 * deleted song from the tracks and playlist members, and that the loaders are torn down
 * afterwards. Every check reads rows through list, which turns a whole table or column into one
 * string, so each expectation is a single string comparison.
 */
package com.zalbebex.android.musicmate.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.loader.app.LoaderManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zalbebex.android.musicmate.content.AlbumArtistsTable;
import com.zalbebex.android.musicmate.content.AlbumsTable;
import com.zalbebex.android.musicmate.content.GenresTable;
import com.zalbebex.android.musicmate.content.PlaylistMembersTable;
import com.zalbebex.android.musicmate.content.PlaylistsTable;
import com.zalbebex.android.musicmate.content.TracksTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class LibrarySyncTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * Queries a single column and sorts by that same column, so the output order does not depend
     * on insertion order. The column may be an SQL expression such as a || '/' || b. A comma goes
     * only between values, so no rows gives "". A null where means every row.
     */
    private static String list(Uri uri, String column, String where, String... args) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{column}, where, args, column)) {
            while (c.moveToNext()) {
                out.append(out.length() > 0 ? "," : "").append(c.getString(0));
            }
        }
        return out.toString();
    }

    /**
     * Song ids of one playlist's member rows, sorted by song_id; for example, after launch
     * members(601) gives "5005,5008,5011,5012".
     */
    private static String members(int playlist) {
        return list(PlaylistMembersTable.CONTENT_URI, "song_id", "playlist_id = ?", String.valueOf(playlist));
    }

    @Test
    public void launchMirrorsTheLibraryAndRunsTheWorkerChain() throws Exception {
        phone.install();
        phone.launch();

        assertEquals("101,102,103,104", list(AlbumsTable.CONTENT_URI, "album_id", null));
        // Concatenating the title, the album artist id and the explicit flag checks three fields
        // of one row in a single comparison.
        assertEquals("Rust & Bone/203/1", list(AlbumsTable.CONTENT_URI,
                "album_title || '/' || album_artist_id || '/' || explicit", "_id = 103"));
        assertEquals("Aurora Fields,Iron Valley,The Night Owls,Various Artists",
                list(AlbumArtistsTable.CONTENT_URI, "album_artist_name", null));
        assertEquals("Ambient,Jazz,Pop,Rock", list(GenresTable.CONTENT_URI, "genre_name", null));
        // Songs 4 (empty source id) and 10 (all digits) are local only and skipped.
        assertEquals("5001,5002,5003,5005,5006,5007,5008,5009,5011,5012,5013",
                list(TracksTable.CONTENT_URI, "song_id", null));
        // Checks the title, disc number, disc count, source id and genre of song 5007 in one
        // string.
        assertEquals("Last Call/2/2/Tcn3/402", list(TracksTable.CONTENT_URI,
                "title || '/' || disc_number || '/' || disc_count || '/' || source_id || '/' || genre_id",
                "song_id = 5007"));
        assertEquals("Quiet Evening,Road Trip", list(PlaylistsTable.CONTENT_URI, "playlist_name", null));
        assertEquals("5005,5008,5011,5012", members(601));
        assertEquals("5001,5002,5006", members(602));

        // City Nights has no art: GetMissingArtworkWorker puts Last.fm's cover on it and its tracks.
        String cover = "http://127.0.0.1:18082/covers/The%20Night%20Owls%20-%20City%20Nights.png";
        // The cover is written to album 102 and to each of its three tracks, hence three copies
        // joined by commas.
        assertEquals(cover, list(AlbumsTable.CONTENT_URI, "album_art_url", "album_id = 102"));
        assertEquals(cover + "," + cover + "," + cover,
                list(TracksTable.CONTENT_URI, "album_art_url", "album_id = 102"));
        // Rust & Bone is unknown to Last.fm and stays without.
        assertEquals("103", list(AlbumsTable.CONTENT_URI, "album_id", "album_art_url IS NULL"));
        // The chain's last worker ran.
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("CreatePlaylistsWorker").get().get(0).getState());
    }

    @Test
    public void comingBackDropsASongTheLibraryNoLongerHas() {
        phone.install();
        ActivityController<MainActivity> main = phone.launch();
        // The expected lists below show that removing library song 12 drops track 5012.
        phone.library.removeSong(12);
        // The user leaves and comes back: onResume loads again (its loaders were dropped after 15 s).
        main.pause().stop().restart().resume();
        phone.runQueued();

        assertEquals("5001,5002,5003,5005,5006,5007,5008,5009,5011,5013",
                list(TracksTable.CONTENT_URI, "song_id", null));
        // Playlist 601 loses only 5012, and playlist 602 is unchanged.
        assertEquals("5005,5008,5011", members(601));
        assertEquals("5001,5002,5006", members(602));
        // 15 s after that resume every loader is gone, each playlist's members loader included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(LoaderManager.getInstance(main.get()).getLoader(5));
        assertNull(LoaderManager.getInstance(main.get()).getLoader(6));
    }
}
