/*
 * Checks that LastFm.getAlbumArtUrl builds a cover URL from the album artist, the album and the
 * stored image quality, with spaces percent-encoded, against the local covers address held in
 * SUMMER.
 */
package com.zalbebex.android.musicmate.network.lastfm;

import static org.junit.Assert.assertEquals;

import com.zalbebex.android.musicmate.App;
import com.zalbebex.android.musicmate.util.Persistence;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class LastFmTest {
    @Rule
    public final Phone phone = new Phone();

    private static final String SUMMER = "http://127.0.0.1:18082/covers/Various%20Artists%20-%20Summer%20Hits%20-%20";

    @Test
    public void chosenImageQualityPicksThatSizeAndUnknownOneTheDefault() {
        phone.install();
        Persistence.setImageQuality(App.getContext(), "small");
        assertEquals(SUMMER + "small.png", LastFm.getAlbumArtUrl("Summer Hits", "Various Artists"));

        // "huge" is not a known quality, so the URL falls back to the extralarge size.
        Persistence.setImageQuality(App.getContext(), "huge");
        assertEquals(SUMMER + "extralarge.png", LastFm.getAlbumArtUrl("Summer Hits", "Various Artists"));
    }
}
