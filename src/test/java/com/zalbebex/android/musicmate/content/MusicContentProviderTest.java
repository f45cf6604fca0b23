/*
 * Tests the content provider through a ContentResolver. It covers the upsert rules of bulkInsert,
 * single-row URIs addressed by different keys, genres limited to those with songs, the album and
 * playlist-track sub-URIs, and no_notice URIs that send no change notification. row builds
 * ContentValues from key/value pairs, tracks seeds three tracks, and list joins one column sorted
 * by itself.
 */
package com.zalbebex.android.musicmate.content;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MusicContentProviderTest {
    @Rule
    public final Phone phone = new Phone();

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /** Values from "key", value, ... pairs. */
    private static ContentValues row(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * Joins the column's values with commas, sorted by that column; an empty result gives "".
     */
    private String list(Uri uri, String column) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = cr.query(uri, new String[]{column}, null, null, column)) {
            while (c.moveToNext()) {
                out.append(out.length() > 0 ? "," : "").append(c.getString(0));
            }
        }
        return out.toString();
    }

    /**
     * Song ids 11 to 13 with source ids Ta to Tc, titled A to C; their genres are 1, 1 and 3, so
     * genre 2 has no song.
     */
    private void tracks() {
        cr.bulkInsert(TracksTable.CONTENT_URI, new ContentValues[]{
                row("_id", 1, "song_id", 11, "source_id", "Ta", "title", "A", "genre_id", 1),
                row("_id", 2, "song_id", 12, "source_id", "Tb", "title", "B", "genre_id", 1),
                row("_id", 3, "song_id", 13, "source_id", "Tc", "title", "C", "genre_id", 3)});
    }

    private static Uri uri(Uri base, String path) {
        return Uri.withAppendedPath(base, path);
    }

    @Test
    public void bulkInsertUpsertsTracksBySongIdAndOtherRowsById() {
        tracks();
        // Same _id, other song_id: a new track; same song_id: the track is updated.
        assertEquals(2, cr.bulkInsert(TracksTable.CONTENT_URI, new ContentValues[]{
                row("_id", 1, "song_id", 14, "source_id", "Td", "title", "D"),
                row("_id", 9, "song_id", 12, "source_id", "Tb", "title", "B2")}));
        assertEquals("A,B2,C,D", list(TracksTable.CONTENT_URI, "title"));

        cr.bulkInsert(PlaylistsTable.CONTENT_URI, new ContentValues[]{row("_id", 5, "playlist_id", 5, "playlist_name", "P")});
        // For playlists the _id decides: the second row with _id 5 replaces the name P with Q and
        // returns a count of 1.
        assertEquals(1, cr.bulkInsert(PlaylistsTable.CONTENT_URI, new ContentValues[]{
                row("_id", 5, "playlist_id", 5, "playlist_name", "Q")}));
        assertEquals("Q", list(PlaylistsTable.CONTENT_URI, "playlist_name"));
    }

    @Test
    public void singleItemUrisFindTheirRow() {
        tracks();
        cr.insert(AlbumsTable.CONTENT_URI, row("_id", 3, "album_id", 103, "album_title", "X"));
        cr.insert(PlaylistsTable.CONTENT_URI, row("_id", 5, "playlist_id", 605, "playlist_name", "P"));

        // An album is found by album_id 103 or by _id 3, a track by source_id Tb or song_id 12,
        // and a playlist by playlist_id 605.
        assertEquals("X", list(uri(AlbumsTable.CONTENT_URI, "103"), "album_title"));
        assertEquals("X", list(uri(AlbumsTable.CONTENT_URI, "3"), "album_title"));
        assertEquals("B", list(uri(TracksTable.CONTENT_URI, "Tb"), "title"));
        assertEquals("B", list(uri(TracksTable.CONTENT_URI, "12"), "title"));
        assertEquals("P", list(uri(PlaylistsTable.CONTENT_URI, "605"), "playlist_name"));
    }

    @Test
    public void genresListOnlyGenresWithSongs() {
        tracks();
        cr.bulkInsert(GenresTable.CONTENT_URI, new ContentValues[]{
                row("_id", 1, "genre_name", "Rock"), row("_id", 2, "genre_name", "Jazz"), row("_id", 3, "genre_name", "Pop")});
        // Jazz, genre 2, has no track, so it is left out; the remaining genres come back sorted by
        // name.
        assertEquals("Pop,Rock", list(GenresTable.CONTENT_URI, "genre_name"));
    }

    @Test
    public void albumsOfAnArtistListThatArtistsAlbums() {
        cr.bulkInsert(AlbumsTable.CONTENT_URI, new ContentValues[]{
                row("_id", 1, "album_id", 1, "album_title", "X", "album_sort", "x", "album_artist_id", 7),
                row("_id", 2, "album_id", 2, "album_title", "Y", "album_sort", "y", "album_artist_id", 8),
                row("_id", 3, "album_id", 3, "album_title", "Z", "album_sort", "z", "album_artist_id", 7)});
        // albums/7 keeps only the rows with album_artist_id 7, which are X and Z.
        assertEquals("X,Z", list(uri(AlbumsTable.CONTENT_URI, "albums/7"), "album_title"));
    }

    @Test
    public void playlistTracksAreItsMembersSongs() {
        tracks();
        cr.insert(PlaylistsTable.CONTENT_URI, row("_id", 5, "playlist_id", 5, "playlist_name", "P"));
        cr.insert(PlaylistsTable.CONTENT_URI, row("_id", 6, "playlist_id", 6, "playlist_name", "Q"));
        cr.bulkInsert(PlaylistMembersTable.CONTENT_URI, new ContentValues[]{
                row("_id", 1, "playlist_id", 5, "song_id", 11), row("_id", 2, "playlist_id", 6, "song_id", 12),
                row("_id", 3, "playlist_id", 5, "song_id", 13)});
        // Playlist 5's members are songs 11 and 13, so tracks/5 gives their titles, A and C.
        assertEquals("A,C", list(uri(PlaylistsTable.CONTENT_URI, "tracks/5"), "title"));
    }

    @Test
    public void noNoticeUrisLeaveObserversAloneWhilePlainOnesNotify() {
        // A one-element array gives the anonymous observer a counter it can change. Registering
        // with descendants set to true means sub-URIs such as no_notice/Ta would count as well.
        int[] changes = {0};
        cr.registerContentObserver(TracksTable.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        ContentValues selected = row("selected", 1);
        tracks();
        // Inserting three rows in one bulkInsert produces a single notification.
        assertEquals(1, changes[0]);
        // Neither the no_notice update nor the no_notice insert raises the count.
        cr.update(uri(TracksTable.CONTENT_URI, "no_notice/Ta"), selected, null, null);
        cr.insert(uri(TracksTable.CONTENT_URI, "no_notice"), row("song_id", 15, "source_id", "Te"));
        assertEquals(1, changes[0]);
        // An update through a plain item URI notifies, so the count goes to 2.
        cr.update(uri(TracksTable.CONTENT_URI, "Tb"), selected, null, null);
        assertEquals(2, changes[0]);
    }
}
