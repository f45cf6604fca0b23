/*
 * Lists every album artist in album_artist_sort order and, when one is tapped, opens a child
 * dialog listing that artist's albums. onViewCreated starts loader 0 after the base class sets up
 * the views, and onLoadFinished lets the base stop the refresh spinner before swapping the cursor
 * into the adapter.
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

import com.zalbebex.android.musicmate.adapters.AlbumArtistsCursorAdapter;
import com.zalbebex.android.musicmate.content.AlbumArtistsTable;

public class AlbumArtistsListFragment extends BaseListFragment
        implements AlbumArtistsTable {
    private static final String[] sColumns = {
            "_id",
            "album_artist_name",
            "album_artist_art_url",
            "selected"
    };

    @Override
    AlbumArtistsCursorAdapter createAdapter() {
        return new AlbumArtistsCursorAdapter(getContext(), this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AlbumArtistAlbumsListFragment frag = new AlbumArtistAlbumsListFragment();
        // The id reported for the tapped row is set before show, since the dialog reads it when
        // its view is created.
        frag.setAlbumArtistId(id);
        frag.show(getChildFragmentManager(), "album_artist_albums");
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection, so every row in the album-artists table is listed.
        return new CursorLoader(getContext(), CONTENT_URI, sColumns,
                null, null, "album_artist_sort");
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
