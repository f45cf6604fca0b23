/*
 * Robolectric tests of the download service seen from outside. Songs are ticked, the service is
 * queued, phone.runQueued() lets queued work run, and the result is read back from the tracks
 * provider, the files under the storage location and the app's lists. tick() mimics the Songs
 * page's checkbox directly on TracksTable. count() and track() query that table, and audio() loads
 * the expected bytes for a source id. tab() and find() reach the lists inside MainActivity. The
 * tests cover a full album with one song that fails, the limit in limited mode, and the wait for
 * wifi.
 */
package com.zalbebex.android.musicmate.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.activities.MainActivity;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.util.FilepathUtils;
import com.zalbebex.android.musicmate.util.Persistence;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class DownloaderIntentServiceTest {
    @Rule
    public final Phone phone = new Phone();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tickedAlbumIsDownloadedAndMovesToCompleted() throws Exception {
        // An extra song is added to Northern Lights before launch, so the album holds more than
        // the three tracks whose files are checked below.
        phone.install().songs.add(new JSONObject("{id: 14, sourceId: Tnl9, title: 'Lost Song', album: 'Northern Lights',"
                + " albumArtist: 'Aurora Fields', artist: 'Aurora Fields', track: 5, disc: 1, discCount: 1}"));
        MainActivity activity = phone.launch().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // This moves to page 2 without animation. runQueued lets that page fill its list so find()
        // can reach the Northern Lights row.
        pager.setCurrentItem(2, false);
        phone.runQueued();
        // Ticking the row's checkbox is the only trigger. The second runQueued lets the queued
        // downloads finish before the checks.
        find(pager, "Northern Lights").findViewById(android.R.id.checkbox).performClick();
        phone.runQueued();

        // Files land in <storage>/<album artist>/<album> under two-digit track numbers, and each
        // must match the served audio of its source id byte for byte.
        File album = new File(FilepathUtils.prepStorageLocation(context), "Aurora Fields/Northern Lights");
        String[][] files = {{"01-First Light.mp3", "Tnl1"}, {"02-Polar Drift.mp3", "Tnl2"}, {"03-Snow Field.mp3", "Tnl3"}};
        for (String[] file : files) {
            assertArrayEquals(file[0], audio(file[1]), Files.readAllBytes(new File(album, file[0]).toPath()));
        }
        // This row stays incomplete and records one failure with code 404. The values are strings
        // because they were copied from a cursor row.
        ContentValues lost = track(5014);
        assertEquals("0", lost.getAsString("complete"));
        assertEquals("404", lost.getAsString("error_code"));
        assertEquals("1", lost.getAsString("error_count"));

        // The one unfinished track still shows under downloads, and the three finished ones show
        // under completed.
        assertEquals(1, tab(activity, R.id.navigation_downloads).getAdapter().getItemCount());
        RecyclerView completed = tab(activity, R.id.navigation_complete);
        assertEquals(3, completed.getAdapter().getItemCount());
        // Tapping play on the first completed row must start ACTION_VIEW on a content URI from the
        // app's FileProvider rather than on a raw file path.
        completed.getChildAt(0).findViewById(R.id.launch_player).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.zalbebex.android.musicmate.FileProvider", view.getData().getAuthority());
        // The provider's paths lead back to the file.
        try (Cursor c = context.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("01-First Light.mp3", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(audio("Tnl1").length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void limitedModeStopsAtFifty() throws Exception {
        phone.install();
        phone.launch();
        // The counter is written after launch and before tick(), so the service starts from 48
        // with the three Northern Lights tracks ticked.
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), ".dl_count"))) {
            writer.write("48");
        }
        tick("album = 'Northern Lights'");
        phone.runQueued();
        // Each download counts, so the 49th and 50th are made and the 51st is not.
        assertEquals(2, count("complete = 1"));
        // The track past the limit stays selected but incomplete rather than being unticked.
        assertEquals(1, count("selected = 1 AND complete = 0"));
    }

    @Test
    public void waitOnWifiFetchesNothingOnMobile() {
        phone.install();
        phone.launch();
        // With the wait on and no wifi network set, the queued work must download nothing.
        Persistence.setWaitOnWifi(context, true);
        tick("song_id = 5001");
        phone.runQueued();
        assertEquals(0, count("complete = 1"));

        // The shadow's active network becomes a connected wifi one, and the connectivity broadcast
        // is then sent by hand. Whatever the app runs on that broadcast must fetch the one waiting
        // song.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.runQueued();
        assertEquals(1, count("complete = 1"));
    }

    /** Ticks songs as the Songs page's checkbox does, and queues the downloader as it does. */
    private void tick(String where) {
        ContentValues values = new ContentValues();
        // Clearing complete as well as setting selected marks rows as still to download; where is
        // passed as a raw SQL selection with no args.
        values.put("selected", true);
        values.put("complete", false);
        context.getContentResolver().update(TracksTable.CONTENT_URI, values, where, null);
        DownloaderIntentService.enqueueWork(context, new Intent(context, DownloaderIntentService.class));
    }

    private int count(String where) {
        try (Cursor c = context.getContentResolver().query(TracksTable.CONTENT_URI, null, where, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Returns the first row for the song_id and fails the test if there is none. Every value comes
     * back as a string, so callers compare against "0" and "1".
     */
    private ContentValues track(long songId) {
        try (Cursor c = context.getContentResolver().query(TracksTable.CONTENT_URI, null, "song_id = ?",
                new String[]{String.valueOf(songId)}, null)) {
            assertTrue(c.moveToFirst());
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    /**
     * The expected bytes are the served file Phone.DATA/audio/<sourceId>.mp3.
     */
    private static byte[] audio(String sourceId) throws Exception {
        return Files.readAllBytes(new File(Phone.DATA, "audio/" + sourceId + ".mp3").toPath());
    }

    /**
     * After the tab switch runs, the list is taken from whichever fragment is tagged content_main,
     * so each call returns the list of the tab just selected.
     */
    private RecyclerView tab(MainActivity activity, int id) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(id);
        phone.runQueued();
        return activity.getSupportFragmentManager().findFragmentByTag("content_main").getView().findViewById(R.id.list);
    }

    /** The list row that shows this title. */
    private static View find(View view, String title) {
        // The search is depth-first. A matching TextView climbs until its parent is a
        // RecyclerView, so the view returned is the whole row, not the label.
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        // The loop condition also stops at views that are not groups, so a leaf that is not the
        // title returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = find(((ViewGroup) view).getChildAt(i), title);
            if (row != null) {
                return row;
            }
        }
        return null;
    }
}
