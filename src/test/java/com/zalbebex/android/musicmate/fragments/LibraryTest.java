/*
 * Drives the library pages of MainActivity through its ViewPager. The tests cover album rows with
 * song counts and art, song subtitles that leave out an empty album or genre, and tapping an album
 * to open its songs in a dialog fragment. They also cover an artist's dialog coming back after the
 * activity is recreated, checkboxes that write the selected flag to tracks, and the select-all and
 * clear-all menu actions behind a confirmation. albumsPage installs, launches and moves to page 2.
 * row finds a list row by its text1, and songs reads titles from the provider to compare with the
 * UI. Graphics run in NATIVE mode, so drawables hold real bitmaps.
 */
package com.zalbebex.android.musicmate.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.activities.MainActivity;
import com.zalbebex.android.musicmate.adapters.PagerAdapter;
import com.zalbebex.android.musicmate.content.TracksTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import phone.BillingService;
import phone.MusicLibrary;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * Set by albumsPage or directly by a test; page and songs read it, so it must be set before
     * either is called.
     */
    private MainActivity mActivity;

    private Fragment albumsPage() {
        phone.install();
        mActivity = phone.launch().get();
        return page(2);
    }

    /**
     * Switches pages without animation. The tasks that follow are run before the fragment the
     * adapter gives for that position is returned.
     */
    private Fragment page(int position) {
        ViewPager pager = mActivity.findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        phone.runQueued();
        return ((PagerAdapter) pager.getAdapter()).getItem(position);
    }

    /**
     * Searches only the children the RecyclerView currently has, meaning the rows laid out on
     * screen. If no row matches, it fails with the missing text in the message.
     */
    private static View row(View root, String text1) {
        RecyclerView list = root.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, android.R.id.text1).equals(text1)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text1);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Titles of the album's songs, or of the selected songs when album is null. */
    private List<String> songs(String album) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = mActivity.getContentResolver().query(TracksTable.CONTENT_URI, new String[]{"title"},
                album == null ? "selected = 1" : "album = ?", album == null ? null : new String[]{album}, "title")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    @Test
    public void albumsPageListsRowsWithCountsAndArt() {
        View page = albumsPage().getView();
        // Four albums give four rows.
        assertEquals(4, ((RecyclerView) page.findViewById(R.id.list)).getChildCount());
        assertEquals("The Night Owls, 3 songs", text(row(page, "City Nights"), android.R.id.text2));
        assertEquals("Iron Valley, 2 songs", text(row(page, "Rust & Bone"), android.R.id.text2));
        ImageView art = row(page, "Northern Lights").findViewById(R.id.item_icon);
        // An album with art gets a rounded bitmap; Rust & Bone has no art and shows the launcher
        // icon instead.
        assertTrue(art.getDrawable() instanceof RoundedBitmapDrawable);
        art = row(page, "Rust & Bone").findViewById(R.id.item_icon);
        assertEquals(R.mipmap.ic_launcher, shadowOf(art.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void songRowsLeaveOutAnEmptyAlbumOrGenre() throws Exception {
        MusicLibrary library = MusicLibrary.load(new File(Phone.DATA, "library.json"));
        // One song loses its album and another its genre. The subtitles below show each empty part
        // dropped together with its separator.
        library.songs.get(8).put("album", "");
        library.songs.get(4).put("genre", "");
        phone.install(library, new BillingService());
        mActivity = phone.launch().get();
        View page = page(0).getView();
        assertEquals("Iron Valley, Rock", text(row(page, "Anvil Song"), android.R.id.text2));
        assertEquals("The Night Owls, City Nights", text(row(page, "Blue Hour"), android.R.id.text2));
    }

    @Test
    public void tappingAnAlbumOpensItsSongs() {
        Fragment page = albumsPage();
        row(page.getView(), "City Nights").performClick();
        phone.runQueued();
        View dialog = page.getChildFragmentManager().findFragmentByTag("album_tracks").getView();
        assertEquals("City Nights", ((Toolbar) dialog.findViewById(R.id.title_bar)).getTitle());
        RecyclerView list = dialog.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), android.R.id.text1));
        }
        // Sorting matches the title order of songs(); the order of rows in the dialog itself is
        // not checked.
        titles.sort(null);
        assertEquals(songs("City Nights"), titles);
    }

    @Test
    public void anArtistsDialogComesBackWhenTheActivityIsRecreated() {
        phone.install();
        ActivityController<MainActivity> main = phone.launch();
        mActivity = main.get();
        // Page 3 lists album artists; tapping a row opens the dialog tagged album_artist_albums.
        row(page(3).getView(), "Iron Valley").performClick();
        phone.runQueued();
        // The system ends the activity and later recreates it from its saved state alone.
        Bundle saved = new Bundle();
        // The state is saved before destroy, and the new activity is built only from that bundle,
        // so the dialog must come back from saved state.
        main.pause().stop().saveInstanceState(saved).destroy();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        phone.runQueued();

        Fragment library = mActivity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        Fragment artists = null;
        // The last AlbumArtistsListFragment among the library's children is used; if there were
        // none, artists stays null and the next line throws.
        for (Fragment fragment : library.getChildFragmentManager().getFragments()) {
            if (fragment instanceof AlbumArtistsListFragment) {
                artists = fragment;
            }
        }
        View dialog = artists.getChildFragmentManager().findFragmentByTag("album_artist_albums").getView();
        assertEquals("Iron Valley", ((Toolbar) dialog.findViewById(R.id.title_bar)).getTitle());
        // Iron Valley has one album, so the restored dialog shows one row.
        assertEquals(1, ((RecyclerView) dialog.findViewById(R.id.list)).getChildCount());
    }

    @Test
    public void tickingAnAlbumSelectsItsSongs() throws Exception {
        View page = albumsPage().getView();
        // Ticking selects exactly that album's songs, and unticking clears them.
        row(page, "City Nights").findViewById(android.R.id.checkbox).performClick();
        assertEquals(songs("City Nights"), songs(null));
        row(page, "City Nights").findViewById(android.R.id.checkbox).performClick();
        assertEquals(List.of(), songs(null));
        // After both clicks, exactly one entry exists under the unique name DeleteFilesWorker.
        assertEquals(1, WorkManager.getInstance(mActivity).getWorkInfosForUniqueWork("DeleteFilesWorker").get().size());
    }

    @Test
    public void selectAllAndDeleteAllAskThenMarkEverySong() {
        albumsPage();
        // Each action is confirmed with the positive button. Select-all marks all 11 songs, and
        // clear-all then leaves none selected.
        for (int menu : new int[]{R.id.action_select_all, R.id.action_clear_all}) {
            shadowOf(mActivity).clickMenuItem(menu);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            phone.runQueued();
            assertEquals(menu == R.id.action_select_all ? 11 : 0, songs(null).size());
        }
    }
}
