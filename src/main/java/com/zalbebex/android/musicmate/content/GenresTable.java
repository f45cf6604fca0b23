/*
 * Names the genres table, its columns and its content URI; the provider joins it to tracks on
 * genre_id when listing genres.
 */
package com.zalbebex.android.musicmate.content;

import android.net.Uri;

public interface GenresTable {

	static final String TABLE_NAME = "genres";
	/**
	 * A duplicate _id is ignored on insert instead of failing, and genre names compare without
	 * regard to case.
	 */
	static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ GenresTable.TABLE_NAME
			+ " (genre_name TEXT COLLATE NOCASE, _id INTEGER UNIQUE ON CONFLICT IGNORE, selected INTEGER DEFAULT 0, updated INTEGER DEFAULT 0)";

	public static final String GENRE_NAME = "genre_name";
	public static final String ID = "_id";
	public static final String SELECTED = "selected";
	public static final String UPDATED = "updated";

	public static final Uri CONTENT_URI = Uri.parse("content://" + MusicContentProvider.AUTHORITY + "/" + TABLE_NAME);
}
