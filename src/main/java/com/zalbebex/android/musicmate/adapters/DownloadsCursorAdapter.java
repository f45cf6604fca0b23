/*
 * Shows tracks in the downloads list with artwork, title and artist. It reuses the track list's
 * view holder but hides its checkbox. Its bind replaces the parent's bind rather than extending
 * it.
 */
package com.zalbebex.android.musicmate.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.threads.GetArtFromUrlThread;

public class DownloadsCursorAdapter extends TracksCursorAdapter {


  public DownloadsCursorAdapter(Context context) {
    super(context);
  }


  @Override
  public void onBindViewHolder(final TrackViewHolder holder, @NonNull final Cursor cursor) {
    // Clears the recycled holder's old art. Rows without an art URL get the launcher icon, and the
    // rest load in a thread sized to the square thumbnail.
    holder.mAlbumArt.setImageDrawable(null);
    final String artUrl = cursor.getString(cursor.getColumnIndex("album_art_url"));

    if (TextUtils.isEmpty(artUrl)) {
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

    holder.mText1.setText(cursor.getString(cursor.getColumnIndex("title")));
    holder.mText2.setText(cursor.getString(cursor.getColumnIndex("artist")));
  }

  @NonNull
  @Override
  public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    final TrackViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
    // Hidden once, when the holder is created. No bind here shows it again, so recycled holders
    // stay without a checkbox.
    viewHolder.mCheck.setVisibility(View.GONE);
    return viewHolder;
  }
}
