/*
 * Binds album rows from a cursor into a RecyclerView list, where each row shows album art, the
 * title, the artist with a song count, and a selection checkbox. Artwork is loaded on a background
 * thread when the row has an album_art_url, and the launcher icon is used otherwise. The song
 * count comes from a COUNT(*) query on the tracks table, run during every bind. Toggling the
 * checkbox writes the selection to the album and all of its tracks. It then enqueues the
 * downloader service on check, or file deletion on uncheck when the deleteOnUncheck preference is
 * set.
 */
package com.zalbebex.android.musicmate.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.content.AlbumsTable;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.services.DownloaderIntentService;
import com.zalbebex.android.musicmate.threads.GetArtFromUrlThread;
import com.zalbebex.android.musicmate.util.Persistence;
import com.zalbebex.android.musicmate.workers.DeleteFilesWorker;

public class AlbumsCursorAdapter extends
    CursorRecyclerViewAdapter<AlbumsCursorAdapter.AlbumViewHolder> implements AlbumsTable {

  private final Context mContext;
  private final ContentResolver mResolver;
  private final Resources mResources;
  private final int mThumbSize;
  private final int mThumbRadius;
  private final AdapterView.OnItemClickListener mListener;


  public AlbumsCursorAdapter(Context context, AdapterView.OnItemClickListener listener) {
    super();
    mContext = context;
    mListener = listener;
    mResolver = context.getContentResolver();
    mResources = context.getResources();
    mThumbSize = mResources.getDimensionPixelSize(R.dimen.thumbSize);
    mThumbRadius = mResources.getDimensionPixelSize(R.dimen.thumbCorner);
  }


  /**
   * Overrides the base id so that each item's stable id, and the id handed to the click listener,
   * is the row's album_id rather than its _id. It returns 0 when there is no cursor or the
   * position cannot be reached.
   */
  @Override
  public long getItemId(final int position) {
    long id = 0;

    final Cursor cursor = getCursor();
    if (cursor != null) {
      if (cursor.moveToPosition(position)) {
        id = cursor.getLong(cursor.getColumnIndex("album_id"));
      }
    }

    return id;
  }


  @Override
  public void onBindViewHolder(final AlbumViewHolder holder, @NonNull final Cursor cursor) {
    holder.mAlbumArt.setImageDrawable(null);

    final String artUrl = cursor.getString(cursor.getColumnIndex("album_art_url"));

    if (TextUtils.isEmpty(artUrl)) {
      // Rows without an art URL show the launcher icon straight away, so no thread is started for
      // them.
      holder.mAlbumArt.setImageResource(R.mipmap.ic_launcher);
    } else {
      new GetArtFromUrlThread(
          mContext,
          holder.mAlbumArt,
          artUrl,
          mThumbSize,
          mThumbSize,
          mThumbRadius
      ).start();
    }

    // The artist text comes first and the comma is added only when it is non-empty; an empty or
    // null artist with 2 songs leaves just the song count.
    final StringBuilder sb = new StringBuilder();

    final String albumArtist = cursor.getString(cursor.getColumnIndex("album_artist"));
    if (!TextUtils.isEmpty(albumArtist)) {
      sb.append(albumArtist);
    }

    final long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
    int tracks = 0;

    // Counts the tracks with this album_id. If the query returns null or no row, the text reads as
    // zero songs.
    final Cursor mediaCursor = mResolver.query(
        TracksTable.CONTENT_URI,
        new String[]{"COUNT(*)"},
        "album_id = ?",
        new String[]{String.valueOf(albumId)},
        null
    );
    if (mediaCursor != null) {
      if (mediaCursor.moveToFirst()) {
        tracks = mediaCursor.getInt(mediaCursor.getColumnIndex("COUNT(*)"));
      }
      mediaCursor.close();
    }

    final String trackPlural = mResources.getQuantityString(R.plurals.songs, tracks, tracks);
    if (sb.length() > 0) {
      sb.append(", ");
    }
    sb.append(trackPlural);

    holder.mText1.setText(cursor.getString(cursor.getColumnIndex("album_title")));
    holder.mText2.setText(sb.toString());

    // Detached first so that restoring this row's checked state on a recycled holder does not fire
    // the listener set for the previous row.
    holder.mCheck.setOnCheckedChangeListener(null);
    final boolean selected = cursor.getInt(cursor.getColumnIndex("selected")) == 1;
    holder.mCheck.setChecked(selected);
    // Only the album and its tracks are updated here. The album artist's selection is left
    // unchanged.
    holder.mCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
      // This album
      final ContentValues albumVals = new ContentValues();
      albumVals.put("selected", isChecked);
      mResolver.update(
          Uri.withAppendedPath(CONTENT_URI, "no_notice/" + albumId),
          albumVals,
          null,
          null
      );

      // All tracks in this album
      final ContentValues tracksVals = new ContentValues();
      tracksVals.put("selected", isChecked);
      // Each track's complete flag and error fields are reset on both check and uncheck, so the
      // tracks are marked unfinished again.
      tracksVals.put("complete", false);
      tracksVals.put("error_code", 0);
      tracksVals.put("error_count", 0);

      mResolver.update(
          TracksTable.CONTENT_URI,
          tracksVals,
          "album_id = ?",
          new String[]{String.valueOf(albumId)}
      );

      if (isChecked) {
        DownloaderIntentService.enqueueWork(
            mContext,
            new Intent(mContext, DownloaderIntentService.class)
        );
      } else if (Persistence.deleteOnUncheck(mContext)) {
        DeleteFilesWorker.enqueueWork(mContext);
      }
    });
  }


  @NonNull
  @Override
  public AlbumViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    final View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_2, parent, false);
    return new AlbumViewHolder(view);
  }


  /**
   * This is an inner, non-static class so that click handling can use the adapter's mListener and
   * its album-based getItemId.
   */
  final class AlbumViewHolder extends RecyclerView.ViewHolder {

    final ImageView mAlbumArt;
    final TextView mText1;
    final TextView mText2;
    final CheckBox mCheck;

    AlbumViewHolder(View itemView) {
      super(itemView);
      mAlbumArt = itemView.findViewById(R.id.item_icon);
      mText1 = itemView.findViewById(android.R.id.text1);
      mText2 = itemView.findViewById(android.R.id.text2);
      mCheck = itemView.findViewById(android.R.id.checkbox);

      if (mListener != null) {
        // Passes null as the AdapterView, the holder's current adapter position, and the album_id
        // returned by getItemId.
        itemView.setOnClickListener((v) -> mListener.onItemClick(
            null,
            v,
            getAdapterPosition(),
            getItemId()
        ));
      }
    }
  }
}
