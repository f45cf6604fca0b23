/*
 * Lists tracks that are selected but not yet complete, ordered by album then title, and swaps each
 * loaded cursor into its adapter after the parent's handling.
 */
package com.zalbebex.android.musicmate.fragments;

import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zalbebex.android.musicmate.adapters.DownloadsCursorAdapter;

public class DownloadsListFragment extends TracksListFragment {
    static final String[] sColumns = {
            "_id",
            "album_art_url",
            "title",
            "artist",
            "error_count"
    };

    @Override
    DownloadsCursorAdapter createAdapter() {
        return new DownloadsCursorAdapter(getContext());
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A row with complete = 1 drops out here and matches CompletedListFragment's query
        // instead; error_count is part of the projection.
        return new CursorLoader(getContext(), CONTENT_URI, sColumns,
                "selected = 1 AND complete = 0", null,
                "album_sort, title_sort");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        mAdapter.swapCursor(cursor);
    }
}
