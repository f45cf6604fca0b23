/*
 * Tests how the app leaves or keeps limited mode, depending on what the billing store reports.
 * With the default BillingService, clicking the buy-key button of the limited-use dialog ends in
 * an error, so the app stays limited and a fresh dialog appears. PaidStore reports an owned unlock
 * key in the inapp purchase list, so launching ends limited mode and no dialog appears. Both tests
 * set up the device and start MainActivity through the Phone rule.
 */
package com.zalbebex.android.musicmate.activities;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.zalbebex.android.musicmate.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import phone.BillingService;
import phone.MusicLibrary;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
    @Rule
    public final Phone phone = new Phone();

    /** The store as a test sets it: this account owns the unlock key. */
    static class PaidStore extends BillingService {
        /**
         * Starts from the base bundle so its other keys are kept. For the inapp type only, it
         * replaces the three parallel lists with one entry each: the item id, purchase JSON that
         * carries the caller's packageName, and an empty signature.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if ("inapp".equals(type)) {
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", list("unlock_key"));
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list("{\"orderId\":\"GPA.1\",\"packageName\":\""
                        + packageName + "\",\"productId\":\"unlock_key\",\"purchaseTime\":1600000000000,"
                        + "\"purchaseState\":0,\"purchaseToken\":\"token-1\"}"));
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", list(""));
            }
            return result;
        }

        /**
         * Wraps the singleton in an ArrayList because putStringArrayList needs that type, and
         * Collections.singletonList is neither an ArrayList nor modifiable.
         */
        private static ArrayList<String> list(String item) {
            return new ArrayList<>(Collections.singletonList(item));
        }
    }

    @Test
    public void buyingFromTheUnpaidStoreLeavesTheAppLimited() {
        phone.install();
        phone.launch();
        AlertDialog limited = (AlertDialog) ShadowDialog.getLatestDialog();

        // The neutral button is the one labelled with the buy-key string. Idling the main looper
        // lets the purchase attempt and its error handling run before the checks.
        limited.getButton(BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(App.isLimited);
        // The purchase's error shows the limited-use dialog again.
        assertNotSame(limited, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ownedUnlockKeyEndsLimitedMode() {
        // Uses the same library file, but with PaidStore as the store.
        phone.install(MusicLibrary.load(new File(Phone.DATA, "library.json")), new PaidStore());
        MainActivity activity = phone.launch().get();

        assertTrue(activity.mBilling.isInitialized());
        assertFalse(App.isLimited);
        // No dialog was shown at any point, so the limited-use dialog was skipped altogether.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
