/*
 * Extends the downloads list for finished tracks by adding a launch button that opens the track's
 * file in an external audio player. The row's file path is turned into a content URI through the
 * app's FileProvider, and the button is hidden if that fails.
 */
package com.zalbebex.android.musicmate.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;

public class CompletedCursorAdapter extends DownloadsCursorAdapter {

  public CompletedCursorAdapter(final Context context) {
    super(context);
  }

  @Override
  public void onBindViewHolder(final TrackViewHolder holder, @NonNull final Cursor cursor) {
    super.onBindViewHolder(holder, cursor);
    // Cleared first so that a recycled holder never keeps the previous row's launch action.
    holder.mLaunch.setOnClickListener(null);

    final String path = cursor.getString(cursor.getColumnIndex("path"));
    try {
      final File file = new File(path);
      final Uri uri = FileProvider.getUriForFile(
          mContext,
          "com.zalbebex.android.musicmate.FileProvider",
          file
      );
      holder.mLaunch.setOnClickListener((view) -> {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "audio/*");
        // Gives the receiving app temporary read access to the content URI, because it cannot open
        // the raw file path.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
      });
      holder.mLaunch.setVisibility(View.VISIBLE);
    } catch (Exception e) {
      holder.mLaunch.setVisibility(View.INVISIBLE);
    }
  }
}
