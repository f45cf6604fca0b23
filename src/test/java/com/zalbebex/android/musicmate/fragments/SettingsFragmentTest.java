/*
 * Robolectric tests that drive the settings screen as a user would and check that each choice
 * reaches Persistence or the app's state. settings() opens MainActivity through the Phone rule,
 * taps the toolbar's settings item and builds SettingsActivity from the intent that tap started,
 * then returns its SettingsFragment. click() taps one preference and returns the dialog it opens,
 * or null. Each test then reads the outcome back through Persistence, the JobScheduler, preference
 * summaries or the dialogs shown.
 */
package com.zalbebex.android.musicmate.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;

import com.zalbebex.android.musicmate.App;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.activities.MainActivity;
import com.zalbebex.android.musicmate.activities.SettingsActivity;
import com.zalbebex.android.musicmate.services.DownloaderIntentService;
import com.zalbebex.android.musicmate.util.Persistence;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * The steps feed each other. The toolbar tap only records an intent on MainActivity's shadow,
     * so SettingsActivity is built from that intent by hand, and setup() runs it up to resumed
     * before its fragment is looked up.
     */
    private SettingsFragment settings() {
        phone.install();
        MainActivity main = phone.launch().get();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.navigation_settings, 0);
        // Robolectric does not launch the requested activity itself, so the intent is taken from
        // the shadow instead.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /**
     * Preferences that open a dialog host it as a DialogFragment under the androidx tag used
     * below. A switch opens none, so null comes back, and the switch test ignores the result.
     */
    private static DialogInterface click(SettingsFragment settings, String key) {
        settings.findPreference(key).performClick();
        // Idling runs the posted fragment transaction that adds the dialog; without it the lookup
        // below would find nothing yet.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) settings.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return dialog == null ? null : dialog.getDialog();
    }

    @Test
    public void switchesReachWhatReadsThem() {
        SettingsFragment settings = settings();
        // Each click flips a switch, so the asserts below depend on the defaults: wait_on_wifi
        // must end true and delete_on_uncheck must end false.
        click(settings, "wait_on_wifi");
        click(settings, "delete_on_uncheck");

        assertTrue(Persistence.waitOnWifi(App.getContext()));
        assertFalse(Persistence.deleteOnUncheck(App.getContext()));
        // The loop ORs a match over every pending job, so other jobs don't matter; at least one
        // job must run DownloaderIntentService.
        boolean queued = false;
        for (JobInfo job : App.getContext().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            queued |= job.getService().getClassName().equals(DownloaderIntentService.class.getName());
        }
        assertTrue(queued);
    }

    @Test
    public void imageQualityChoiceIsStoredAndShown() {
        SettingsFragment settings = settings();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) click(settings, "image_quality");
        // The click goes through the ListView as a tap would. Row 0 must store "small", and the
        // idle lets the preference save the value and refresh its summary to the matching string.
        dialog.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("small", Persistence.getImageQuality(App.getContext()));
        assertEquals(settings.getString(R.string.art_size_small), settings.findPreference("image_quality").getSummary());
    }

    @Test
    public void folderPickedInStorageChooserBecomesStorageLocation() {
        // The folder is made before the settings open so the chooser can list it. assertTrue stops
        // the test if mkdirs fails or the folder already exists.
        File folder = new File(Environment.getExternalStorageDirectory(), "Tunes");
        assertTrue(folder.mkdirs());
        SettingsFragment settings = settings();
        click(settings, "storage_location");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The row is found by name because the chooser may list other folders. Clicking it opens a
        // fresh dialog for that folder, so the latest dialog is fetched again to press its
        // positive button.
        int row = Arrays.asList(shadowOf(chooser).getItems()).indexOf("Tunes");
        shadowOf(chooser).clickOnItem(row);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(folder.getPath(), Persistence.getStorageLocation(App.getContext()));
        assertEquals(folder.getPath(), settings.findPreference("storage_location").getSummary());
    }

    @Test
    public void wrongEmptyOrTooLongUnlockCodeIsRefused() {
        SettingsFragment settings = settings();
        // Three bad inputs are tried: a wrong code, an empty one and one of eleven digits. Each
        // must bring up the incorrect-code dialog, leave App.isLimited true and store no code.
        for (String code : new String[] {"1", "", "99999999999"}) {
            androidx.appcompat.app.AlertDialog entry = (androidx.appcompat.app.AlertDialog) click(settings, "unlockCode");
            ((EditText) entry.findViewById(android.R.id.edit)).setText(code);
            entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // Dismissing this refusal matters for the next round: if a later code brought no new
            // refusal, getLatestAlertDialog would return this one, no longer showing, and the
            // check would fail.
            AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
            // The code itself is the assert message, so a failure names which input got through.
            assertTrue(code, refusal.isShowing());
            assertEquals(settings.getString(R.string.dialog_unlock_code_incorrect_title), shadowOf(refusal).getTitle());
            refusal.dismiss();
            assertTrue(App.isLimited);
            assertNull(Persistence.getUnlockCode(App.getContext()));
        }
    }
}
