package com.zalbebex.android.musicmate.services;

import android.database.Cursor;

/**
 * One song, read from a row of the tracks table.
 */
public class Track {
    private long mSongId;
    private String mSourceId = "";
    private String mTitle = "";
    private String mAlbum = "";
    private String mAlbumArtist = "";
    private int mDiscCount;
    private int mDiscNumber;
    private int mTrackNumber;

    /**
     * Fills this track from the cursor's current row; columns the cursor lacks keep their
     * defaults.
     */
    public void fromCursor(Cursor cursor) {
        mSongId = getLong(cursor, "song_id");
        mSourceId = getString(cursor, "source_id");
        mTitle = getString(cursor, "title");
        mAlbum = getString(cursor, "album");
        mAlbumArtist = getString(cursor, "album_artist");
        mDiscCount = (int) getLong(cursor, "disc_count");
        mDiscNumber = (int) getLong(cursor, "disc_number");
        mTrackNumber = (int) getLong(cursor, "track_number");
    }

    private static long getLong(Cursor cursor, String column) {
        final int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    private static String getString(Cursor cursor, String column) {
        final int index = cursor.getColumnIndex(column);
        final String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }

    public long getSongId() {
        return mSongId;
    }

    public String getSourceId() {
        return mSourceId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getAlbumArtist() {
        return mAlbumArtist;
    }

    public int getDiscCount() {
        return mDiscCount;
    }

    public int getDiscNumber() {
        return mDiscNumber;
    }

    public int getTrackNumber() {
        return mTrackNumber;
    }
}
