/*
 * Lists all playlists sorted by their sort-name column, and opens a playlist's tracks in a dialog
 * when one is tapped. Loader 0 is started once the view exists, and its cursor is handed to the
 * adapter after the parent has seen it.
 */
package com.zalbebex.android.musicmate.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zalbebex.android.musicmate.adapters.PlaylistsCursorAdapter;
import com.zalbebex.android.musicmate.content.PlaylistsTable;

public class PlaylistsListFragment extends BaseListFragment implements PlaylistsTable {
    private static final String[] sColumns = new String[]{"_id", "playlist_id", "playlist_name",
            "selected"};

    @Override
    PlaylistsCursorAdapter createAdapter() {
        return new PlaylistsCursorAdapter(getContext(), this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id is not checked, so every loader id gets this same query.
        return new CursorLoader(getContext(), CONTENT_URI, sColumns, null, null, "playlist_name_sort");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's id becomes the playlist id. It must be set before show so that the
        // dialog's loaders query that playlist.
        PlaylistTracksListFragment fragment = new PlaylistTracksListFragment();
        fragment.setPlaylistId(id);
        fragment.show(getChildFragmentManager(), "playlist_tracks");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        mAdapter.swapCursor(data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
}
