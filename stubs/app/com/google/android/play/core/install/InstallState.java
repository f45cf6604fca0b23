/*
 * Stand-in for the Play Store's in-app update API: the state of an update's install.
 */
package com.google.android.play.core.install;

public class InstallState {
    private final int mInstallStatus;

    public InstallState(int installStatus) {
        mInstallStatus = installStatus;
    }

    public int installStatus() {
        return mInstallStatus;
    }
}
