package com.zalbebex.android.musicmate.util;

import android.content.Context;

import com.zalbebex.android.musicmate.App;
import com.zalbebex.android.musicmate.services.Track;

import java.io.File;

/**
 * Utility for managing path names.
 */
public class FilepathUtils {

    /**
     * Generate the path for this track's album.
     * @param path Top level parent directory.
     * @param track This Track object.
     * @param makeIfRequired True to make folders as needed, false otherwise.
     * @return File path.
     */
    public static File makeTrackDirectories(File path, Track track, boolean makeIfRequired) {

        String albumArtist = track.getAlbumArtist();
        // Strips : \ / * " ? | < > , and ' so the value can serve as a path segment; the same set
        // is applied to album and title.
        albumArtist = albumArtist.replaceAll("[:\\\\/*\"?|<>,']", "");

        String albumName = track.getAlbum();
        albumName = albumName.replaceAll("[:\\\\/*\"?|<>,']", "");

        final File dirs = new File(path, albumArtist + "/" + albumName);

        // The mkdirs result is ignored, so the returned path may not exist even when
        // makeIfRequired is true.
        if (!dirs.exists() && makeIfRequired) {
            @SuppressWarnings("unused")
            boolean ignored = dirs.mkdirs();
        }

        return dirs;
    }

    /**
     * Create valid file name for this track.
     * @param dirs Parent folder in which to save File.
     * @param track Track object for which to create a filename.
     * @return File object for the generated path.
     */
    public static File makeTrackFilename(File dirs, Track track) {

        final StringBuilder sb = new StringBuilder();

        // Disc prefix only for multi-disc sets: disc 2, track 5, "Intro" gives "2_05-Intro.mp3"; a
        // single disc gives "05-Intro.mp3".
        if (track.getDiscCount() > 1) {
            sb.append(track.getDiscNumber());
            sb.append("_");
        }

        // Pads to at least two digits; track 123 stays "123".
        sb.append(String.format("%02d", track.getTrackNumber()));
        sb.append("-");
        sb.append(track.getTitle().replaceAll("[:\\\\/*\"?|<>,']", ""));
        sb.append(".mp3");

        String fn = sb.toString();
        // Runs of any whitespace, including tabs or newlines from the title, collapse to one
        // space.
        fn = fn.replaceAll("\\s+", " ");

        return new File(dirs, fn);
    }

    /**
     * Determine if we have storage permissions and create the root folder if we do.
     * @param context Context for IO access.
     * @return File path.
     */
    public static File prepStorageLocation(Context context) {

        final String folder = Persistence.getStorageLocation(context);

        File path = new File(folder, App.sAppName);

        if (!path.exists()) {

            if (!path.mkdirs()) {
                return null;
            }
        }

        // Returns null when the folder cannot be created or is not writable; callers must handle
        // null.
        return path.canWrite()
                ? path
                : null;
    }

    private FilepathUtils() {
        // no instance
    }
}
