/*
 * Shows the tracks of one playlist, with the playlist's name as a dialog title, by running two
 * loaders against the playlists content URI. Loader 0 is started by the parent's onViewCreated; it
 * queries the "tracks/<id>" path and fills the list through the parent's onLoadFinished. Loader 1
 * is started here and reads only the name row. The playlist id must be set with setPlaylistId
 * before the view is created, or come from saved state, because both loaders build their URIs from
 * it.
 */
package com.zalbebex.android.musicmate.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.content.PlaylistsTable;

public class PlaylistTracksListFragment extends TracksListFragment {
    private long mPlaylistId;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 0 is the tracks loader the parent starts. For playlist 42 the URI gains the path
        // tracks/42, and the rows use the parent's track columns.
        if (id == 0) {
            Uri contentUri = Uri.withAppendedPath(PlaylistsTable.CONTENT_URI, "tracks/" + mPlaylistId);
            return new CursorLoader(getContext(), contentUri, sColumns, null, null, null);
        }
        // Any other id reads the single playlist row, and only its name.
        Uri contentUri = Uri.withAppendedPath(PlaylistsTable.CONTENT_URI, String.valueOf(mPlaylistId));
        String[] columns = new String[]{"playlist_name"};
        return new CursorLoader(getContext(), contentUri, columns, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the tracks result reaches the adapter. The name cursor is read once here and not
        // kept.
        if (loader.getId() == 0) {
            super.onLoadFinished(loader, data);
        } else if (data != null && data.moveToFirst()) {
            String title = data.getString(data.getColumnIndex("playlist_name"));
            // An empty name hides the title area rather than showing a blank title.
            if (TextUtils.isEmpty(title)) {
                mDialogTitleWrapper.setVisibility(View.GONE);
            } else {
                mDialogTitle.setTitle(title);
                mDialogTitle.setSubtitle(R.string.text_songs_title);
                mDialogTitleWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("playlist_id", mPlaylistId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A saved id comes first, so a dialog that the system restores lists the same playlist.
        if (savedInstanceState != null && savedInstanceState.containsKey("playlist_id")) {
            mPlaylistId = savedInstanceState.getLong("playlist_id");
        }
        super.onViewCreated(view, savedInstanceState);

        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    public void setPlaylistId(long playlistId) {
        mPlaylistId = playlistId;
    }
}
