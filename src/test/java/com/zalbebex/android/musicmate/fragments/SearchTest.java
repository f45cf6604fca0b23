/*
 * Tests the search screen. Typing "ro" lists four matches grouped under section headers that are
 * drawn as item decorations; the test checks them by comparing pixels with a header drawn
 * separately. Tapping the playlist row opens its tracks in a dialog. The search terms and results
 * come back after the activity is recreated. NATIVE graphics mode makes the draw calls produce
 * real pixels.
 */
package com.zalbebex.android.musicmate.fragments;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void searchListsKindsUnderDrawnHeaders() {
        phone.install();
        MainActivity activity = phone.launch().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_search);
        phone.runQueued();
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        ((TextView) activity.findViewById(R.id.search_terms)).setText("ro");
        phone.runQueued();

        RecyclerView list = activity.findViewById(R.id.list);
        // A snapshot of the whole list, which includes the headers painted in the gaps above rows.
        Bitmap shot = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(shot));
        int height = activity.getResources().getDimensionPixelSize(R.dimen.section_header_height);
        // rows and headers are parallel arrays. A null header means the row continues the section
        // above it, so Iron Valley sits under Artists together with Aurora Fields.
        String[] rows = {"Aurora Fields", "Iron Valley", "Road Trip", "Rock"};
        String[] headers = {"Artists", null, "Playlists", "Genres"};
        assertEquals(rows.length, list.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            // The first row of a section gets a top decoration exactly one header tall; the other
            // rows get 0.
            int top = list.getLayoutManager().getTopDecorationHeight(row);
            assertEquals(headers[i] == null ? 0 : height, top);
            if (headers[i] != null) {
                // Inflates a header on its own, measures it to exactly the list's width and the
                // header height, lays it out at the origin and draws it, which gives the expected
                // pixels.
                TextView header = (TextView) LayoutInflater.from(activity).inflate(R.layout.section_header, list, false);
                header.setText(headers[i]);
                header.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                header.layout(0, 0, list.getWidth(), height);
                Bitmap expected = Bitmap.createBitmap(list.getWidth(), height, Bitmap.Config.ARGB_8888);
                header.draw(new Canvas(expected));
                // The slice compared is the band of the snapshot directly above the row, from
                // row.getTop() - height. The header's name is the failure message.
                assertTrue(headers[i], expected.sameAs(Bitmap.createBitmap(shot, 0, row.getTop() - height, list.getWidth(), height)));
            }
        }

        // The third row is the Road Trip playlist; tapping it opens the dialog tagged
        // playlist_tracks with its four tracks.
        list.getChildAt(2).performClick();
        phone.runQueued();
        View dialog = search.getChildFragmentManager().findFragmentByTag("playlist_tracks").getView();
        assertEquals("Road Trip", ((Toolbar) dialog.findViewById(R.id.title_bar)).getTitle());
        assertEquals(4, ((RecyclerView) dialog.findViewById(R.id.list)).getChildCount());
    }

    @Test
    public void searchRunsAgainWhenTheActivityIsRecreated() {
        phone.install();
        ActivityController<MainActivity> main = phone.launch();
        ((BottomNavigationView) main.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_search);
        phone.runQueued();
        ((TextView) main.get().findViewById(R.id.search_terms)).setText("ro");
        phone.runQueued();
        // The system ends the activity and later recreates it from its saved state alone.
        Bundle saved = new Bundle();
        // The state is saved before destroy, and the new activity is built only from that bundle.
        main.pause().stop().saveInstanceState(saved).destroy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        phone.runQueued();

        // The saved terms come back and the search runs again, listing the same four matches.
        assertEquals("ro", ((TextView) activity.findViewById(R.id.search_terms)).getText().toString());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.list)).getChildCount());
    }
}
