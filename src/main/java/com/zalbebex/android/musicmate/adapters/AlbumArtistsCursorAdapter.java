/*
 * Binds album-artist rows from a cursor into a RecyclerView list, where each row shows artwork,
 * the name, album and song counts, and a selection checkbox. Each bind starts a background thread
 * for the artwork and runs two COUNT(*) queries through the ContentResolver for the counts. It
 * also installs a checkbox listener that writes the new selection to the album artist, its albums
 * and its tracks. Checking a box then enqueues the downloader service, and unchecking one enqueues
 * file deletion only when the deleteOnUncheck preference is set. Row clicks are forwarded to the
 * OnItemClickListener passed in, if there is one.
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
import com.zalbebex.android.musicmate.content.AlbumArtistsTable;
import com.zalbebex.android.musicmate.content.AlbumsTable;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.services.DownloaderIntentService;
import com.zalbebex.android.musicmate.threads.GetArtFromUrlThread;
import com.zalbebex.android.musicmate.threads.MakeArtworkForAlbumArtistThread;
import com.zalbebex.android.musicmate.util.Persistence;
import com.zalbebex.android.musicmate.workers.DeleteFilesWorker;

public class AlbumArtistsCursorAdapter extends
    CursorRecyclerViewAdapter<AlbumArtistsCursorAdapter.AlbumArtistViewHolder>
    implements AlbumArtistsTable {

  private final Context mContext;
  private final ContentResolver mResolver;
  private final Resources mResources;
  /**
   * Artwork fetched from a URL is sized doubleThumbSize wide by thumbSize high, while generated
   * artwork is given only the height.
   */
  private final int mThumbWidth;
  private final int mThumbHeight;
  private final int mThumbRadius;
  private final AdapterView.OnItemClickListener mListener;

  public AlbumArtistsCursorAdapter(final Context context, final AdapterView.OnItemClickListener listener) {
    super();
    mContext = context;
    mListener = listener;
    mResolver = context.getContentResolver();
    mResources = context.getResources();
    mThumbWidth = mResources.getDimensionPixelSize(R.dimen.doubleThumbSize);
    mThumbHeight = mResources.getDimensionPixelSize(R.dimen.thumbSize);
    mThumbRadius = mResources.getDimensionPixelSize(R.dimen.thumbCorner);
  }

  @Override
  public void onBindViewHolder(final AlbumArtistViewHolder holder, @NonNull final Cursor cursor) {
    // Clears art left over from the row this recycled holder showed before, so it is not displayed
    // while the thread loads the new image.
    holder.mAlbumArtistArt.setImageDrawable(null);
    final String artUrl = cursor.getString(cursor.getColumnIndex("album_artist_art_url"));

    final long albumArtistId = cursor.getLong(cursor.getColumnIndex("_id"));
    // A null or empty art URL means the artwork is made from this album artist's own data instead
    // of being downloaded.
    if (TextUtils.isEmpty(artUrl)) {
      new MakeArtworkForAlbumArtistThread(mContext, albumArtistId, holder.mAlbumArtistArt,
          mThumbHeight, mThumbRadius).start();
    } else {
      new GetArtFromUrlThread(mContext, holder.mAlbumArtistArt, artUrl, mThumbWidth, mThumbHeight,
          mThumbRadius).start();
    }

    final String artist = cursor.getString(cursor.getColumnIndex("album_artist_name"));

    holder.mText1.setText(artist);

    int albums = 0;
    int tracks = 0;

    final StringBuilder sb = new StringBuilder();
    // Counts the albums with this album_artist_id. A null cursor, or one with no row, leaves the
    // count at 0.
    Cursor mediaCursor = mResolver.query(
        AlbumsTable.CONTENT_URI,
        new String[]{"COUNT(*)"},
        "album_artist_id = ?",
        new String[]{String.valueOf(albumArtistId)},
        null
    );
    if (mediaCursor != null) {
      if (mediaCursor.moveToFirst()) {
        albums = mediaCursor.getInt(mediaCursor.getColumnIndex("COUNT(*)"));
      }
      mediaCursor.close();
    }
    // The count is passed twice, once to pick the plural form and once as the format argument, so
    // 3 albums and 12 tracks give text such as "3 albums, 12 songs".
    sb.append(mResources.getQuantityString(R.plurals.albums, albums, albums));

    mediaCursor = mResolver.query(
        TracksTable.CONTENT_URI,
        new String[]{"COUNT(*)"},
        "album_artist_id = ?",
        new String[]{String.valueOf(albumArtistId)},
        null
    );
    if (mediaCursor != null) {
      if (mediaCursor.moveToFirst()) {
        tracks = mediaCursor.getInt(mediaCursor.getColumnIndex("COUNT(*)"));
      }
      mediaCursor.close();
    }
    sb.append(", ").append(mResources.getQuantityString(R.plurals.songs, tracks, tracks));

    holder.mText2.setText(sb.toString());

    // The old listener is detached before setChecked. Otherwise setting the recycled box to this
    // row's state would fire the previous row's listener and write that change to the database.
    holder.mCheck.setOnCheckedChangeListener(null);
    final boolean selected = cursor.getInt(cursor.getColumnIndex("selected")) == 1;
    holder.mCheck.setChecked(selected);
    // The lambda captures albumArtistId, so a toggle writes to the album artist that was bound
    // when the listener was set, not to wherever the cursor points later.
    holder.mCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
      // This album artist
      final ContentValues albumArtistVals = new ContentValues();
      albumArtistVals.put("selected", isChecked);
      mResolver.update(
          Uri.withAppendedPath(CONTENT_URI, "no_notice/" + albumArtistId),
          albumArtistVals,
          null,
          null
      );

      // All tracks by this album artist
      final ContentValues tracksVals = new ContentValues();
      tracksVals.put("selected", isChecked);
      // Resetting complete and both error fields puts every track of this album artist back to an
      // unfinished state with no errors, on uncheck as well as on check.
      tracksVals.put("complete", false);
      tracksVals.put("error_code", 0);
      tracksVals.put("error_count", 0);

      mResolver.update(
          TracksTable.CONTENT_URI,
          tracksVals,
          "album_artist_id = ?",
          new String[]{String.valueOf(albumArtistId)}
      );

      // All albums by this album artist
      final ContentValues albumsVals = new ContentValues();
      albumsVals.put("selected", isChecked);
      mResolver.update(
          AlbumsTable.CONTENT_URI,
          albumsVals,
          "album_artist_id = ?",
          new String[]{String.valueOf(albumArtistId)}
      );

      // Start downloading tracks; Delete tracks if user has set to delete unchecked tracks
      if (isChecked) {
        // The Intent carries no extras, only the service class.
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
  public AlbumArtistViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    final View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_3, parent, false);
    return new AlbumArtistViewHolder(view);
  }

  /**
   * This is an inner, non-static class so that it can reach the adapter's mListener.
   */
  final class AlbumArtistViewHolder extends RecyclerView.ViewHolder {

    final ImageView mAlbumArtistArt;
    final TextView mText1;
    final TextView mText2;
    final CheckBox mCheck;

    AlbumArtistViewHolder(View itemView) {
      super(itemView);
      mAlbumArtistArt = itemView.findViewById(R.id.item_icon);
      mText1 = itemView.findViewById(android.R.id.text1);
      mText2 = itemView.findViewById(android.R.id.text2);
      mCheck = itemView.findViewById(android.R.id.checkbox);

      if (mListener != null) {
        // Forwards the click with a null AdapterView, the holder's current adapter position and
        // its stable id, which the base adapter reads from the cursor's _id column.
        itemView.setOnClickListener((view) -> mListener.onItemClick(
            null,
            view,
            getAdapterPosition(),
            getItemId()
        ));
      }
    }
  }
}
