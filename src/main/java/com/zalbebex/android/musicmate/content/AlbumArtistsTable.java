/*
 * Names the album_artists table, its columns and its content URI, and holds the SQL that the
 * database helper runs to create it.
 */
package com.zalbebex.android.musicmate.content;

import android.net.Uri;

public interface AlbumArtistsTable {

	static final String TABLE_NAME = "album_artists";
	/**
	 * Names compare and sort without regard to ASCII case, and an insert whose _id repeats an
	 * existing row is ignored instead of raising an error.
	 */
	static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ AlbumArtistsTable.TABLE_NAME
			+ " (album_artist_name TEXT COLLATE NOCASE, album_artist_art_url TEXT, album_artist_sort TEXT, _id INTEGER UNIQUE ON CONFLICT IGNORE, selected INTEGER DEFAULT 0, updated INTEGER DEFAULT 0)";

	static final String ALBUM_ARTIST_NAME = "album_artist_name";
	static final String ALBUM_ARTIST_ART_URL = "album_artist_art_url";
	public static final String ID = "_id";
	public static final String SELECTED = "selected";
	public static final String UPDATED = "updated";
	public static final String ALBUM_ARTIST_SORT = "album_artist_sort";

	public static final Uri CONTENT_URI = Uri.parse("content://" + MusicContentProvider.AUTHORITY + "/" + TABLE_NAME);

}
