/*
 * Serves the music tables through content URIs: a static UriMatcher turns each path into a code,
 * getTableName turns that code into a table, and each query, insert, update and delete method
 * swaps in a fixed selection for single-item paths before calling SQLite. All calls share one
 * writable database held in the static sDb, which getDatabase opens lazily. Any URI whose text
 * contains no_notice does the same work but sends no change notification and leaves query cursors
 * without a notification URI. Paths that were never registered throw IllegalArgumentException from
 * getTableName.
 */
package com.zalbebex.android.musicmate.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class MusicContentProvider extends ContentProvider {
    /**
     * The table interfaces build their CONTENT_URI values from this authority, so changing it
     * changes every table's URI.
     */
    public static final String AUTHORITY = "com.zalbebex.android.musicmate.MusicContent";
    /**
     * Codes are grouped by hundreds per table: the value ending in 0 is the whole table, the one
     * ending in 1 a single row, and the one ending in 2 a related listing.
     */
    private static final int ALBUMS = 100;
    private static final int ALBUM = 101;
    private static final int ALBUM_ARTISTS = 200;
    private static final int ALBUM_ARTIST = 201;
    private static final int GENRES = 300;
    private static final int GENRE = 301;
    private static final int PLAYLISTS = 400;
    private static final int PLAYLIST = 401;
    private static final int PLAYLIST_MEMBERS = 500;
    private static final int PLAYLIST_MEMBER = 501;
    private static final int TRACKS = 600;
    private static final int TRACK = 601;
    private static final int PLAYLIST_TRACKS = 402;
    private static final int ALBUM_ARTIST_ALBUMS = 202;
    private static final int GENRE_ALBUMS = 302;
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Shared by every provider instance and read outside the lock; volatile makes the value
     * written inside getDatabase visible to other threads.
     */
    private static volatile SQLiteDatabase sDb;

    private volatile MusicDatabaseHelper mDbHelper;

    static {
        // Each collection and item path is registered twice, with and without a no_notice segment,
        // so both forms yield the same code; # matches only numeric segments.
        sUriMatcher.addURI(AUTHORITY, "albums", ALBUMS);
        sUriMatcher.addURI(AUTHORITY, "albums/no_notice", ALBUMS);
        sUriMatcher.addURI(AUTHORITY, "albums/no_notice/#", ALBUM);
        sUriMatcher.addURI(AUTHORITY, "albums/#", ALBUM);
        sUriMatcher.addURI(AUTHORITY, "album_artists", ALBUM_ARTISTS);
        sUriMatcher.addURI(AUTHORITY, "album_artists/no_notice", ALBUM_ARTISTS);
        sUriMatcher.addURI(AUTHORITY, "album_artists/no_notice/#", ALBUM_ARTIST);
        sUriMatcher.addURI(AUTHORITY, "album_artists/#", ALBUM_ARTIST);
        // albums/albums/N resolves to ALBUM_ARTIST_ALBUMS, which query reads as the albums whose
        // album_artist_id is N.
        sUriMatcher.addURI(AUTHORITY, "albums/albums/#", ALBUM_ARTIST_ALBUMS);
        sUriMatcher.addURI(AUTHORITY, "genres", GENRES);
        sUriMatcher.addURI(AUTHORITY, "genres/no_notice", GENRES);
        sUriMatcher.addURI(AUTHORITY, "genres/no_notice/#", GENRE);
        sUriMatcher.addURI(AUTHORITY, "genres/#", GENRE);
        // tracks/albums/N resolves to GENRE_ALBUMS, which query answers from the tracks table
        // filtered on genre_id = N and grouped by album_sort.
        sUriMatcher.addURI(AUTHORITY, "tracks/albums/#", GENRE_ALBUMS);
        sUriMatcher.addURI(AUTHORITY, "playlists", PLAYLISTS);
        sUriMatcher.addURI(AUTHORITY, "playlists/no_notice", PLAYLISTS);
        sUriMatcher.addURI(AUTHORITY, "playlists/no_notice/#", PLAYLIST);
        sUriMatcher.addURI(AUTHORITY, "playlists/#", PLAYLIST);
        sUriMatcher.addURI(AUTHORITY, "playlists/tracks/#", PLAYLIST_TRACKS);
        sUriMatcher.addURI(AUTHORITY, "playlists/no_notice/tracks/#", PLAYLIST_TRACKS);
        sUriMatcher.addURI(AUTHORITY, "playlist_members", PLAYLIST_MEMBERS);
        sUriMatcher.addURI(AUTHORITY, "playlist_members/no_notice", PLAYLIST_MEMBERS);
        sUriMatcher.addURI(AUTHORITY, "playlist_members/no_notice/#", PLAYLIST_MEMBER);
        sUriMatcher.addURI(AUTHORITY, "playlist_members/#", PLAYLIST_MEMBER);
        sUriMatcher.addURI(AUTHORITY, "tracks", TRACKS);
        sUriMatcher.addURI(AUTHORITY, "tracks/no_notice", TRACKS);
        // Track ids may be non-numeric, hence the * forms; UriMatcher tries a node's children in
        // the order they were added, so the literal albums and no_notice segments registered
        // earlier are tried before *.
        sUriMatcher.addURI(AUTHORITY, "tracks/no_notice/#", TRACK);
        sUriMatcher.addURI(AUTHORITY, "tracks/no_notice/*", TRACK);
        sUriMatcher.addURI(AUTHORITY, "tracks/#", TRACK);
        sUriMatcher.addURI(AUTHORITY, "tracks/*", TRACK);
    }

    /**
     * Returns the shared database, or null until some provider call has gone through getDatabase.
     */
    public static SQLiteDatabase getDatabaseSingleton() {
        return sDb;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Called for its side effect of opening sDb, because the rest of the method uses the
        // static field directly.
        getDatabase();
        String tableName = getTableName(uri);
        // All rows go in one transaction, so if an exception escapes none of the writes is
        // committed.
        sDb.beginTransaction();
        try {
            int num = 0;
            // Tracks are upserted by song_id: rows already holding that song_id are updated,
            // otherwise a new row is inserted. Only the plain tracks and tracks/no_notice paths
            // take this branch.
            if (sUriMatcher.match(uri) == TRACKS) {
                for (ContentValues value : values) {
                    int update = sDb.update(tableName,
                            value,
                            "song_id = ?",
                            new String[]{value.getAsString("song_id")});
                    if (update == 0) {
                        if (sDb.insert(tableName, null, value) > -1) {
                            num++;
                        }
                    } else {
                        // num counts affected rows: an update touching two rows adds 2 and a
                        // failed insert (-1) adds nothing, so three values where one updates one
                        // row, one inserts and one insert fails give 2.
                        num += update;
                    }
                }
            } else {
                for (ContentValues value : values) {
                    // The other tables upsert by _id when the value supplies one and insert
                    // directly when it does not.
                    if (value.containsKey("_id")) {
                        int update = sDb.update(tableName,
                                value,
                                "_id = ?",
                                new String[]{value.getAsString("_id")});
                        if (update == 0) {
                            if (sDb.insert(tableName, null, value) > -1) {
                                num++;
                            }
                        } else {
                            num += update;
                        }
                    } else {
                        if (sDb.insert(tableName, null, value) > -1) {
                            num++;
                        }
                    }
                }
            }
            sDb.setTransactionSuccessful();
            // Listeners hear about the batch only when at least one row changed.
            if (num > 0 && shouldNotify(uri)) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return num;
        } finally {
            sDb.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // For single-item codes the caller's selection and arguments are replaced by a match on
        // the last path segment; collection codes pass them through unchanged.
        int count = 0;
        String tableName = getTableName(uri);
        if (TextUtils.isEmpty(tableName))
            return count;

        switch (sUriMatcher.match(uri)) {
            case ALBUM:
                // Matches either key, so albums/42 removes rows whose album_id is 42 as well as
                // rows whose _id is 42.
                selection = AlbumsTable.ALBUM_ID + " = ? OR " + AlbumsTable.ID + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case ALBUM_ARTIST:
            case GENRE:
            case PLAYLIST_MEMBER:
                // Album artists, genres and playlist members all name their key _id, so one
                // constant serves all three tables.
                selection = AlbumArtistsTable.ID + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case TRACK:
                // A track matches when either its source_id or its song_id equals the last path
                // segment.
                selection = "source_id = ? OR song_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case PLAYLIST:
                selection = "playlist_id = ? OR _id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
        }

        count = getDatabase().delete(tableName, selection, selectionArgs);

        if (count > 0 && shouldNotify(uri)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    private SQLiteDatabase getDatabase() {
        // The lock ensures only the first caller opens the writable database; every later caller
        // receives the same object.
        synchronized (MusicDatabaseHelper.class) {
            if (sDb == null) {
                sDb = new MusicDatabaseHelper(getContext()).getWritableDatabase();
            }
            return sDb;
        }
    }

    /**
     * Several codes share a table: the related listings read from the table they list, so
     * PLAYLIST_TRACKS and GENRE_ALBUMS both read tracks and ALBUM_ARTIST_ALBUMS reads albums.
     */
    private String getTableName(Uri uri) {
        String tableName = "";
        switch (sUriMatcher.match(uri)) {
            case ALBUM:
            case ALBUMS:
                tableName = AlbumsTable.TABLE_NAME;
                break;
            case ALBUM_ARTIST:
            case ALBUM_ARTISTS:
                tableName = AlbumArtistsTable.TABLE_NAME;
                break;
            case ALBUM_ARTIST_ALBUMS:
                tableName = AlbumsTable.TABLE_NAME;
                break;
            case GENRE:
            case GENRES:
                tableName = GenresTable.TABLE_NAME;
                break;
            case GENRE_ALBUMS:
                tableName = TracksTable.TABLE_NAME;
                break;
            case PLAYLIST:
            case PLAYLISTS:
                tableName = PlaylistsTable.TABLE_NAME;
                break;
            case PLAYLIST_TRACKS:
                tableName = TracksTable.TABLE_NAME;
                break;
            case PLAYLIST_MEMBER:
            case PLAYLIST_MEMBERS:
                tableName = PlaylistMembersTable.TABLE_NAME;
                break;
            case TRACK:
            case TRACKS:
                tableName = TracksTable.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return tableName;
    }

    /**
     * Only the genre collection differs from getTableName: it becomes an inner join with tracks,
     * so genres with no track are left out of query results.
     */
    private String getTableNameForQuery(Uri uri) {
        String tableName = "";
        switch (sUriMatcher.match(uri)) {
            case GENRES:
                tableName = GenresTable.TABLE_NAME + " INNER JOIN tracks ON " +
                        GenresTable.TABLE_NAME + "." + GenresTable.ID + " = tracks.genre_id";
                break;
            default:
                tableName = getTableName(uri);
                break;
        }
        return tableName;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Null or empty values give a null result instead of inserting a row of column defaults.
        if (values == null || values.size() == 0)
            return null;
        Uri rowUri = null;
        String tableName = getTableName(uri);
        if (TextUtils.isEmpty(tableName)) {
            return rowUri;
        } else {
            long rowId = getDatabase().insert(tableName, null, values);
            // SQLiteDatabase.insert returns -1 on failure; on success the row id is appended, so
            // inserting into albums with row id 17 gives albums/17.
            if (rowId > 0) {
                rowUri = ContentUris.withAppendedId(uri, rowId);
            }
        }

        if (rowUri != null && shouldNotify(uri)) {
            // The notification goes to the new row's URI rather than to the URI the caller passed
            // in.
            getContext().getContentResolver().notifyChange(rowUri, null);
        }
        return rowUri;
    }

    @Override
    public boolean onCreate() {
        // The database is not opened here; getDatabase opens it on first use.
        mDbHelper = new MusicDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // groupBy stays null except for the two album listings and the genre collection.
        String groupBy = null;
        String tableName = getTableNameForQuery(uri);
        if (TextUtils.isEmpty(tableName))
            return null;
        switch (sUriMatcher.match(uri)) {
            case ALBUM:
                selection = AlbumsTable.ALBUM_ID + " = ? OR " + AlbumsTable.ID + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case ALBUM_ARTIST:
            case GENRE:
            case PLAYLIST_MEMBER:
                selection = AlbumArtistsTable.ID + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case ALBUM_ARTIST_ALBUMS:
                // Grouping on album_sort collapses rows sharing that value, giving one row per
                // album for the artist.
                groupBy = AlbumsTable.ALBUM_SORT;
                selection = AlbumsTable.ALBUM_ARTIST_ID + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case GENRE_ALBUMS:
                groupBy = AlbumsTable.ALBUM_SORT;
                selection = "genre_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case PLAYLIST:
                selection = "playlist_id = ? OR _id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case PLAYLIST_TRACKS:
                // Playlist tracks are the tracks whose song_id appears in playlist_members under
                // the given playlist_id; playlists/tracks/7 returns each track listed in playlist
                // 7 once, however often it is listed.
                selection = "song_id IN (SELECT DISTINCT " + PlaylistMembersTable.SONG_ID + " FROM " +
                        PlaylistMembersTable.TABLE_NAME + " WHERE " + PlaylistMembersTable.PLAYLIST_ID + " = ?" + ")";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case TRACK:
                selection = "source_id = ? OR song_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
        }
        // Grouping by genres._id turns the genre-to-track join back into one row per genre.
        if (sUriMatcher.match(uri) == GENRES)
            groupBy = GenresTable.TABLE_NAME + "." + GenresTable.ID;

        cursor = getDatabase().query(tableName, projection, selection, selectionArgs, groupBy, null, sortOrder);

        if (shouldNotify(uri)) {
            // Observers of the returned cursor are told whenever a change is later notified for
            // this URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    private boolean shouldNotify(Uri uri) {
        // A plain substring test on the whole URI string, so no_notice anywhere in it suppresses
        // notifications.
        return !uri.toString().contains("no_notice");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        // Null or empty values return 0 without touching the database.
        if (values == null || values.size() == 0)
            return count;
        String tableName = getTableName(uri);
        if (TextUtils.isEmpty(tableName))
            return count;

        switch (sUriMatcher.match(uri)) {
            case ALBUM:
                selection = AlbumsTable.ALBUM_ID + " = ? OR " + AlbumsTable.ID + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case ALBUM_ARTIST:
            case GENRE:
            case PLAYLIST_MEMBER:
                selection = AlbumArtistsTable.ID + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case TRACK:
                selection = "source_id = ? OR song_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case PLAYLIST:
                selection = "playlist_id = ? OR _id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            // Updating playlists/tracks/N changes every track listed in playlist N, through the
            // same subquery query uses.
            case PLAYLIST_TRACKS:
                selection = "song_id IN (SELECT DISTINCT " + PlaylistMembersTable.SONG_ID + " FROM " +
                        PlaylistMembersTable.TABLE_NAME + " WHERE " + PlaylistMembersTable.PLAYLIST_ID + " = ?" + ")";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
        }

        count = getDatabase().update(tableName, values, selection, selectionArgs);

        if (count > 0 && shouldNotify(uri)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

}
