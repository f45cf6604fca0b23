/*
 * Lists all tracks sorted by their sort-title column using one loader, id 0, whose cursor goes to
 * the adapter after the parent has seen it. PlaylistTracksListFragment extends this class,
 * overrides the query for id 0 and reads sColumns, which is package-visible.
 */
package com.zalbebex.android.musicmate.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zalbebex.android.musicmate.adapters.TracksCursorAdapter;
import com.zalbebex.android.musicmate.content.TracksTable;

public class TracksListFragment extends BaseListFragment implements TracksTable {
    static final String[] sColumns = new String[]{"_id", "song_id", "album_art_url", "title",
            "artist", "album", "genre", "selected"};

    @Override
    TracksCursorAdapter createAdapter() {
        return new TracksCursorAdapter(getContext());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getContext(), CONTENT_URI, sColumns, null, null, "title_sort");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        mAdapter.swapCursor(data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Subclasses that set their fields before calling super, as PlaylistTracksListFragment
        // does with its playlist id, have those fields in place when this loader's query is built.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
}
