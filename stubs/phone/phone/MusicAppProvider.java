/*
 * Stand-in for the phone's music app (a host program): the content provider that the app
 * mirrors, answering account, album, artists, audio, playlists, genres and
 * playlists/<id>/members from a MusicLibrary, in the columns asked for.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MusicAppProvider extends ContentProvider {
    public static final String AUTHORITY = "com.google.android.music.MusicContent";

    static volatile MusicLibrary sLibrary;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Selection, its arguments and the sort order are ignored, so each path returns all of its
     * rows in library order, where a ContentProvider is expected to filter and sort by them; with
     * no projection the columns are the first row's keys, or just _id when there are no rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MusicLibrary library = sLibrary;
        List<String> path = uri.getPathSegments();
        if (library == null || path.isEmpty()) {
            throw new IllegalStateException("The music app is not running");
        }
        List<Map<String, Object>> rows;
        switch (path.get(0)) {
            case "account":
                rows = new ArrayList<>();
                if (!library.account.isEmpty()) {
                    rows.add(Collections.singletonMap("account", library.account));
                }
                break;
            case "album":
                rows = library.albums();
                break;
            case "artists":
                rows = library.artists();
                break;
            case "audio":
                rows = library.audio();
                break;
            case "genres":
                rows = library.genres();
                break;
            case "playlists":
                rows = path.size() == 3 && path.get(2).equals("members")
                        ? library.members(Long.parseLong(path.get(1)))
                        : library.playlistRows();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String[] columns = projection;
        if (columns == null) {
            columns = rows.isEmpty() ? new String[]{"_id"} : rows.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
