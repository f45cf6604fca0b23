/*
 * Shows one album artist's albums in a bottom-sheet list, titled with the artist's name. The id
 * comes from setAlbumArtistId before the dialog is shown, or from saved state after a restore; the
 * parent class then starts loader 0 for the albums and this class starts loader 1 for the name.
 * Both loaders share onCreateLoader and onLoadFinished, which branch on the loader id.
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
import com.zalbebex.android.musicmate.content.AlbumArtistsTable;

public class AlbumArtistAlbumsListFragment extends AlbumsListFragment {
    private long mAlbumArtistId;

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id is bound as a selection argument, so artist 42 yields the argument "42", and the
        // matching albums come in album_sort order.
        if (id == 0) {
            return new CursorLoader(getContext(), CONTENT_URI, sColumns,
                    "album_artist_id = ?",
                    new String[] { String.valueOf(mAlbumArtistId) },
                    "album_sort");
        } else {
            // Any other id reads the single row at the table URI plus /42, asking only for its
            // name.
            Uri uri = Uri.withAppendedPath(AlbumArtistsTable.CONTENT_URI, String.valueOf(mAlbumArtistId));
            return new CursorLoader(getContext(), uri, new String[] {
                    "album_artist_name" }, null, null, null);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 0) {
            super.onLoadFinished(loader, cursor);
        } else if (cursor != null && cursor.moveToFirst()) {
            String title = cursor.getString(cursor.getColumnIndex("album_artist_name"));
            // A null or empty name hides the title bar; an empty cursor leaves it untouched.
            if (TextUtils.isEmpty(title)) {
                mDialogTitleWrapper.setVisibility(View.GONE);
            } else {
                mDialogTitle.setTitle(title);
                mDialogTitle.setSubtitle(R.string.text_albums_title);
                mDialogTitleWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putLong("album_artist_id", mAlbumArtistId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // A saved id comes first, so a dialog that the system restores lists the same artist.
        if (savedInstanceState != null && savedInstanceState.containsKey("album_artist_id")) {
            mAlbumArtistId = savedInstanceState.getLong("album_artist_id");
        }
        // The parent starts loader 0 here and its onCreateLoader reads mAlbumArtistId, so the
        // restore above must come first.
        super.onViewCreated(view, savedInstanceState);
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    public void setAlbumArtistId(long artistId) {
        mAlbumArtistId = artistId;
    }

}
