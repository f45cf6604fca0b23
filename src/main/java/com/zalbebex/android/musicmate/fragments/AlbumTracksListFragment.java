/*
 * Shows one album's tracks in a bottom-sheet list, titled with the album's name. The album id is
 * set by setAlbumId before the dialog is shown, or comes from saved state after a restore. Loader
 * 0 lists the tracks and loader 1, started here, fetches the title; onCreateLoader and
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
import com.zalbebex.android.musicmate.content.AlbumsTable;
import com.zalbebex.android.musicmate.content.TracksTable;

public class AlbumTracksListFragment extends TracksListFragment {
    private long mAlbumId;

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // Tracks come in track_number order, with the album id bound as a selection argument,
            // so album 7 yields "7".
            return new CursorLoader(getContext(), CONTENT_URI, sColumns,
                    TracksTable.ALBUM_ID + " = ?",
                    new String[] { String.valueOf(mAlbumId) },
                    TracksTable.TRACK_NUMBER);
        } else {
            // Any other id loads only album_title from the single album row at the table URI plus
            // /7.
            Uri uri = Uri.withAppendedPath(AlbumsTable.CONTENT_URI, String.valueOf(mAlbumId));
            return new CursorLoader(getContext(), uri, new String[] {
                    "album_title" }, null, null, null);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 0) {
            super.onLoadFinished(loader, cursor);
        } else if (cursor != null && cursor.moveToFirst()) {
            String title = cursor.getString(cursor.getColumnIndex("album_title"));
            // A null or empty title hides the bar; an empty cursor leaves it untouched.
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
        outState.putLong("album_id", mAlbumId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // A saved id comes first, so a dialog that the system restores lists the same album.
        if (savedInstanceState != null && savedInstanceState.containsKey("album_id")) {
            mAlbumId = savedInstanceState.getLong("album_id");
        }
        // Runs after the restore, so any loader the parent classes start already sees the restored
        // id.
        super.onViewCreated(view, savedInstanceState);
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    public void setAlbumId(long albumId) {
        mAlbumId = albumId;
    }
}
