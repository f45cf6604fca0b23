/*
 * Builds a composite cover for one album artist and shows it in an ImageView. run() queries the
 * albums provider for up to four art URLs and loads each through App.getArtwork as a thumbSize
 * square. It collects the distinct bitmaps in mAlbumArt and hands them to
 * ImageUtils.createArtwork, which returns a bitmap twice as wide as it is tall. That bitmap is
 * wrapped in a rounded drawable and posted to App.sHandler for the weakly held view. If no image
 * loads, the view keeps whatever it already shows.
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
import com.zalbebex.android.musicmate.content.AlbumsTable;
import com.zalbebex.android.musicmate.util.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.Vector;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class MakeArtworkForAlbumArtistThread extends Thread {

    /**
     * The most album rows requested, and so the most thumbnails overlapped in the composite.
     */
    private static final int THUMB_COUNT = 4;

    private final Context mContext;

    private final Resources mResources;

    /**
     * Filled by run() in cursor order, and the order matters. createArtwork draws from the last
     * index down to index 0, so the first row's image ends up on top.
     */
    private final Vector<Bitmap> mAlbumArt = new Vector<>();

    private final WeakReference<ImageView> mArtViewRef;

    private final long mAlbumArtistId;

    private final int mThumbRadius;

    private final int mThumbSize;

    private final int mBorderThickness;

    /**
     * Constructor.
     * @param context Context.
     * @param albumArtistId AlbumArtist ID.
     * @param artView ImageView to receive generated Bitmap.
     * @param thumbSize Thumbnail size.
     * @param thumbRadius Thumbnail corner radius.
     */
    public MakeArtworkForAlbumArtistThread(@NonNull final Context context,
                                           final long albumArtistId,
                                           @NonNull final ImageView artView,
                                           final int thumbSize,
                                           final int thumbRadius) {

        setDaemon(true);

        mContext = context;
        mResources = mContext.getResources();

        mAlbumArtistId = albumArtistId;
        mThumbRadius = thumbRadius;
        mThumbSize = thumbSize;

        // Border width in pixels, read once. createArtwork uses it only when a single image is
        // laid out.
        mBorderThickness = mResources.getDimensionPixelSize(R.dimen.borderThickness);

        mArtViewRef = new WeakReference<>(artView);
    }

    @Override
    public void run() {

        // Appends albums/<id> to the albums content URI. For example, id 42 gives albums/42.
        final Uri albumsForAlbumArtistUri =
                Uri.withAppendedPath(AlbumsTable.CONTENT_URI, "albums/" + mAlbumArtistId);

        final ContentResolver resolver = mContext.getContentResolver();
        final String[] columns = {"album_art_url"};
        // The LIMIT is carried inside the sort-order argument, which asks for at most four rows,
        // highest album_sort first.
        final String sort = "album_sort"
                + " DESC LIMIT " + THUMB_COUNT;

        Cursor cursor = resolver.query(albumsForAlbumArtistUri, columns, null, null, sort);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    final String artUrl = cursor.getString
                            (cursor.getColumnIndex("album_art_url"));

                    // Rows with no art URL are skipped and their slot is not refilled. With four
                    // rows and one empty URL, the composite gets three images.
                    if (!TextUtils.isEmpty(artUrl)) {

                        final CacheableBitmapDrawable drawable =
                                App.getArtwork(mContext, artUrl, mThumbSize, mThumbSize);

                        if (drawable != null) {

                            final Bitmap artwork = drawable.getBitmap();
                            // A bitmap equal to one already collected is not added again, so
                            // shared artwork is drawn only once.
                            if (!mAlbumArt.contains(artwork)) {
                                mAlbumArt.add(drawable.getBitmap());
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // With an empty list, createArtwork would return a blank transparent bitmap. Returning
        // here leaves the current image in the view instead.
        if (mAlbumArt.size() == 0) {
            return;
        }

        // Example: thumbSize 200 with three bitmaps gives a 400x200 image. The offset step is
        // 200/(3-1)=100, so the images sit at x=200, 100 and 0. A single bitmap instead gets a
        // blurred background with an inset bordered copy.
        final Bitmap artwork = ImageUtils.createArtwork(mContext, mAlbumArt, mThumbSize, mThumbRadius, mBorderThickness);

        final RoundedBitmapDrawable roundedDrawable =
                RoundedBitmapDrawableFactory.create(mResources, artwork);

        roundedDrawable.setCornerRadius(mThumbRadius);

        final ImageView view = mArtViewRef.get();
        if (view != null) {
            // The update is posted, never applied here, and only if the view still exists.
            App.sHandler.post(() -> view.setImageDrawable(roundedDrawable));
        }
    }
}
