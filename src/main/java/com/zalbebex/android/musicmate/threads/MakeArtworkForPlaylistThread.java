/*
 * Builds a composite playlist cover from up to four album images and shows it in an ImageView.
 * run() queries the playlist's tracks path for distinct art URLs and fetches each through
 * App.getArtwork as a square thumbnail. Unique bitmaps go into mAlbumArt, and
 * ImageUtils.createArtwork turns them into one wide bitmap. The rounded result is posted to
 * App.sHandler for the weakly held view. When no artwork is found, the view is left unchanged.
 */
package com.zalbebex.android.musicmate.threads;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.zalbebex.android.musicmate.App;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.content.PlaylistsTable;
import com.zalbebex.android.musicmate.util.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.Vector;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class MakeArtworkForPlaylistThread extends Thread {

    /**
     * Row cap for the query, and so the largest number of overlapped thumbnails.
     */
    private static final int THUMB_COUNT = 4;

    private final Context mContext;

    private final Resources mResources;

    /**
     * Filled in cursor order. createArtwork draws index 0 last, so the first URL's image lands on
     * top.
     */
    private final Vector<Bitmap> mAlbumArt = new Vector<>();

    private final WeakReference<ImageView> mArtViewRef;

    private final long mPlaylistId;

    private final int mThumbRadius;

    private final int mThumbSize;

    /**
     * Border width in pixels, used by createArtwork only when a single image is present.
     */
    private final int mBorderThickness;

    public MakeArtworkForPlaylistThread(@NonNull final Context context,
                                        final long playlistId,
                                        @NonNull final ImageView artView,
                                        final int thumbSize,
                                        final int thumbRadius) {

        setDaemon(true);

        mContext = context;
        mResources = mContext.getResources();

        mPlaylistId = playlistId;
        mThumbRadius = thumbRadius;
        mThumbSize = thumbSize;

        mBorderThickness = mResources.getDimensionPixelSize(R.dimen.borderThickness);

        mArtViewRef = new WeakReference<>(artView);
    }

    @Override
    public void run() {

        // Appends /tracks/<playlistId> to the playlists content URI; for example, id 3 gives
        // /tracks/3.
        final Uri playlistAlbumsUri =
                Uri.withAppendedPath(PlaylistsTable.CONTENT_URI, "/tracks/" + mPlaylistId);

        final ContentResolver resolver = mContext.getContentResolver();

        // DISTINCT goes inside the projection so repeated art URLs come back once and don't use up
        // the four-row limit. The cursor column is still read under the plain name album_art_url.
        final String artUrlColumn = "DISTINCT " + "album_art_url";
        final String[] columns = { artUrlColumn };

        // The row limit rides in the sort-order argument: at most four rows, highest album_sort
        // first.
        final String sort = "album_sort"
                + " DESC LIMIT " + THUMB_COUNT;

        final Cursor cursor = resolver.query(playlistAlbumsUri, columns, null, null, sort);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {

                    final String artUrl = cursor.getString
                            (cursor.getColumnIndex("album_art_url"));

                    // Empty URLs are skipped and their slot stays empty, so the composite may hold
                    // fewer than four images.
                    if (!TextUtils.isEmpty(artUrl)) {

                        final CacheableBitmapDrawable drawable =
                                App.getArtwork(mContext, artUrl, mThumbSize, mThumbSize);

                        if (drawable != null) {

                            final Bitmap artwork = drawable.getBitmap();
                            // A bitmap equal to one already in the list is not added, even after
                            // the DISTINCT query.
                            if (!mAlbumArt.contains(artwork)) {
                                mAlbumArt.add(drawable.getBitmap());
                            }
                        }
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Nothing was loaded. Composing would only yield a blank bitmap, so the view keeps its
        // current image.
        if (mAlbumArt.size() == 0) {
            return;
        }

        // For one bitmap, createArtwork blurs a 2x enlargement behind it and draws the bitmap,
        // shrunk by twice the radius, inset by thumbRadius near the right edge with a translucent
        // white border.
        final Bitmap artwork = ImageUtils.createArtwork(mContext, mAlbumArt, mThumbSize, mThumbRadius, mBorderThickness);

        final RoundedBitmapDrawable roundedDrawable =
                RoundedBitmapDrawableFactory.create(mResources, artwork);

        roundedDrawable.setCornerRadius(mThumbRadius);

        final ImageView view = mArtViewRef.get();
        if (view != null) {
            // The view is updated through App.sHandler, and only while the weak reference still
            // holds it.
            App.sHandler.post(() -> view.setImageDrawable(roundedDrawable));
        }
    }
}
