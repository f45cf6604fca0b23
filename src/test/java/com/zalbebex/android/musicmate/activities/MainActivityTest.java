/*
 * Exercises MainActivity's startup and lifecycle behaviour. This covers storing the auth token,
 * initializing billing, the non-cancelable limited-use dialog, and the retry after a failed token
 * fetch. It also covers the in-app update snackbars, which are driven by static fields on
 * AppUpdateManagerFactory, and exiting with a double back press. A broadcast receiver is tested
 * too: it schedules or stops DownloaderIntentService and finishes the activity when the account
 * changes. Tests change those static update fields, so resetStore puts them back after each test;
 * the helpers read the latest dialog and the snackbar text.
 */
package com.zalbebex.android.musicmate.activities;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.zalbebex.android.musicmate.App;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.services.DownloaderIntentService;
import com.zalbebex.android.musicmate.util.Persistence;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

import phone.MusicLibrary;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * Puts the static update state back to "no update, unknown status", so a test that set
     * DOWNLOADED or UPDATE_AVAILABLE does not affect later tests.
     */
    @After
    public void resetStore() {
        AppUpdateManagerFactory.sUpdateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
        AppUpdateManagerFactory.sInstallStatus = InstallStatus.UNKNOWN;
    }

    private MainActivity launch() {
        phone.install();
        return phone.launch().get();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Finds the Material snackbar's text view by its library id; returns null when no snackbar is
     * in the activity's view hierarchy.
     */
    private static String snackbar(MainActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Runs the tasks already due on the main looper; delayed tasks stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startStoresTokenInitializesBillingAndShowsRemainingDownloads() {
        MainActivity activity = launch();

        assertNotNull(Persistence.getAuthToken(activity));
        assertTrue(activity.mBilling.isInitialized());
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // 50 is the remaining-download count formatted into the limited-use message.
        assertEquals(String.format(activity.getString(R.string.dialog_limited_use_msg), 50),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.settings_buy_key),
                dialog.getButton(BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void failedTokenOffersRetryThatFetchesItAgain() {
        phone.install();
        // The account is set to empty before the activity starts, so the token fetch fails and the
        // retry dialog appears instead of billing setup.
        App.sGPMAccount = "";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.runQueued();

        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(android.R.string.cancel),
                dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        assertNull(Persistence.getAuthToken(activity));
        // Billing is not created while there is no token.
        assertNull(activity.mBilling);

        // The account is restored before the retry, so the positive button's new fetch succeeds
        // and billing then initializes.
        App.sGPMAccount = phone.library.account;
        dialog.getButton(BUTTON_POSITIVE).performClick();
        phone.runQueued();

        assertNotNull(Persistence.getAuthToken(activity));
        assertTrue(activity.mBilling.isInitialized());
    }

    @Test
    public void downloadedUpdateOffersRestart() {
        AppUpdateManagerFactory.sInstallStatus = InstallStatus.DOWNLOADED;
        assertEquals("An update has just been downloaded.", snackbar(launch()));
    }

    @Test
    public void availableUpdateRunsFlexibleFlowThenOffersRestart() {
        // The availability is set before the activity is created, so its first update check sees
        // an available update.
        AppUpdateManagerFactory.sUpdateAvailability = UpdateAvailability.UPDATE_AVAILABLE;
        phone.install();
        App.sGPMAccount = phone.library.account;
        // Created only: the snackbar comes from the flow's listener, not from onResume's check.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        idle();
        // The flexible flow moves the static install status to DOWNLOADED, and its listener then
        // shows the snackbar.
        assertEquals(InstallStatus.DOWNLOADED, AppUpdateManagerFactory.sInstallStatus);
        assertEquals("An update has just been downloaded.", snackbar(activity));
    }

    @Test
    public void backMustBePressedTwiceWithinTwoSeconds() {
        MainActivity activity = launch();

        // The first press only shows the snackbar. The second press comes with no time passing in
        // between, well inside the two-second window, so it finishes the activity.
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.snackbar_press_back_again), snackbar(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void receiverStartsOrStopsTheDownloaderAndClosesOnAccountChange() throws Exception {
        // PaidStore makes the app start unlimited, so the first connectivity change schedules the
        // downloader rather than stopping it.
        phone.install(MusicLibrary.load(new File(Phone.DATA, "library.json")), new BillingActivityTest.PaidStore());
        MainActivity activity = phone.launch().get();
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);

        // A pending job for DownloaderIntentService shows that the downloader was scheduled;
        // cancelAll empties the scheduler so the next steps can check that nothing new is added.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(DownloaderIntentService.class.getName(),
                jobs.getAllPendingJobs().get(0).getService().getClassName());
        jobs.cancelAll();

        // In limited mode with a count of 50 in the .dl_count file, the receiver stops the service
        // and schedules nothing.
        App.isLimited = true;
        try (FileWriter count = new FileWriter(Environment.getExternalStorageDirectory() + "/.dl_count")) {
            count.write("50");
        }
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertStopped();
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        // With the count file gone but no active network, the receiver again stops the service and
        // schedules no job.
        new File(Environment.getExternalStorageDirectory(), ".dl_count").delete();
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertStopped();
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        // This action finishes the activity.
        broadcast("com.google.android.music.accountchanged");
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends the broadcast and then idles the main looper, so the receivers have run before the
     * caller checks anything.
     */
    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        idle();
    }

    /**
     * getNextStoppedService removes the entry it returns, so each call checks the next stop in
     * order.
     */
    private static void assertStopped() {
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(DownloaderIntentService.class.getName(), stopped.getComponent().getClassName());
    }
}
