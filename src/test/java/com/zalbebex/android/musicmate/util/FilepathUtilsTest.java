/*
 * Checks FilepathUtils' naming rules on a Track read from a one-row MatrixCursor whose column
 * names are the ones Track.fromCursor reads.
 */
package com.zalbebex.android.musicmate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.MatrixCursor;

import com.zalbebex.android.musicmate.services.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class FilepathUtilsTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void namesFollowTheRules() {
        File root = new File("/music");
        // Slashes, commas, quotes, apostrophes, colons, question marks, angle brackets, pipes and
        // stars are dropped, and runs of spaces, tabs and newlines collapse to one space. A disc
        // count of 2 adds the "2_" prefix, and track 5 is padded to "05".
        Track multiDisc = track("AC/DC, \"Live\"", "Who's: Next?", "A <B>  \t|\n C*", 2, 2, 5);
        File dirs = FilepathUtils.makeTrackDirectories(root, multiDisc, false);
        assertEquals(new File(root, "ACDC Live/Whos Next"), dirs);
        // With false, the directories are only computed and not created.
        assertFalse(dirs.exists());
        assertEquals("2_05-A B C.mp3", FilepathUtils.makeTrackFilename(dirs, multiDisc).getName());
        // A single disc gives no prefix, and a number with three digits is kept whole: 123 stays
        // "123".
        assertEquals("123-Intro.mp3", FilepathUtils.makeTrackFilename(dirs, track("A", "B", "Intro", 1, 1, 123)).getName());
    }

    private static Track track(String albumArtist, String album, String title, int discs, int disc, int number) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"album_artist", "album", "title", "disc_count", "disc_number", "track_number"});
        cursor.addRow(new Object[]{albumArtist, album, title, discs, disc, number});
        cursor.moveToFirst();
        Track track = new Track();
        track.fromCursor(cursor);
        return track;
    }
}
