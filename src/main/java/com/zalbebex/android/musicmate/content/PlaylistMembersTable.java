/*
 * Defines the playlist_members link table, which pairs a playlist_id with a song_id, together with
 * its creation SQL and content URI.
 */
package com.zalbebex.android.musicmate.content;

import android.net.Uri;

public interface PlaylistMembersTable {

	static final String TABLE_NAME = "playlist_members";
	/**
	 * With foreign keys switched on by the helper, deleting a playlist or a track also deletes the
	 * member rows that point at it; _id carries no uniqueness here.
	 */
	static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ PlaylistMembersTable.TABLE_NAME + " (_id INTEGER, "
			+ PlaylistMembersTable.PLAYLIST_ID + " INTEGER, "
			+ PlaylistMembersTable.SONG_ID + " TEXT, "
			+ PlaylistMembersTable.UPDATED + " INTEGER DEFAULT 0, "
			+ "FOREIGN KEY (" + PlaylistMembersTable.PLAYLIST_ID + ") REFERENCES playlists (playlist_id) ON DELETE CASCADE, " 
			+  "FOREIGN KEY (" + PlaylistMembersTable.SONG_ID + ") REFERENCES tracks (song_id) ON DELETE CASCADE)";
	public static final String PLAYLIST_ID = "playlist_id";
	public static final String ID = "_id";
	public static final String SONG_ID = "song_id";
	public static final String UPDATED = "updated";

	public static final Uri CONTENT_URI = Uri.parse("content://" + MusicContentProvider.AUTHORITY + "/" + TABLE_NAME);
}
