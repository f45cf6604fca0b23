/*
 * Binds playlist rows into list items that show the playlist name, counts of distinct artists,
 * albums and member songs, generated artwork and a selection checkbox. Rows are keyed by the
 * playlist_id column rather than _id, both for item ids and for the per-row queries. Artist and
 * album counts come from the tracks/<id> path under the playlists URI, and the song count comes
 * from the playlist members table. Toggling the checkbox updates the playlist and its tracks and
 * notifies observers of the tracks URI. It then queues downloading when checked, or when unchecked
 * queues removal of the playlist file and, if the setting allows, deletion of local files.
 */
package com.zalbebex.android.musicmate.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.content.PlaylistMembersTable;
import com.zalbebex.android.musicmate.content.PlaylistsTable;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.services.DownloaderIntentService;
import com.zalbebex.android.musicmate.threads.MakeArtworkForPlaylistThread;
import com.zalbebex.android.musicmate.util.Persistence;
import com.zalbebex.android.musicmate.workers.DeleteFilesWorker;
import com.zalbebex.android.musicmate.workers.DeletePlaylistFileWorker;

/**
 * Handles display of Playlists
 * <p>
 * Shows one row per playlist, with artist, album and song counts and a checkbox that selects the
 * playlist's tracks.
 */
public class PlaylistsCursorAdapter
    extends CursorRecyclerViewAdapter<PlaylistsCursorAdapter.PlaylistViewHolder>
    implements PlaylistsTable {

  private final Context mContext;
  private final ContentResolver mResolver;
  private final Resources mResources;
  /**
   * May be null, in which case the view holders attach no click handler to their rows.
   */
  private final AdapterView.OnItemClickListener mListener;
  /**
   * Pixel sizes are read once and passed to every playlist artwork thread.
   */
  private final int mThumbSize;
  private final int mThumbRadius;

  public PlaylistsCursorAdapter(Context context,
      AdapterView.OnItemClickListener listener) {

    super();

    mContext = context;
    mListener = listener;
    mResolver = context.getContentResolver();
    mResources = context.getResources();
    mThumbSize = mResources.getDimensionPixelSize(R.dimen.thumbSize);
    mThumbRadius = mResources.getDimensionPixelSize(R.dimen.thumbCorner);
  }

  /**
   * Returns the playlist_id of a position, or 0 when there is no cursor or the cursor cannot move
   * to that position. As a side effect it leaves the shared cursor on that position.
   */
  @Override
  public long getItemId(int position) {
    Cursor cursor = getCursor();
    long id = 0;
    if (cursor != null && cursor.moveToPosition(position)) {
      id = cursor.getLong(cursor.getColumnIndex("playlist_id"));
    }
    return id;
  }

  @Override
  public void onBindViewHolder(final PlaylistViewHolder holder,
    Cursor cursor) {

    // Clear out possible recycled image
    holder.mAlbumArt.setImageDrawable(null);

    // Update text
    final String playlist = cursor.getString(cursor.getColumnIndex("playlist_name"));
    // The name is kept in a final local because the uncheck path later passes it to the playlist
    // file worker.
    holder.mText1.setText(playlist);

    // Selection
    holder.mCheck.setOnCheckedChangeListener(null);
    // Only a stored value of 1 counts as checked.
    final boolean isChecked = cursor.getInt(cursor.getColumnIndex("selected")) == 1;
    // The listener was cleared just above, so restoring a recycled box's state does not write to
    // the provider.
    holder.mCheck.setChecked(isChecked);

    // Now update the count text
    final long id = cursor.getLong(cursor.getColumnIndex("playlist_id"));
    StringBuilder sb = new StringBuilder();
    // The playlist filter is carried in the tracks/<id> path, so no selection or arguments are
    // passed.
    Cursor countCursor = mResolver.query(Uri.withAppendedPath(CONTENT_URI, "tracks/" + id),
        new String[]{"COUNT(DISTINCT album_artist_id)"},
        null,
        null, null);
    // Stays 0 when the query yields null or no row, and the text then shows a zero count.
    int count = 0;
    if (countCursor != null) {
      if (countCursor.moveToFirst()) {
        count = countCursor.getInt(countCursor.getColumnIndex("COUNT(DISTINCT album_artist_id)"));
      }
      countCursor.close();
    }
    sb.append(mResources.getQuantityString(R.plurals.artists, count, count));
    countCursor = mResolver.query(Uri.withAppendedPath(CONTENT_URI, "tracks/" + id),
        new String[]{"COUNT(DISTINCT album_id)"},
        null,
        null, null);
    // Reset so that a failed album query does not reuse the artist count.
    count = 0;
    if (countCursor != null) {
      if (countCursor.moveToFirst()) {
        count = countCursor.getInt(countCursor.getColumnIndex("COUNT(DISTINCT album_id)"));
      }
      countCursor.close();
    }
    sb.append(", ").append(mResources.getQuantityString(R.plurals.albums, count, count));
    // Songs are counted as membership rows with this playlist_id, not through the tracks/<id> path
    // that the two counts above use.
    countCursor = mResolver.query(PlaylistMembersTable.CONTENT_URI,
        new String[]{"COUNT(*)"},
        "playlist_id = ?",
        new String[]{String.valueOf(id)}, null);
    count = 0;
    if (countCursor != null) {
      if (countCursor.moveToFirst()) {
        count = countCursor.getInt(countCursor.getColumnIndex("COUNT(*)"));
      }
      countCursor.close();
    }

    // The count both selects the plural form and fills it in; for example, 12 selects the form for
    // twelve and shows 12.
    sb.append(", ").append(mResources.getQuantityString(R.plurals.songs, count, count));
    holder.mText2.setText(sb.toString());

    // Start up album art getter
    new MakeArtworkForPlaylistThread(mContext, id, holder.mAlbumArt, mThumbSize, mThumbRadius).start();

    // Captures id and playlist from this bind, so a toggle acts on the playlist that was shown
    // when the holder was bound.
    holder.mCheck.setOnCheckedChangeListener((compoundButton, b) -> {

      ContentValues values = new ContentValues();
      values.put("selected", b);
      // The playlist row is addressed through no_notice/<id> under this table's URI.
      mResolver.update(Uri.withAppendedPath(CONTENT_URI, "no_notice/" + id), values,
          null, null);

      // Now update all related tracks
      values = new ContentValues();
      // The tracks get the new selection, complete is cleared, and error_code and error_count are
      // reset to 0.
      values.put("selected", b);
      values.put("complete", false);
      values.put("error_code", 0);
      values.put("error_count", 0);
      // The tracks update is scoped to this playlist by the no_notice/tracks/<id> path, which is
      // why no selection clause is passed.
      mResolver.update(Uri.withAppendedPath(CONTENT_URI, "no_notice/tracks/" + id), values,
          null, null);

      // Notify track listeners that tracks have been updated
      mResolver.notifyChange(TracksTable.CONTENT_URI, null);

      // Checking queues the downloader. Unchecking always queues removal of the playlist file by
      // name, and queues local file deletion only when the delete-on-uncheck setting is on.
      if (b) {
        // Fire off the downloader with an intent
        DownloaderIntentService.enqueueWork(mContext,
            new Intent(mContext, DownloaderIntentService.class));
      } else {
        // Delete the playlist file
        DeletePlaylistFileWorker.enqueueWork(mContext, playlist);

        // Should we delete the local file?
        if (Persistence.deleteOnUncheck(mContext)) {
          // Let's delete any marked files
          DeleteFilesWorker.enqueueWork(mContext);
        }
      }
    });
  }

  /**
   * Every playlist row uses list_item_3 and viewType is ignored, so search view types can be
   * passed in.
   */
  @Override
  public PlaylistViewHolder onCreateViewHolder(ViewGroup parent,
      int viewType) {

    // Inflate view
    final View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_3,
        parent, false);

    // Return a new holder instance
    return new PlaylistViewHolder(view);
  }

  final class PlaylistViewHolder extends RecyclerView.ViewHolder {

    final ImageView mAlbumArt;
    final TextView mText1;
    final TextView mText2;
    final CheckBox mCheck;

    PlaylistViewHolder(final View view) {

      super(view);

      // Get references
      mAlbumArt = view.findViewById(R.id.item_icon);
      mText1 = view.findViewById(android.R.id.text1);
      mText2 = view.findViewById(android.R.id.text2);
      mCheck = view.findViewById(android.R.id.checkbox);

      // Forward clicks to the listener
      if (mListener != null) {
        view.setOnClickListener(view1 -> {
          // The AdapterView argument is null, and the id is the holder's item id, not a value read
          // from the cursor here.
          mListener.onItemClick(null, view1, getAdapterPosition(), getItemId());
        });
      }
    }
  }
}
