/*
 * Gathers the playlists table's name, content URI, column names and creation SQL, so the provider
 * and the list queries use the same strings.
 */
package com.zalbebex.android.musicmate.content;

import android.net.Uri;

public interface PlaylistsTable {
    String TABLE_NAME = "playlists";
    Uri CONTENT_URI = Uri.parse("content://" + MusicContentProvider.AUTHORITY + "/" + TABLE_NAME);

    String ID = "_id";
    String PATH = "path";
    String PLAYLIST_NAME = "playlist_name";
    String PLAYLIST_NAME_SORT = "playlist_name_sort";
    String PLAYLIST_ID = "playlist_id";
    String SELECTED = "selected";
    String UPDATED = "updated";

    /**
     * An insert whose playlist_id is null or already present is skipped without error, keeping the
     * first row; playlist_name compares case-insensitively.
     */
    String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            ID + " INTEGER, " +
            PATH + " TEXT, " +
            PLAYLIST_NAME + " TEXT COLLATE NOCASE, " +
            PLAYLIST_ID + " INTEGER UNIQUE ON" +
            " CONFLICT IGNORE NOT NULL ON CONFLICT IGNORE, " +
            PLAYLIST_NAME_SORT + " TEXT, " +
            SELECTED + " INTEGER DEFAULT 0, " +
            UPDATED + " INTEGER DEFAULT 0" +
            ")";
}
