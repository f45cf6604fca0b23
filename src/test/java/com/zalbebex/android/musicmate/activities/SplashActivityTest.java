/*
 * Checks how SplashActivity gates on an account. When phone.install has provided an account, it
 * starts MainActivity, sets App.sGPMAccount and finishes. Without an account it stays, with its
 * message and retry button visible. The retry test goes through three states in order: nothing
 * installed, a library with an empty account, then a full install.
 */
package com.zalbebex.android.musicmate.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zalbebex.android.musicmate.App;
import com.zalbebex.android.musicmate.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phone.BillingService;
import phone.MusicLibrary;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * Staying means: no activity started, not finishing, message and retry both visible, and no
     * account stored.
     */
    private static void assertStays(SplashActivity splash) {
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_message).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_retry).getVisibility());
        assertNull(App.sGPMAccount);
    }

    private static void assertOpensMain(SplashActivity splash) {
        // getNextStartedActivity removes the recorded intent as it returns it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("listener@example.com", App.sGPMAccount);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withAnAccountItOpensMainAndFinishes() {
        phone.install();
        assertOpensMain(Robolectric.setupActivity(SplashActivity.class));
    }

    @Test
    public void withoutAnAccountItStaysUntilRetryFindsOne() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertStays(splash);

        // An empty account string counts as no account, so retry still leaves the splash in place.
        phone.install(new MusicLibrary("", "1"), new BillingService());
        splash.findViewById(R.id.splash_retry).performClick();
        assertStays(splash);

        // A full install provides an account, so the same retry button now leads to MainActivity.
        phone.install();
        splash.findViewById(R.id.splash_retry).performClick();
        assertOpensMain(splash);
    }
}
