/*
 * Searches tracks, albums, album artists, playlists and genres at once for the text in a search
 * field, and shows all matches in one sectioned list. Each text change or search key press calls
 * onRefresh, which restarts five loaders, ids 0 to 4, one per table. onLoadFinished stores each
 * result in mCursors by loader id. Once all five ids are present, it merges them in id order into
 * one cursor for the adapter. Every row carries an item_type column holding a string resource id
 * for its section, and the click handler uses it to pick which dialog to open.
 */
package com.zalbebex.android.musicmate.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;

import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.adapters.SearchCursorAdapter;
import com.zalbebex.android.musicmate.content.AlbumArtistsTable;
import com.zalbebex.android.musicmate.content.AlbumsTable;
import com.zalbebex.android.musicmate.content.GenresTable;
import com.zalbebex.android.musicmate.content.PlaylistsTable;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.widgets.CustomEditText;
import com.zalbebex.android.musicmate.widgets.RecyclerSectionItemDecoration;

import java.util.HashMap;

public class SearchFragment extends BaseListFragment {
    /**
     * Public name of the constant column added to every one of the five queries.
     */
    public static final String ITEM_TYPE_COLUMN_NAME = "item_type";
    /**
     * The item_type value is the numeric resource id quoted as an SQL string literal, so every
     * track row reports the songs-title id as its type.
     */
    private static final String[] sTrackColumns = new String[]{"_id", "song_id", "album_art_url", "title",
            "artist", "album", "genre", "selected", "'" + R.string.text_songs_title + "' AS " +
            ITEM_TYPE_COLUMN_NAME};
    private static final String[] sAlbumColumns = new String[]{"_id", "album_id",
            "album_art_url", "album_title", "album_artist", "selected", "'" +
            R.string.text_albums_title + "' AS " + ITEM_TYPE_COLUMN_NAME};
    private static final String[] sArtistColumns = new String[]{"_id", "album_artist_name",
            "album_artist_art_url", "selected", "'" + R.string.text_artists_title + "' AS " +
            ITEM_TYPE_COLUMN_NAME};
    private static final String[] sPlaylistColumns = new String[]{"_id", "playlist_id",
            "playlist_name", "selected", "'" + R.string.text_playlists_title + "' AS " +
            ITEM_TYPE_COLUMN_NAME};
    /**
     * Genre columns are qualified with the genres table name, and the genre sort order uses the
     * same qualified column.
     */
    private static final String[] sGenreColumns = new String[]{"genres._id", "genres.genre_name",
            "genres.selected", "'" + R.string.text_genres_title + "' AS " + ITEM_TYPE_COLUMN_NAME};

    /**
     * Latest cursor from each loader, keyed by loader id. The map reaching five entries is what
     * lets a merged list be shown.
     */
    private final HashMap<Integer, Cursor> mCursors = new HashMap<>();

    /**
     * Trimmed text of the search field. An empty value clears the results instead of searching.
     */
    private String mSearchTerms;
    private CustomEditText mSearchTermsView;

    @Override
    SearchCursorAdapter createAdapter() {
        return new SearchCursorAdapter(getContext(), this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keeps the list at one column after a configuration change, matching the span set in
        // onViewCreated.
        mLayoutManager.setSpanCount(1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Search terms are bound as arguments rather than spliced into the SQL
        String[] whereArgs = new String[]{"%" + mSearchTerms + "%"};
        // The terms "rock" become the argument "%rock%", so each query matches the text anywhere
        // in its column. Ids 0 to 3 pick tracks, albums, album artists and playlists. Any other
        // id, which onRefresh only ever uses as 4, searches genres.
        if (id == 0) {
            String where = "title LIKE ?";
            return new CursorLoader(getContext(), TracksTable.CONTENT_URI, sTrackColumns, where, whereArgs, "title_sort");
        } else if (id == 1) {
            String where = "album_title LIKE ?";
            return new CursorLoader(getContext(), AlbumsTable.CONTENT_URI, sAlbumColumns, where, whereArgs, "album_sort");
        } else if (id == 2) {
            String where = "album_artist_name LIKE ?";
            return new CursorLoader(getContext(), AlbumArtistsTable.CONTENT_URI, sArtistColumns, where, whereArgs, "album_artist_sort");
        } else if (id == 3) {
            String where = "playlist_name LIKE ?";
            return new CursorLoader(getContext(), PlaylistsTable.CONTENT_URI, sPlaylistColumns, where, whereArgs, "playlist_name_sort");
        }

        String where = "genre_name LIKE ?";
        return new CursorLoader(getContext(), GenresTable.CONTENT_URI, sGenreColumns, where, whereArgs, "genres.genre_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_list, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The view type is compared against the same string resource ids written into item_type,
        // so each section opens its own dialog with the clicked row's id. Song rows match no
        // branch, so a click on a song does nothing here.
        int type = mAdapter.getItemViewType(position);
        if (type == R.string.text_albums_title) {
            AlbumTracksListFragment fragment = new AlbumTracksListFragment();
            fragment.setAlbumId(id);
            fragment.show(getChildFragmentManager(), "album_tracks");
        } else if (type == R.string.text_artists_title) {
            AlbumArtistAlbumsListFragment fragment = new AlbumArtistAlbumsListFragment();
            fragment.setAlbumArtistId(id);
            fragment.show(getChildFragmentManager(), "album_artist_albums");
        } else if (type == R.string.text_playlists_title) {
            PlaylistTracksListFragment fragment = new PlaylistTracksListFragment();
            fragment.setPlaylistId(id);
            fragment.show(getChildFragmentManager(), "playlist_tracks");
        } else if (type == R.string.text_genres_title) {
            GenreTracksListFragment fragment = new GenreTracksListFragment();
            fragment.setGenreId(id);
            fragment.show(getChildFragmentManager(), "genre_tracks");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        // put returns the cursor this loader delivered before, if any. That cursor is closed only
        // while the adapter holds no cursor, because otherwise it may still be part of the merged
        // cursor the adapter is showing.
        Cursor cursor = mCursors.put(id, data);
        if (cursor != null && mAdapter.getCursor() == null) {
            cursor.close();
        }

        // Nothing is shown until all five loaders have reported. After that, each new result alone
        // rebuilds the merge with the four stored ones. For example, if loader 2 finishes first
        // after a restart, the list shows the new artists beside the previous tracks, albums,
        // playlists and genres.
        if (mCursors.size() < 5) {
            return;
        }

        Cursor[] cursors = new Cursor[]{mCursors.get(0), mCursors.get(1), mCursors.get(2),
                mCursors.get(3), mCursors.get(4)};
        // Rows come out in loader id order: tracks, albums, artists, playlists, then genres.
        MergeCursor mc = new MergeCursor(cursors);

        // The swipe spinner stops only once a merged result is ready.
        mSwipe.setRefreshing(false);
        mAdapter.swapCursor(mc);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Closes every stored cursor and empties the map, so the next round waits again for all
        // five results before anything is shown.
        for (Cursor c : mCursors.values()) {
            c.close();
        }

        mCursors.clear();
        mAdapter.swapCursor(null);
    }

    @Override
    public void onRefresh() {
        if (!TextUtils.isEmpty(mSearchTerms)) {
            // restartLoader drops any earlier query, so the new terms are used even by loaders
            // that already exist.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
            LoaderManager.getInstance(this).restartLoader(1, null, this);
            LoaderManager.getInstance(this).restartLoader(2, null, this);
            LoaderManager.getInstance(this).restartLoader(3, null, this);
            LoaderManager.getInstance(this).restartLoader(4, null, this);
        } else {
            // With empty terms, all five loaders are removed and the list is blanked, so an empty
            // field shows no rows at all.
            LoaderManager.getInstance(this).destroyLoader(0);
            LoaderManager.getInstance(this).destroyLoader(1);
            LoaderManager.getInstance(this).destroyLoader(2);
            LoaderManager.getInstance(this).destroyLoader(3);
            LoaderManager.getInstance(this).destroyLoader(4);
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onViewCreated, which searches again for the saved terms.
        outState.putString("search_terms", mSearchTerms);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fixes the list at one column; onConfigurationChanged repeats this.
        mLayoutManager.setSpanCount(1);

        int headerHeight = getResources().getDimensionPixelSize(R.dimen.section_header_height);
        RecyclerSectionItemDecoration sectionItemDecoration = new RecyclerSectionItemDecoration(headerHeight, false, (SearchCursorAdapter) mAdapter);
        mRecycler.addItemDecoration(sectionItemDecoration);

        mSearchTermsView = view.findViewById(R.id.search_terms);
        ViewCompat.setElevation(mSearchTermsView, getResources().getDimensionPixelSize(R.dimen.action_bar_elevation));
        // The listener returns false, leaving the key to the field, only when the action is
        // neither search nor done and a key event is present that is neither a key-down nor Enter.
        // Every other case runs a search and consumes the action.
        mSearchTermsView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE &&
                    event != null && event.getAction() != KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                return false;
            }

            onRefresh();

            return true;
        });

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("search_terms")) {
                mSearchTerms = savedInstanceState.getString("search_terms");
                // The text watcher is not attached yet at this point, so setting the text does not
                // start a search. That is why onRefresh is called directly.
                mSearchTermsView.setText(mSearchTerms);

                onRefresh();
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The watcher is attached after the super call, so the field's own restored text does not
        // trigger a search. From then on, every edit, down to each typed character, reruns all
        // five queries with the trimmed text, and whitespace-only text counts as empty.
        mSearchTermsView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mSearchTerms = mSearchTermsView.getText().toString().trim();
                onRefresh();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }
}
