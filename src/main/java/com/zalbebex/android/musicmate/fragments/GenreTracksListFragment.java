/*
 * Shows one genre's tracks in a bottom-sheet list, titled with the genre's name. The genre id is
 * set by setGenreId before the dialog is shown, or comes from saved state after a restore. Loader
 * 0 lists the tracks and loader 1, started here, fetches the name; onCreateLoader and
 * onLoadFinished branch on that id, and a swipe restarts only loader 0.
 */
package com.zalbebex.android.musicmate.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.content.GenresTable;
import com.zalbebex.android.musicmate.content.TracksTable;

public class GenreTracksListFragment extends TracksListFragment {
    private long mGenreId;

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // Tracks of the genre come in album then title order, with the genre id bound as a
            // selection argument, so genre 3 yields "3".
            return new CursorLoader(getContext(), CONTENT_URI, sColumns,
                    TracksTable.GENRE_ID + " = ?",
                    new String[] { String.valueOf(mGenreId) },
                    TracksTable.ALBUM_SORT + ", " + TracksTable.TITLE_SORT);
        } else {
            // Any other id loads only genre_name from the single genre row at the table URI plus
            // /3.
            Uri uri = Uri.withAppendedPath(GenresTable.CONTENT_URI, String.valueOf(mGenreId));
            return new CursorLoader(getContext(), uri, new String[] {
                    "genre_name" }, null, null, null);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 0) {
            super.onLoadFinished(loader, cursor);
        } else if (cursor != null && cursor.moveToFirst()) {
            String title = cursor.getString(cursor.getColumnIndex("genre_name"));
            // A null or empty name hides the bar; an empty cursor leaves it untouched.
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
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putLong("genre_id", mGenreId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // A saved id comes first, so a dialog that the system restores lists the same genre.
        if (savedInstanceState != null && savedInstanceState.containsKey("genre_id")) {
            mGenreId = savedInstanceState.getLong("genre_id");
        }
        // Runs after the restore, so any loader the parent classes start already sees the restored
        // id.
        super.onViewCreated(view, savedInstanceState);
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    public void setGenreId(long genreId) {
        mGenreId = genreId;
    }
}
