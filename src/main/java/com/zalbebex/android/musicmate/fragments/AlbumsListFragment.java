/*
 * Lists every album in album_sort order and opens a child dialog with an album's tracks when one
 * is tapped. Loader 0 starts after the base class builds the views, and each result goes to the
 * adapter once the base has stopped the refresh spinner.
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

import com.zalbebex.android.musicmate.adapters.AlbumsCursorAdapter;
import com.zalbebex.android.musicmate.content.AlbumsTable;

public class AlbumsListFragment extends BaseListFragment
        implements AlbumsTable {
    /**
     * Package-visible so AlbumArtistAlbumsListFragment queries the same columns with only an
     * artist filter added.
     */
    static final String[] sColumns = {
            "_id",
            "album_id",
            "album_art_url",
            "album_title",
            "album_artist",
            "selected"
    };

    @Override
    AlbumsCursorAdapter createAdapter() {
        return new AlbumsCursorAdapter(getContext(), this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AlbumTracksListFragment frag = new AlbumTracksListFragment();
        // The id reported for the tapped row becomes the dialog's album id; it is set before show
        // because the dialog reads it when its view is created.
        frag.setAlbumId(id);
        frag.show(getChildFragmentManager(), "album_tracks");
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getContext(), CONTENT_URI, sColumns,
                null, null, "album_sort");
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
