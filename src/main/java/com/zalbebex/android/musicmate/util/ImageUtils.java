package com.zalbebex.android.musicmate.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ImageUtils {

    /**
     * Blur an image.
     * @param context Context for this Intrinsic Script.
     * @param image The Bitmap to be blurred.
     * @param scaleFactor Bitmap scale factor.
     * @param blurRadius Radius of blur effect in pixels 0 &lt; blur radius &le; 25f.
     * @return Blurred image.
     */
    public static Bitmap blur(Context context, Bitmap image, float scaleFactor, float blurRadius) {

        // Output size is the input size times scaleFactor, truncated: 100x100 at 2.0f gives
        // 200x200, so a factor above 1 enlarges.
        final int scaledHeight = (int)(image.getHeight() * scaleFactor);
        final int scaledWidth = (int)(image.getWidth() * scaleFactor);

        final Bitmap inputImage = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, false);

        final Bitmap blurredImage = Bitmap.createBitmap(inputImage);

        RenderScript renderScript = RenderScript.create(context);

        ScriptIntrinsicBlur script =
                ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        Allocation tmpIn = Allocation.createFromBitmap(renderScript, inputImage);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, blurredImage);

        // ScriptIntrinsicBlur accepts only radii above 0 and up to 25; other values throw.
        script.setRadius(blurRadius);
        script.setInput(tmpIn);
        script.forEach(tmpOut);

        tmpOut.copyTo(blurredImage);

        tmpIn.destroy();
        tmpOut.destroy();
        script.destroy();
        renderScript.destroy();

        return blurredImage;
    }

    /**
     * Calculates a sampling size for compressing Bitmaps.
     * @param bitmapOptions Original image size BitmapFactory.Options.
     * @param reqWidth Target width.
     * @param reqHeight Target height
     * @return The sample size, a power of 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options bitmapOptions,
                                             int reqWidth, int reqHeight) {

        final int origHeight = bitmapOptions.outHeight;
        final int origWidth = bitmapOptions.outWidth;
        int inSampleSize = 1;

        // Never upsamples: an image already within both limits decodes at full size.
        if (origHeight > reqHeight || origWidth > reqWidth) {

            // Example: 1000x1000 to 100x100 gives halves of 500; 500/1, 500/2 and 500/4 stay at
            // least 100, 500/8 does not, so the result is 8 and decoding yields 125x125.
            final int halfHeight = origHeight / 2;
            final int halfWidth = origWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {

                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Combine square thumbnails into a 2:1 rectangular bitmap. When there is only
     * one image, it is blurred as a background and the image itself is drawn over it
     * with a translucent border.
     * @param context Context for running Intrinsic Script.
     * @param images  List of Bitmap objects.
     * @param thumbSize Album art thumbnail size.
     * @param thumbRadius Album art thumbnail corner radius.
     * @param borderThickness Thickness of border rendered around album art.
     * @return The generated bitmap.
     */
    public static Bitmap createArtwork(@NonNull Context context, @NonNull Vector<Bitmap> images, int thumbSize, int thumbRadius, int borderThickness) {

        // Output is always twice as wide as tall, e.g. 200x100 for thumbSize 100.
        final Bitmap albumArt = Bitmap.createBitmap(thumbSize * 2, thumbSize, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas();

        int delta;

        canvas.setBitmap(albumArt);

        if (images.size() == 1) {

            Bitmap inputImage = images.get(0);

            // Doubling then blurring gives a background square twice the thumbnail, so centering
            // crops it top and bottom.
            Bitmap blurImage = blur(context, inputImage, 2.0f, 15f);

            /*
             * Center the blurred image horizontally and vertically within the
             * generated bitmap
             */
            int top = (albumArt.getHeight() - blurImage.getHeight()) / 2;
            // For a 100 px input: top = (100 - 200) / 2 = -50, left = 0; the 50 px overflow above
            // and below is clipped.
            int left = (albumArt.getWidth() - blurImage.getWidth()) / 2;

            /*
             * Overlay the blurred image
             */
            canvas.drawBitmap(blurImage, left, top, null);

            /*
             * Calculate dimensions for the actual album art image and then scale it to size
             */
            int width = inputImage.getWidth() - (thumbRadius * 2);
            // With a 100 px input and thumbRadius 10, the cover is 80x80 at x = 200 - 10 - 80 =
            // 110, y = 10, set to the right with a thumbRadius margin.
            int height = inputImage.getHeight() - (thumbRadius * 2);

            int x = (albumArt.getWidth() - thumbRadius - width);
            int y = thumbRadius;

            inputImage = Bitmap.createScaledBitmap(inputImage, width, height, false);

            /*
             * Draw the border
             */
            Paint paint = new Paint();
            // Alpha 136 of 255 gives a roughly half-opaque white frame, borderThickness wide on
            // every side.
            paint.setARGB(136, 255, 255, 255);
            canvas.drawRect(x - borderThickness, y - borderThickness, x + width + borderThickness, y + height + borderThickness, paint);

            /*
             * Overlay the actual album art
             */
            canvas.drawBitmap(inputImage, x, y, null);

        } else {

            // Here size is at least 2, so the divisor is never 0. Four covers at thumbSize 100:
            // delta 33, offsets 0, 33, 66, 99; the last ends at 199 within the 200 px width.
            delta = thumbSize / (images.size() - 1);

            // Drawn from last to first so the first image ends up on top where they overlap.
            for (int i = images.size() - 1; i >= 0; i--) {
                canvas.drawBitmap(images.get(i), i * delta, 0, null);
            }
        }

        return albumArt;
    }

    /**
     * Converts the a square bitmap to a square bitmap with rounded corners.
     * @param bitmap The bitmap to round.
     * @param pixels Corner radius in pixels.
     * @return A rounded bitmap.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        // The mask must be opaque, since the SRC_IN pass keeps the bitmap only where it is drawn.
        int color = Color.BLACK;
        Paint paint = new Paint();

        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(color);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The input bitmap is recycled here; callers must not use it after this call.
        bitmap.recycle();

        return output;
    }

    /**
     * Read input stream contents and load it into a scaled Bitmap object.
     * @param stream Input stream to be processed.
     * @param thumbWidth Target width.
     * @param thumbHeight Target height.
     * @return The scaled Bitmap.
     * @throws IOException on IO error.
     */
    public static Bitmap processInputStream(BufferedInputStream stream, int thumbWidth, int thumbHeight) throws IOException {

        int nRead;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data = new byte[16384];

        // The whole stream is buffered because it is decoded twice, once for bounds and once for
        // pixels, and a stream cannot be re-read.
        while ((nRead = stream.read(data, 0, data.length)) != -1) {
            baos.write(data, 0, nRead);
        }

        data = baos.toByteArray();

        final BitmapFactory.Options scaleOptions = new BitmapFactory.Options();

        scaleOptions.inJustDecodeBounds = true;

        // With inJustDecodeBounds this pass only fills outWidth and outHeight; no pixels are
        // allocated.
        BitmapFactory.decodeByteArray(data, 0, data.length, scaleOptions);

        scaleOptions.inSampleSize = calculateInSampleSize(scaleOptions, thumbWidth, thumbHeight);
        scaleOptions.inJustDecodeBounds = false;

        // Returns null if the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length, scaleOptions);
    }

	private ImageUtils() {
		// no instance
	}
}
