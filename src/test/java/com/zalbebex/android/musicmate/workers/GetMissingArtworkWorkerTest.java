package com.zalbebex.android.musicmate.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;

import com.zalbebex.android.musicmate.content.AlbumsTable;
import com.zalbebex.android.musicmate.content.TracksTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class GetMissingArtworkWorkerTest {
    @Rule
    public final Phone phone = new Phone();

    private static List<String> artUrls(Uri uri, String column, String value) {
        List<String> urls = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] {"album_art_url"}, column + " = ?", new String[] {value}, null)) {
            while (c.moveToNext()) {
                urls.add(c.getString(0));
            }
        }
        return urls;
    }

    @Test
    public void syncFindsMissingArtOnLastFmAndLeavesUnknownAlbumWithout() {
        phone.install();
        phone.launch();

        String cover = "http://127.0.0.1:18082/covers/The%20Night%20Owls%20-%20City%20Nights.png";
        assertEquals(List.of(cover), artUrls(AlbumsTable.CONTENT_URI, "album_title", "City Nights"));
        assertEquals(List.of(cover, cover, cover), artUrls(TracksTable.CONTENT_URI, "album", "City Nights"));

        assertEquals(1, artUrls(AlbumsTable.CONTENT_URI, "album_title", "Rust & Bone").size());
        assertNull(artUrls(AlbumsTable.CONTENT_URI, "album_title", "Rust & Bone").get(0));
        for (String url : artUrls(TracksTable.CONTENT_URI, "album", "Rust & Bone")) {
            assertNull(url);
        }
    }
}
