package com.zalbebex.android.musicmate.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.mikepenz.aboutlibraries.ui.LibsSupportFragment;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.fragments.WebViewFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void aboutFromSettingsOpensLibrariesAndPrivacyPage() throws Exception {
        phone.install();
        MainActivity main = phone.launch().get();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.navigation_settings, 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container))
                .findPreference("about").performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) ((ViewPager) about.findViewById(R.id.about_pager)).getAdapter();
        Fragment libraries = pages.getItem(0);
        assertTrue(libraries instanceof LibsSupportFragment && libraries.getView() != null);
        WebView privacy = pages.getItem(1).getView().findViewById(R.id.webview);
        String url = about.getString(R.string.privacy_policy_url);
        assertEquals(url, shadowOf(privacy).getLastLoadedUrl());
        try (InputStream page = about.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(page.read() != -1);
        }
    }
}
