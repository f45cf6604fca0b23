/*
 * Stand-in for the Play Store's in-app update API: what the store says of this app's updates.
 */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final int mUpdateAvailability;
    private final int mInstallStatus;

    AppUpdateInfo(int updateAvailability, int installStatus) {
        mUpdateAvailability = updateAvailability;
        mInstallStatus = installStatus;
    }

    public int updateAvailability() {
        return mUpdateAvailability;
    }

    public int installStatus() {
        return mInstallStatus;
    }

    public boolean isUpdateTypeAllowed(int type) {
        return mUpdateAvailability == UpdateAvailability.UPDATE_AVAILABLE && type == AppUpdateType.FLEXIBLE;
    }
}
