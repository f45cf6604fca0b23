package com.zalbebex.android.musicmate.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MusicDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade on existing installs.
     */
    private static final int DB_VERSION = 4;

    private static final String DATABASE_NAME = "importer.db";

    public MusicDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Foreign-key enforcement is per connection and off by default in SQLite. Without it, the
        // ON DELETE CASCADE in playlist_members does nothing. onConfigure runs on every open,
        // before onCreate and onUpgrade.
        db.execSQL("PRAGMA foreign_keys = 'ON'");
        // Makes LIKE ignore ASCII case.
        db.execSQL("PRAGMA case_sensitive_like = 'OFF'");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(AlbumArtistsTable.CREATE_TABLE_SQL);
        db.execSQL(AlbumsTable.CREATE_TABLE_SQL);
        db.execSQL(GenresTable.CREATE_TABLE_SQL);
        // playlist_id must stay UNIQUE because it is the parent key of playlist_members.
        db.execSQL("CREATE TABLE IF NOT EXISTS playlists (_id INTEGER, path TEXT, playlist_name TEXT COLLATE NOCASE, playlist_id INTEGER UNIQUE ON CONFLICT IGNORE NOT NULL ON CONFLICT IGNORE, playlist_name_sort TEXT, selected INTEGER DEFAULT 0, updated INTEGER DEFAULT 0)");
        // A track lacking song_id or source_id, or repeating either, is dropped without error.
        // song_id must stay UNIQUE because playlist_members references it.
        db.execSQL("CREATE TABLE IF NOT EXISTS tracks (album_artist TEXT COLLATE NOCASE, album_artist_art_url TEXT, album_artist_id INTEGER, album_artist_sort TEXT, album_art_url TEXT, album_id INTEGER, album_sort TEXT, album TEXT COLLATE NOCASE, artist_id INTEGER, artist TEXT COLLATE NOCASE, compilation INTEGER DEFAULT 0, complete INTEGER DEFAULT 0, composer TEXT, disc_count INTEGER DEFAULT 0, disc_number INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, error_count INTEGER DEFAULT 0, explicit INTEGER DEFAULT 0, genre TEXT COLLATE NOCASE, genre_id INTEGER, _id INTEGER, path TEXT, selected INTEGER DEFAULT 0, size INTEGER DEFAULT 0, song_id INTEGER UNIQUE ON CONFLICT IGNORE NOT NULL ON CONFLICT IGNORE, source_id TEXT UNIQUE ON CONFLICT IGNORE NOT NULL ON CONFLICT IGNORE, title TEXT COLLATE NOCASE, title_sort TEXT, track_count INTEGER, track_number INTEGER, updated INTEGER DEFAULT 0,year INTEGER)");
        db.execSQL(PlaylistMembersTable.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps chain, so a version-1 database passes through every later step.
        if (oldVersion == 1) {
            upgradeFrom1to2(db);
            oldVersion = 2;
        }
        if (oldVersion == 2) {
            upgradeFrom2to3(db);
            oldVersion = 3;
        }
        if (oldVersion == 3) {
            upgradeFrom3to4(db);
        }
    }

    private void upgradeFrom1to2(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS downloadqueue");
        db.execSQL("DROP TABLE IF EXISTS playlistmembers");
        db.execSQL("DROP TABLE IF EXISTS selectedalbumartists");
        db.execSQL("DROP TABLE IF EXISTS selectedalbums");
        db.execSQL("DROP TABLE IF EXISTS selectedgenres");
        db.execSQL("DROP TABLE IF EXISTS selectedplaylists");
        db.execSQL("DROP TABLE IF EXISTS selectedsongs");
    }

    private void upgradeFrom2to3(SQLiteDatabase db) {
        upgradeFrom1to2(db);
        // IF NOT EXISTS leaves existing tables with their current columns; only missing tables are
        // created.
        onCreate(db);
    }

    private void upgradeFrom3to4(SQLiteDatabase db) {
        upgradeFrom1to2(db);
        onCreate(db);
    }

}
