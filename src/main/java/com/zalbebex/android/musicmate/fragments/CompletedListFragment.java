/*
 * Lists finished tracks, reusing the downloads list's cursor handling with its own adapter and a
 * column set that carries path instead of error_count.
 */
package com.zalbebex.android.musicmate.fragments;

import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zalbebex.android.musicmate.adapters.CompletedCursorAdapter;

public class CompletedListFragment extends DownloadsListFragment {
    static final String[] sColumns = {
            "_id",
            "album_art_url",
            "title",
            "artist",
            "path"
    };

    @Override
    CompletedCursorAdapter createAdapter() {
        return new CompletedCursorAdapter(getContext());
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Unlike the parent's query it ignores selected, so every row with complete = 1 shows,
        // ordered by album then title.
        return new CursorLoader(getContext(), CONTENT_URI, sColumns,
                "complete = 1", null,
                "album_sort, title_sort");
    }

}
