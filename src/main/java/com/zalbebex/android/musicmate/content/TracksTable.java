/*
 * Gathers the tracks table's name, content URI, column names and creation SQL; the fragments use
 * these names in their selections and sort orders, while the schema sets types, collations and
 * defaults.
 */
package com.zalbebex.android.musicmate.content;

import android.net.Uri;

public interface TracksTable {
    String TABLE_NAME = "tracks";
    Uri CONTENT_URI = Uri.parse("content://" + MusicContentProvider.AUTHORITY + "/" + TABLE_NAME);

    String ALBUM_ARTIST = "album_artist";
    String ALBUM_ARTIST_ART_URL = "album_artist_art_url";
    String ALBUM_ARTIST_ID = "album_artist_id";
    String ALBUM_ARTIST_SORT = "album_artist_sort";
    String ALBUM = "album";
    String ALBUM_ART_URL = "album_art_url";
    String ALBUM_ID = "album_id";
    String ALBUM_SORT = "album_sort";
    String ARTIST = "artist";
    String ARTIST_ID = "artist_id";
    String COMPILATION = "compilation";
    String COMPOSER = "composer";
    /**
     * The download lists split on this flag: selected = 1 AND complete = 0 is pending, complete =
     * 1 is finished.
     */
    String COMPLETE = "complete";
    String DISC_COUNT = "disc_count";
    String DISC_NUMBER = "disc_number";
    String DURATION = "duration";
    String ERROR_CODE = "error_code";
    String ERROR_COUNT = "error_count";
    String EXPLICIT = "explicit";
    String GENRE = "genre";
    String GENRE_ID = "genre_id";
    String ID = "_id";
    String PATH = "path";
    String SELECTED = "selected";
    String SIZE = "size";
    String SONG_ID = "song_id";
    String SOURCE_ID = "source_id";
    String TITLE = "title";
    String TITLE_SORT = "title_sort";
    String TRACK_COUNT = "track_count";
    String TRACK_NUMBER = "track_number";
    String UPDATED = "updated";
    String YEAR = "year";

    /**
     * A row whose song_id or source_id is null or matches an existing row is dropped without
     * error, so inserting the same track twice keeps the first copy unchanged. Title, artist,
     * album, album artist and genre compare case-insensitively, while the _sort columns the lists
     * order by use SQLite's default binary order. Flags and counts default to 0; track_count,
     * track_number and year have no default and stay null when not given.
     */
    String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            ALBUM_ARTIST + " TEXT COLLATE NOCASE, " +
            ALBUM_ARTIST_ART_URL + " TEXT, " +
            ALBUM_ARTIST_ID + " INTEGER, " +
            ALBUM_ARTIST_SORT + " TEXT, " +
            ALBUM_ART_URL + " TEXT, " +
            ALBUM_ID + " INTEGER, " +
            ALBUM_SORT + " TEXT, " +
            ALBUM + " TEXT COLLATE NOCASE, " +
            ARTIST_ID + " INTEGER, " +
            ARTIST + " TEXT COLLATE NOCASE, " +
            COMPILATION + " INTEGER DEFAULT 0, " +
            COMPLETE + " INTEGER DEFAULT 0, " +
            COMPOSER + " TEXT, " +
            DISC_COUNT + " INTEGER DEFAULT 0, " +
            DISC_NUMBER + " INTEGER DEFAULT 0, " +
            DURATION + " INTEGER DEFAULT 0, " +
            ERROR_CODE + " INTEGER DEFAULT 0, " +
            ERROR_COUNT + " INTEGER DEFAULT 0, " +
            EXPLICIT + " INTEGER DEFAULT 0, " +
            GENRE + " TEXT COLLATE NOCASE, " +
            GENRE_ID + " INTEGER, " +
            ID + " INTEGER, " +
            PATH + " TEXT, " +
            SELECTED + " INTEGER DEFAULT 0, " +
            SIZE + " INTEGER DEFAULT 0, " +
            SONG_ID + " INTEGER UNIQUE ON" +
            " CONFLICT IGNORE NOT NULL ON CONFLICT IGNORE, " +
            SOURCE_ID + " TEXT UNIQUE ON CONFLICT IGNORE" +
            " NOT NULL ON CONFLICT IGNORE, " +
            TITLE + " TEXT COLLATE NOCASE, " +
            TITLE_SORT + " TEXT, " +
            TRACK_COUNT + " INTEGER, " +
            TRACK_NUMBER + " INTEGER, " +
            UPDATED + " INTEGER DEFAULT 0," +
            YEAR + " INTEGER" +
            ")";
}
