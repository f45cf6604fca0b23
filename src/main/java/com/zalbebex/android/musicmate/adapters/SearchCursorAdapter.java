/*
 * Shows search results of several content kinds in one list by handing each row to the matching
 * single-type adapter. Each row's item_type column holds a string resource id that serves as the
 * view type, decides which delegate creates and binds the holder, and gives the section title. The
 * section decoration calls isSection and getSectionHeader, which compare a row's type with the
 * previous row's type to place a header wherever the type changes.
 */
package com.zalbebex.android.musicmate.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.fragments.SearchFragment;
import com.zalbebex.android.musicmate.widgets.RecyclerSectionItemDecoration;

/**
 * SearchView cursor adapter
 * <p>
 * Binds one mixed cursor. Its item_type column holds the string resource id of the section title
 * and also serves as the view type.
 */
public class SearchCursorAdapter
    extends CursorRecyclerViewAdapter
    implements RecyclerSectionItemDecoration.SectionCallback {

  /**
   * Used to turn the resource id in item_type into section title text.
   */
  private final Context mContext;
  /**
   * The track delegate is built without the click listener, unlike the other four delegates.
   */
  private final TracksCursorAdapter mTracksAdapter;
  private final AlbumsCursorAdapter mAlbumsAdapter;
  private final AlbumArtistsCursorAdapter mArtistsAdapter;
  private final PlaylistsCursorAdapter mPlaylistsAdapter;
  private final GenresCursorAdapter mGenresAdapter;

  public SearchCursorAdapter(final Context context,
      final AdapterView.OnItemClickListener listener) {

    super();

    mContext = context;
    // The delegates are used only for their create and bind methods, and each bind call receives
    // this adapter's cursor.
    mTracksAdapter = new TracksCursorAdapter(context);
    mAlbumsAdapter = new AlbumsCursorAdapter(context, listener);
    mArtistsAdapter = new AlbumArtistsCursorAdapter(context, listener);
    mPlaylistsAdapter = new PlaylistsCursorAdapter(context, listener);
    mGenresAdapter = new GenresCursorAdapter(context, listener);
  }

  /**
   * Returns the raw string resource id, for example R.string.text_albums_title for an album row;
   * onCreateViewHolder matches against these same ids.
   */
  @Override
  public int getItemViewType(final int position) {
    final Cursor cursor = getCursor();
    //noinspection ConstantConditions
    cursor.moveToPosition(position);
    return cursor.getInt(cursor.getColumnIndex(SearchFragment.ITEM_TYPE_COLUMN_NAME));
  }

  @Override
  public CharSequence getSectionHeader(final int position) {

    // Returns empty text when there is no cursor or the position cannot be reached.
    CharSequence header = "";
    final Cursor cursor = getCursor();
    if (cursor != null && cursor.moveToPosition(position)) {
      // The item type is the string resource id of the section title
      final int type = cursor.getInt(cursor.getColumnIndex(SearchFragment.ITEM_TYPE_COLUMN_NAME));
      header = mContext.getString(type);
    }
    return header;
  }

  @Override
  public boolean isSection(final int position) {

    // Position 0 always starts a section, and a later row starts one when its type differs from
    // the row before it. For example, with types songs, songs, albums, positions 0 and 2 are
    // sections.
    boolean isSection = position == 0;
    if (!isSection) {
      final Cursor cursor = getCursor();
      if (cursor != null && cursor.moveToPosition(position)) {
        final int type = cursor.getInt(cursor.getColumnIndex(SearchFragment.ITEM_TYPE_COLUMN_NAME));
        // Moves the shared cursor back one row; getItemViewType and getSectionHeader both move it
        // to their own position before they read.
        cursor.moveToPosition(position - 1);
        isSection = type != cursor.getInt(cursor.getColumnIndex(SearchFragment.ITEM_TYPE_COLUMN_NAME));
      }
    }
    return isSection;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder,
      final Cursor cursor) {

    // Dispatches by holder class, which follows the type chosen in onCreateViewHolder. Any holder
    // not matched by the first four checks is cast to a genre holder.
    if (holder instanceof TracksCursorAdapter.TrackViewHolder) {
      mTracksAdapter.onBindViewHolder((TracksCursorAdapter.TrackViewHolder) holder, cursor);
    } else if (holder instanceof AlbumsCursorAdapter.AlbumViewHolder) {
      mAlbumsAdapter.onBindViewHolder((AlbumsCursorAdapter.AlbumViewHolder) holder, cursor);
    } else if (holder instanceof AlbumArtistsCursorAdapter.AlbumArtistViewHolder) {
      mArtistsAdapter.onBindViewHolder((AlbumArtistsCursorAdapter.AlbumArtistViewHolder) holder, cursor);
    } else if (holder instanceof PlaylistsCursorAdapter.PlaylistViewHolder) {
      mPlaylistsAdapter.onBindViewHolder((PlaylistsCursorAdapter.PlaylistViewHolder) holder, cursor);
    } else {
      mGenresAdapter.onBindViewHolder((GenresCursorAdapter.GenreViewHolder) holder, cursor);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
      final int viewType) {

    // Any type other than songs, albums, artists or playlists falls through to a genre holder, so
    // an unrecognised item_type produces a genre row.
    if (viewType == R.string.text_songs_title) {
      return mTracksAdapter.onCreateViewHolder(parent, viewType);
    } else if (viewType == R.string.text_albums_title) {
      return mAlbumsAdapter.onCreateViewHolder(parent, viewType);
    } else if (viewType == R.string.text_artists_title) {
      return mArtistsAdapter.onCreateViewHolder(parent, viewType);
    } else if (viewType == R.string.text_playlists_title) {
      return mPlaylistsAdapter.onCreateViewHolder(parent, viewType);
    } else {
      return mGenresAdapter.onCreateViewHolder(parent, viewType);
    }
  }

}
