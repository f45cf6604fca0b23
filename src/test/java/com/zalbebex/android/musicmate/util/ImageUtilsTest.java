/*
 * Tests ImageUtils with Robolectric's native graphics, so bitmaps are really decoded and drawn.
 * They cover sampled decoding of the cover under stubs/data, the size of combined artwork, and
 * rounded corners.
 */
package com.zalbebex.android.musicmate.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Vector;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {
    @Rule
    public final Phone phone = new Phone();

    private static final String COVER = "stubs/data/covers/Aurora Fields - Northern Lights.png";

    /**
     * The cover path is relative, so it resolves against the test's working directory; the helper
     * returns the width of the bitmap decoded at the asked bounds.
     */
    private static int decodedWidth(int width, int height) throws Exception {
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(COVER))) {
            return ImageUtils.processInputStream(in, width, height).getWidth();
        }
    }

    @Test
    public void processInputStreamSamplesByPowersOfTwoAndNeverUp() throws Exception {
        // 300 px: halves stay at least as large as both asked sides; an image within them is kept
        assertEquals(75, decodedWidth(56, 56));
        assertEquals(150, decodedWidth(100, 40));
        assertEquals(300, decodedWidth(300, 300));
    }

    @Test
    public void createArtworkIsTwiceAsWideAsTheThumbForOneOrSeveralImages() {
        Context context = RuntimeEnvironment.getApplication();
        // count takes the values 1 and then 3, covering a single image and several; either way the
        // artwork must be 2×56 wide and 56 high.
        for (int count = 1; count <= 3; count += 2) {
            Vector<Bitmap> images = new Vector<>();
            for (int i = 0; i < count; i++) {
                images.add(Bitmap.createBitmap(56, 56, Bitmap.Config.ARGB_8888));
            }
            Bitmap art = ImageUtils.createArtwork(context, images, 56, 4, 1);
            assertEquals(112, art.getWidth());
            assertEquals(56, art.getHeight());
        }
    }

    @Test
    public void roundedCornersKeepTheMiddleAndClearTheCorners() {
        Bitmap square = Bitmap.createBitmap(56, 56, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        Bitmap rounded = ImageUtils.getRoundedCornerBitmap(square, 8);
        // With a radius of 8, the centre (28,28) stays red while the corner pixel (0,0) becomes
        // fully transparent.
        assertEquals(Color.RED, rounded.getPixel(28, 28));
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
    }
}
