/*
 * Makes a composite cover for a genre from the art of up to four albums and puts it in an
 * ImageView. run() reads album_art_url rows from the tracks provider and loads each non-empty URL
 * at thumbSize square through App.getArtwork. It keeps distinct bitmaps in mAlbumArt and passes
 * them to ImageUtils.createArtwork. The resulting wide bitmap is rounded and posted to
 * App.sHandler. When nothing loads, the view is not touched.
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
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.util.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.Vector;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class MakeArtworkForGenresThread extends Thread {

    /**
     * Caps the rows requested and therefore the number of stacked thumbnails.
     */
    private static final int THUMB_COUNT = 4;

    private final Context mContext;

    private final Resources mResources;

    /**
     * Collection order sets the stacking: index 0 is drawn last in createArtwork and lies on top.
     */
    private final Vector<Bitmap> mAlbumArt = new Vector<>();

    private final WeakReference<ImageView> mArtViewRef;

    private final long mGenreId;

    private final int mThumbRadius;

    private final int mThumbSize;

    /**
     * Pixel border width from resources. It only affects the one-image layout.
     */
    private final int mBorderThickness;

    public MakeArtworkForGenresThread(@NonNull final Context context,
                                           final long genreId,
                                           @NonNull final ImageView artView,
                                           final int thumbSize,
                                           final int thumbRadius) {

        setDaemon(true);

        mContext = context;
        mResources = mContext.getResources();

        mGenreId = genreId;
        mThumbRadius = thumbRadius;
        mThumbSize = thumbSize;

        mBorderThickness = mResources.getDimensionPixelSize(R.dimen.borderThickness);

        mArtViewRef = new WeakReference<>(artView);
    }

    @Override
    public void run() {

        // The path albums/<genreId> is appended to the tracks content URI; genre 7, for example,
        // gives albums/7.
        final Uri albumsForGenreUri =
                Uri.withAppendedPath(TracksTable.CONTENT_URI, "albums/" + mGenreId);

        final ContentResolver resolver = mContext.getContentResolver();
        final String[] columns = {"album_art_url"};
        // Putting LIMIT in the sort-order string requests no more than four rows, ordered by
        // album_sort descending.
        final String sort = "album_sort"
                + " DESC LIMIT " + THUMB_COUNT;

        Cursor cursor = resolver.query(albumsForGenreUri, columns, null, null, sort);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    final String artUrl = cursor.getString
                            (cursor.getColumnIndex("album_art_url"));

                    // An empty or null URL is skipped without fetching anything, which can leave
                    // fewer than four images.
                    if (!TextUtils.isEmpty(artUrl)) {

                        final CacheableBitmapDrawable drawable =
                                App.getArtwork(mContext, artUrl, mThumbSize, mThumbSize);

                        if (drawable != null) {

                            final Bitmap artwork = drawable.getBitmap();
                            // Equal bitmaps are kept once, so two albums with the same artwork do
                            // not repeat in the composite.
                            if (!mAlbumArt.contains(artwork)) {
                                mAlbumArt.add(drawable.getBitmap());
                            }
                        }
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // No image means no composite. An empty list would only produce a blank bitmap, so the
        // view's current image stays.
        if (mAlbumArt.size() == 0) {
            return;
        }

        // With two bitmaps and thumbSize 200, the step is 200/1=200: the second image sits at
        // x=200 and the first at x=0, filling the 400x200 bitmap.
        final Bitmap artwork = ImageUtils.createArtwork(mContext, mAlbumArt, mThumbSize, mThumbRadius, mBorderThickness);

        final RoundedBitmapDrawable roundedDrawable =
                RoundedBitmapDrawableFactory.create(mResources, artwork);

        roundedDrawable.setCornerRadius(mThumbRadius);

        final ImageView view = mArtViewRef.get();
        if (view != null) {
            // Posted to App.sHandler so the view is not changed from this worker thread, and
            // skipped if the view was collected.
            App.sHandler.post(() -> view.setImageDrawable(roundedDrawable));
        }
    }
}
