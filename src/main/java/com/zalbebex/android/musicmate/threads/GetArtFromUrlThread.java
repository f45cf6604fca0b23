/*
 * Loads one artwork image on a background thread and shows it in an ImageView. The constructor
 * takes the thumbnail size, the corner radius and a weak reference to the view. run() fetches a
 * drawable through App.getArtwork and wraps its bitmap in a rounded drawable. It then posts the
 * view update to App.sHandler, or posts the launcher icon when no artwork comes back.
 */
package com.zalbebex.android.musicmate.threads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.zalbebex.android.musicmate.App;
import com.zalbebex.android.musicmate.R;

import java.lang.ref.WeakReference;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class GetArtFromUrlThread extends Thread {

    private final Context mContext;

    private final Resources mResources;

    /**
     * Held weakly so the running thread does not keep the view, or anything holding it, alive. If
     * the view is collected before the fetch finishes, the result is dropped.
     */
    private final WeakReference<ImageView> mArtViewRef;

    private final String mUrl;

    private final int mThumbWidth;

    private final int mThumbHeight;

    private final int mThumbRadius;

    /**
     * Constructor.
     * @param context Context.
     * @param view ImageView to receive the artwork.
     * @param url Artwork URL.
     * @param thumbWidth Thumbnail width.
     * @param thumbHeight Thumbnail height.
     * @param thumbRadius Thumbnail corner radius.
     */
    public GetArtFromUrlThread(@NonNull final Context context,
                               @NonNull final ImageView view,
                               @NonNull final String url,
                               final int thumbWidth,
                               final int thumbHeight,
                               final int thumbRadius) {

        // A daemon thread, so a pending fetch does not by itself keep the VM running.
        setDaemon(true);

        mContext = context;
        mResources = mContext.getResources();

        mThumbWidth = thumbWidth;
        mThumbHeight = thumbHeight;
        mThumbRadius = thumbRadius;

        mArtViewRef = new WeakReference<>(view);
        mUrl = url;
    }

    @Override
    public void run() {

        // The image is requested at the thumbnail width and height. A null result is the only
        // failure this method handles.
        final CacheableBitmapDrawable drawable = App.getArtwork(mContext, mUrl, mThumbWidth, mThumbHeight);

        if (drawable == null) {

            final ImageView view = mArtViewRef.get();
            if (view != null) {
                // The view is changed through App.sHandler instead of directly here, because run()
                // is on this worker thread.
                App.sHandler.post(() -> view.setImageResource(R.mipmap.ic_launcher));
            }
        } else {

            final Bitmap bitmap = drawable.getBitmap();
            final RoundedBitmapDrawable roundedDrawable =
                    RoundedBitmapDrawableFactory.create(mResources, bitmap);

            // RoundedBitmapDrawable rounds the corners when it draws, so the fetched bitmap is
            // left as it is.
            roundedDrawable.setCornerRadius(mThumbRadius);

            final ImageView view = mArtViewRef.get();
            if (view != null) {
                App.sHandler.post(() ->  view.setImageDrawable(roundedDrawable));
            }
        }
    }
}
