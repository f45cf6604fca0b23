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
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.services.DownloaderIntentService;
import com.zalbebex.android.musicmate.threads.GetArtFromUrlThread;
import com.zalbebex.android.musicmate.util.Persistence;
import com.zalbebex.android.musicmate.workers.DeleteFilesWorker;

/**
 * Handles display of tracks from any source
 * <p>
 * Shows tracks with art, a title, an artist/album/genre line and a selection checkbox.
 */
public class TracksCursorAdapter
    extends CursorRecyclerViewAdapter<TracksCursorAdapter.TrackViewHolder>
    implements TracksTable {

  private final ContentResolver mResolver;
  private final Resources mResources;

  // Thumbnails
  final Context mContext;
  final int mThumbSize;
  final int mThumbRadius;

  public TracksCursorAdapter(final Context context) {

    super();

    mContext = context;
    mResolver = context.getContentResolver();
    mResources = context.getResources();
    mThumbSize = mResources.getDimensionPixelSize(R.dimen.thumbSize);
    mThumbRadius = mResources.getDimensionPixelSize(R.dimen.thumbCorner);
  }

  @Override
  public void onBindViewHolder(final TrackViewHolder holder,
      final Cursor cursor) {

    // Clear out possible recycled image
    holder.mAlbumArt.setImageDrawable(null);

    // Get track album art thumbnail from the album art column, or use the
    // launcher icon to indicate no art
    final String artUrl = cursor.getString(cursor.getColumnIndex("album_art_url"));
    // A null or empty URL shows the launcher icon. Otherwise the art is loaded into a square
    // thumbnail of size mThumbSize with rounded corners.
    if (TextUtils.isEmpty(artUrl)) {
      holder.mAlbumArt.setImageResource(R.mipmap.ic_launcher);
    } else {
      new GetArtFromUrlThread(mContext, holder.mAlbumArt, artUrl,
          mThumbSize, mThumbSize, mThumbRadius).start();
    }

    // First row is the title
    holder.mText1.setText(cursor.getString(cursor.getColumnIndex("title")));

    // Second row is [artist][album][genre]
    StringBuilder sb = new StringBuilder();
    // A separator is added only between texts, and an empty or null column is left out. For
    // example, artist "A", album "B" and genre "C" give "A, B, C", and an empty album gives "A, C".
    for (String column : new String[]{"artist", "album", "genre"}) {
      final String text = cursor.getString(cursor.getColumnIndex(column));
      if (!TextUtils.isEmpty(text)) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(text);
      }
    }
    holder.mText2.setText(sb.toString());

    // Selection
    holder.mCheck.setOnCheckedChangeListener(null);
    // The selection is stored as an int, and only the exact value 1 counts as checked.
    final boolean isChecked = cursor.getInt(cursor.getColumnIndex("selected")) == 1;
    holder.mCheck.setChecked(isChecked);

    // Rows are keyed by song_id, not _id, and the update path uses that id.
    final long songId = cursor.getLong(cursor.getColumnIndex("song_id"));
    // Attached after setChecked, so restoring a recycled row does not write back to the provider.
    holder.mCheck.setOnCheckedChangeListener((compoundButton, b) -> {
      ContentValues values = new ContentValues();
      values.put("selected", b);
      values.put("complete", false);
      values.put("error_code", 0);
      values.put("error_count", 0);
      // Every toggle resets completion and error state for this track, whether it was checked or
      // unchecked.
      mResolver.update(Uri.withAppendedPath(CONTENT_URI, "no_notice/" + songId), values,
          null, null);
      // Checking starts the downloader. Unchecking deletes files only when the user setting allows
      // it.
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

  @Override
  public TrackViewHolder onCreateViewHolder(final ViewGroup parent,
      final int viewType) {

    // Inflate view
    final View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_2,
        parent, false);

    // Return a new holder instance
    return new TrackViewHolder(view);
  }

  final class TrackViewHolder extends RecyclerView.ViewHolder {

    final ImageView mAlbumArt;
    final TextView mText1;
    final TextView mText2;
    final CheckBox mCheck;
    final ImageButton mLaunch;

    TrackViewHolder(final View v) {

      super(v);

      // Get references
      mAlbumArt = v.findViewById(R.id.item_icon);
      mCheck = v.findViewById(android.R.id.checkbox);
      mLaunch = v.findViewById(R.id.launch_player);
      // The launch button is always hidden for rows built by this adapter.
      mLaunch.setVisibility(View.GONE);
      mText1 = v.findViewById(android.R.id.text1);
      mText2 = v.findViewById(android.R.id.text2);
    }
  }
}
