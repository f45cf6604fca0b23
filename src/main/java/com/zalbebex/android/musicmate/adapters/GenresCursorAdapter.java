/*
 * Binds genre rows from a cursor into list items that show the genre name, a line of artist, album
 * and song counts, generated artwork and a selection checkbox. Each bind runs three count queries
 * against the tracks provider, filtered by the row's _id as genre_id, and then starts a background
 * thread to build the thumbnail. Toggling the checkbox writes the new selection to the genre row
 * and to every track in that genre. It then queues the downloader, or queues file deletion when
 * the delete-on-uncheck setting is on. Row clicks go to the listener passed at construction.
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
import com.zalbebex.android.musicmate.content.GenresTable;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.services.DownloaderIntentService;
import com.zalbebex.android.musicmate.threads.MakeArtworkForGenresThread;
import com.zalbebex.android.musicmate.util.Persistence;
import com.zalbebex.android.musicmate.workers.DeleteFilesWorker;

/**
 * Handles display of Genres
 * <p>
 * Shows one row per genre, with counts of artists, albums and songs, and a checkbox that selects
 * every track in the genre.
 */
public class GenresCursorAdapter
    extends CursorRecyclerViewAdapter<GenresCursorAdapter.GenreViewHolder>
    implements GenresTable {

  private final Context mContext;
  private final ContentResolver mResolver;
  private final Resources mResources;
  /**
   * May be null, in which case the view holders attach no click handler to their rows.
   */
  private final AdapterView.OnItemClickListener mListener;
  /**
   * Pixel sizes are read once from dimension resources and handed to every artwork thread started
   * in onBindViewHolder.
   */
  private final int mThumbSize;
  private final int mThumbRadius;

  public GenresCursorAdapter(Context context,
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
   * Reads genre_name, selected and _id from the current row of the given cursor, then fills the
   * holder and installs a fresh checkbox listener for that genre.
   */
  @Override
  public void onBindViewHolder(final GenreViewHolder holder,
      Cursor cursor) {

    // Clear out possible recycled image
    holder.mAlbumArt.setImageDrawable(null);

    // Update text
    holder.mText1.setText(cursor.getString(
        cursor.getColumnIndex("genre_name")));

    // Selection
    holder.mCheck.setOnCheckedChangeListener(null);
    // Only a stored value of 1 counts as checked; 0 or any other value leaves the box clear.
    final boolean isChecked = cursor.getInt(cursor.getColumnIndex("selected")) == 1;
    // The listener was detached just above, so setting the state of a recycled box here does not
    // fire the previous row's listener and write its state to the provider.
    holder.mCheck.setChecked(isChecked);

    // Now update the count text
    final long id = cursor.getLong(cursor.getColumnIndex("_id"));
    // The summary is built from three separate queries and joined with ", " in the order artists,
    // albums, songs.
    StringBuilder sb = new StringBuilder();
    // Counts distinct album artists among the tracks whose genre_id equals this genre's id.
    Cursor countCursor = mResolver.query(
        TracksTable.CONTENT_URI,
        new String[]{"COUNT(DISTINCT album_artist_id)"},
        "genre_id = ?",
        new String[]{String.valueOf(id)}, null);
    // Stays 0 if the query returns null or no row, so the summary still shows a zero count instead
    // of failing.
    int count = 0;
    if (countCursor != null) {
      if (countCursor.moveToFirst()) {
        count = countCursor.getInt(countCursor.getColumnIndex("COUNT(DISTINCT album_artist_id)"));
      }
      // Closed on every non-null result, so no count cursor stays open after the bind.
      countCursor.close();
    }
    // The count is passed both to pick the plural form and as the format argument, so a count of 3
    // selects the form for three and fills in 3.
    sb.append(mResources.getQuantityString(R.plurals.artists, count, count));
    countCursor = mResolver.query(
        TracksTable.CONTENT_URI,
        new String[]{"COUNT(DISTINCT album_id)"},
        "genre_id = ?",
        new String[]{String.valueOf(id)}, null);
    // Reset so that a null or empty album query does not reuse the artist count.
    count = 0;
    if (countCursor != null) {
      if (countCursor.moveToFirst()) {
        count = countCursor.getInt(countCursor.getColumnIndex("COUNT(DISTINCT album_id)"));
      }
      countCursor.close();
    }
    sb.append(", ").append(mResources.getQuantityString(R.plurals.albums, count, count));
    // Counts every track row in the genre, with no DISTINCT, so this is the number of songs.
    countCursor = mResolver.query(
        TracksTable.CONTENT_URI,
        new String[]{"COUNT(*)"},
        "genre_id = ?",
        new String[]{String.valueOf(id)}, null);
    // Reset for the same reason as before the album query.
    count = 0;
    if (countCursor != null) {
      if (countCursor.moveToFirst()) {
        count = countCursor.getInt(countCursor.getColumnIndex("COUNT(*)"));
      }
      countCursor.close();
    }
    sb.append(", ").append(mResources.getQuantityString(R.plurals.songs, count, count));
    holder.mText2.setText(sb.toString());

    // Start up album art getter
    new MakeArtworkForGenresThread(mContext, id, holder.mAlbumArt, mThumbSize, mThumbRadius).start();

    // Added only after the state is set, so it fires on user toggles, with b as the new state. The
    // id is captured from this bind, so the listener acts on the genre the holder showed when it
    // was bound.
    holder.mCheck.setOnCheckedChangeListener((compoundButton, b) -> {

      // First, update the genre
      ContentValues values = new ContentValues();
      values.put("selected", b);
      // The genre row is addressed through the no_notice/<id> path under this table's URI, so no
      // selection clause is passed.
      mResolver.update(Uri.withAppendedPath(CONTENT_URI, "no_notice/" + id), values,
          null, null);

      // Now update all related tracks
      values = new ContentValues();
      // Every track in the genre gets the same selection and has complete, error_code and
      // error_count reset to false, 0 and 0.
      values.put("selected", b);
      values.put("complete", false);
      values.put("error_code", 0);
      values.put("error_count", 0);
      mResolver.update(TracksTable.CONTENT_URI, values,
          "genre_id = ?",
          new String[]{String.valueOf(id)});

      // Checking queues one downloader run. Unchecking queues file deletion only when the
      // delete-on-uncheck setting returns true; otherwise local files are left in place.
      if (b) {
        // Fire off the downloader with an intent
        DownloaderIntentService.enqueueWork(mContext,
            new Intent(mContext, DownloaderIntentService.class));
      } else {
        // Should we delete the local file?
        if (Persistence.deleteOnUncheck(mContext)) {
          // Let's delete any marked files
          DeleteFilesWorker.enqueueWork(mContext);
        }
      }
    });
  }

  /**
   * Every genre row uses list_item_3 and viewType is ignored, so SearchCursorAdapter can pass its
   * own type ids through.
   */
  @Override
  public GenreViewHolder onCreateViewHolder(ViewGroup parent,
      int viewType) {

    // Inflate view
    final View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_3,
        parent, false);

    // Return a new holder instance
    return new GenreViewHolder(view);
  }

  /**
   * An inner, non-static class so that its click handler can read the adapter's mListener.
   */
  final class GenreViewHolder extends RecyclerView.ViewHolder {

    final ImageView mAlbumArt;
    final TextView mText1;
    final TextView mText2;
    final CheckBox mCheck;

    GenreViewHolder(final View view) {

      super(view);

      // Get references
      mAlbumArt = view.findViewById(R.id.item_icon);
      mText1 = view.findViewById(android.R.id.text1);
      mText2 = view.findViewById(android.R.id.text2);
      mCheck = view.findViewById(android.R.id.checkbox);

      // Forward clicks to the listener
      if (mListener != null) {
        view.setOnClickListener(view1 -> {
          // The AdapterView argument is passed as null, so listeners cannot rely on it. The
          // position is read at click time and the id comes from the holder's getItemId.
          mListener.onItemClick(null, view1, getAdapterPosition(), getItemId());
        });
      }
    }
  }
}
