/*
 * Opens the importer.db SQLite file, turns on foreign keys and case-insensitive LIKE for each
 * connection, creates the six tables, and moves older schema versions forward one step at a time.
 */
package com.zalbebex.android.musicmate.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MusicDatabaseHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 4;

    private static final String DATABASE_NAME = "importer.db";

    public MusicDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys = 'ON'");
        db.execSQL("PRAGMA case_sensitive_like = 'OFF'");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(AlbumArtistsTable.CREATE_TABLE_SQL);
        db.execSQL(AlbumsTable.CREATE_TABLE_SQL);
        db.execSQL(GenresTable.CREATE_TABLE_SQL);
        // Playlists and tracks are created before playlist_members, whose foreign keys point at
        // them.
        db.execSQL(PlaylistsTable.CREATE_TABLE_SQL);
        db.execSQL(TracksTable.CREATE_TABLE_SQL);
        db.execSQL(PlaylistMembersTable.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step raises oldVersion so the following step runs too; a version 1 database passes
        // through all three upgrades in turn.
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

    /**
     * Every CREATE statement uses IF NOT EXISTS, so tables already present keep their old columns
     * and only missing tables are added.
     */
    private void upgradeFrom2to3(SQLiteDatabase db) {
        upgradeFrom1to2(db);
        onCreate(db);
    }

    private void upgradeFrom3to4(SQLiteDatabase db) {
        upgradeFrom1to2(db);
        onCreate(db);
    }

}
