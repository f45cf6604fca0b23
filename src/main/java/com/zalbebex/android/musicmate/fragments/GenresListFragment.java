/*
 * Lists every genre by name and opens a child dialog with a genre's tracks when one is tapped.
 * Loader 0 starts after the base class builds the views, and each result goes to the adapter once
 * the base has stopped the refresh spinner.
 */
package com.zalbebex.android.musicmate.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zalbebex.android.musicmate.adapters.GenresCursorAdapter;
import com.zalbebex.android.musicmate.content.GenresTable;

public class GenresListFragment extends BaseListFragment
        implements GenresTable {
    /**
     * Each column carries the genres table prefix, and the sort order names genres.genre_name the
     * same way.
     */
    private static final String[] sColumns = {
            "genres._id",
            "genres.genre_name",
            "genres.selected"
    };

    @Override
    GenresCursorAdapter createAdapter() {
        return new GenresCursorAdapter(getContext(), this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GenreTracksListFragment frag = new GenreTracksListFragment();
        // The reported id is set before show because the dialog reads it when its view is created.
        frag.setGenreId(id);
        frag.show(getChildFragmentManager(), "genre_tracks");
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getContext(), CONTENT_URI, sColumns,
                null, null, "genres.genre_name");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
}
