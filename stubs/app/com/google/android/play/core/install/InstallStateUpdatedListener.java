/*
 * Stand-in for the Play Store's in-app update API: told of each change of an update's install.
 */
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
