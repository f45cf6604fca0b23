package com.zalbebex.android.musicmate;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void artworkComesFromTheImageServerAtTheAskedSize() {
        phone.install();
        Context context = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:18082/covers/Aurora%20Fields%20-%20Northern%20Lights.png";
        CacheableBitmapDrawable art = App.getArtwork(context, url, 56, 56);
        assertEquals(56, art.getBitmap().getWidth());
        assertEquals(56, art.getBitmap().getHeight());
        assertSame(art, App.getArtwork(context, url, 56, 56));
        assertNull(App.getArtwork(context, "http://127.0.0.1:18082/covers/Nobody%20-%20Nothing.png", 56, 56));
    }
}
