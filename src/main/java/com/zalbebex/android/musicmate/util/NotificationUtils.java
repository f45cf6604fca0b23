package com.zalbebex.android.musicmate.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

/**
 * Helpers for notification channels; below API 26 channels do not exist and the channel calls are
 * skipped.
 */
public class NotificationUtils {

    /**
     * Create a notification channel.
     * @param context Context for this update.
     * @param channelId The channel ID.
     * @param channelName The channel name.
     * @param importance The channel importance.
     */
    public static void createChannel (@NonNull final Context context,
                               @NonNull final String channelId,
                               @NonNull final String channelName,
                               int importance) {

        // This method is only necessary for API 26 and higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);

        // If the ID already exists, the system keeps the user's importance and settings and only
        // updates the name.
        final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        // Lets full notification content show on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Delete all notification channels and groups.
     * @param context Context for this update.
     */
    public static void deleteChannelsAndGroups(@NonNull final Context context) {

        // This method is only necessary for API 26 and higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final NotificationManager manager =
                context.getSystemService(NotificationManager.class);

        // Removes every channel this app owns, so any later notification needs its channel created
        // again before posting.
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            manager.deleteNotificationChannel(channel.getId());
        }

        for (NotificationChannelGroup group : manager.getNotificationChannelGroups()) {
            manager.deleteNotificationChannelGroup(group.getId());
        }
    }

    /**
     * Check if notifications are enabled.
     * @param context The Application context.
     * @param channelId The notification channel to query.
     * @return boolean True if enabled, false otherwise.
     */
    public static boolean isChannelEnabled(@NonNull final Context context,
                                           @NonNull final String channelId) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26 only the app-wide switch exists, so channelId is ignored, even if
            // empty.
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } else {

            // An empty ID on API 26 and higher is reported as disabled without asking the system.
            if (TextUtils.isEmpty(channelId)) {
                return false;
            }

            // If the importance is NONE, everything is off
            final NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);

            NotificationChannel notificationChannel =
                    notificationManager.getNotificationChannel(channelId);

            // An unknown channel ID counts as disabled.
            if (notificationChannel != null) {

                return notificationChannel.getImportance() !=
                        NotificationManager.IMPORTANCE_NONE;
            }
        }

        return false;
    }

    private NotificationUtils() {
        // no instance;
    }
}
