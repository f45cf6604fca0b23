/*
 * Stand-in for the Play Store's in-app update API. The store's state for this app lives here:
 * no update, unless a test sets another.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateManagerFactory {
    public static int sUpdateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    public static int sInstallStatus = InstallStatus.UNKNOWN;

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }

    private AppUpdateManagerFactory() {
    }
}
