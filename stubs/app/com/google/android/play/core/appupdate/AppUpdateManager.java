/*
 * Stand-in for the Play Store's in-app update API (the store's update service is not here). It
 * reports no update unless the store's state in AppUpdateManagerFactory says otherwise; a
 * flexible flow that it starts finishes its download at once.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private final List<InstallStateUpdatedListener> mListeners = new ArrayList<>();

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(AppUpdateManagerFactory.sUpdateAvailability,
                AppUpdateManagerFactory.sInstallStatus));
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        mListeners.remove(listener);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!info.isUpdateTypeAllowed(type)) {
            return false;
        }
        AppUpdateManagerFactory.sUpdateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
        AppUpdateManagerFactory.sInstallStatus = InstallStatus.DOWNLOADED;
        for (InstallStateUpdatedListener listener : new ArrayList<>(mListeners)) {
            listener.onStateUpdate(new InstallState(InstallStatus.DOWNLOADED));
        }
        return true;
    }

    public Task<Void> completeUpdate() {
        AppUpdateManagerFactory.sInstallStatus = InstallStatus.INSTALLED;
        return new Task<>(null);
    }
}
