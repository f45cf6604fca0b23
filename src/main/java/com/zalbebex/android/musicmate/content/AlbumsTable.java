/*
 * Defines the albums table: its column names, the SQL the database helper runs to create it, and
 * the content URI that the provider maps to it. Interface fields are implicitly public, static and
 * final, so the entries written without those modifiers are just as visible as the rest.
 */
package com.zalbebex.android.musicmate.content;

import android.net.Uri;

public interface AlbumsTable {
    static final String TABLE_NAME = "albums";
    /**
     * album_id is the key that counts here: an insert whose album_id is null or already present is
     * silently skipped, while _id is an ordinary column with no uniqueness. Artist and title
     * compare case-insensitively through NOCASE.
     */
    static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + AlbumsTable.TABLE_NAME
            + " ("
            + AlbumsTable.ALBUM_ART_URL
            + " TEXT, "
            + AlbumsTable.ALBUM_ARTIST
            + " TEXT COLLATE NOCASE, "
            + AlbumsTable.ALBUM_ARTIST_ART_URL
            + " TEXT, "
            + AlbumsTable.ALBUM_ARTIST_ID
            + " INTEGER, "
            + AlbumsTable.ALBUM_ARTIST_SORT
            + " TEXT, "
            + AlbumsTable.ALBUM_ID
            + " INTEGER UNIQUE ON CONFLICT IGNORE NOT NULL ON CONFLICT IGNORE, "
            + AlbumsTable.ALBUM_SORT + " TEXT, " + AlbumsTable.ALBUM_TITLE
            + " TEXT COLLATE NOCASE, " + AlbumsTable.ALBUM_YEAR + " INTEGER, "
            + AlbumsTable.EXPLICIT + " INTEGER DEFAULT 0, "
            + AlbumsTable.ID + " INTEGER, "
            + AlbumsTable.SELECTED + " INTEGER DEFAULT 0, "
            + AlbumsTable.UPDATED + " INTEGER DEFAULT 0" + ")";

    static final String ALBUM_ID = "album_id";
    static final String ALBUM_TITLE = "album_title";
    static final String ALBUM_ART_URL = "album_art_url";
    static final String ALBUM_ARTIST_ART_URL = "album_artist_art_url";
    static final String ALBUM_ARTIST = "album_artist";
    static final String ALBUM_ARTIST_ID = "album_artist_id";
    static final String ALBUM_YEAR = "album_year";
    public static final String EXPLICIT = "explicit";
    public static final String ID = "_id";
    public static final String SELECTED = "selected";
    public static final String ALBUM_ARTIST_SORT = "album_artist_sort";
    public static final String UPDATED = "updated";
    public static final String ALBUM_SORT = "album_sort";

    public static final Uri CONTENT_URI = Uri.parse("content://"
            + MusicContentProvider.AUTHORITY + "/" + TABLE_NAME);
}
