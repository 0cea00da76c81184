package com.nortedor.util;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.nortedor.R;

/**
 * Notification Channel for different notification types.
 */
public enum NotificationChannel {

    // Reminder notifications
    REMINDER("reminder",
            R.string.notification_channel_reminder_title,
            R.string.notification_channel_reminder_description);

    /**
     * The id associated with the notification channel
     * NotificationChannel is added to the NotificationManager which is
     * system wide;therefore the id should be unique among different
     * applications.
     */
    private final String id;

    /**
     * The name of the notification channel displayed to the user in the
     * notification channel settings.
     */
    private final int nameResId;

    /**
     * The description of the notification channel displayed to the user in the
     * notification channel settings.
     */
    private final int descriptionResId;


    /**
     * Constructor of NotificationChannel.
     */
    NotificationChannel(String id, int nameResId, int descriptionResId) {
        this.id = id;
        this.nameResId = nameResId;
        this.descriptionResId = descriptionResId;
    }

    //region Getters


    public String getId() {
        // Must match the channel id given to NotificationCompat.Builder, or posts on API 26+ have
        // no channel.
        return this.id;
    }
    //endregion


    //region Public Methods

    /**
     * Create the notification channel associated wit this type
     *
     * @param context The context where the channel is created.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createNotificationChannel(Context context) {
        // Channels exist only from API 26. On older versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = context.getString(this.nameResId);
            String description = context.getString(this.descriptionResId);
            // Default importance makes sound but does not pop up on screen.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            android.app.NotificationChannel channel =
                    new android.app.NotificationChannel(this.id, name, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(
                    NotificationManager.class);
            // Creating an id that already exists adds no second channel. That is what lets
            // sendNotification call this before every post.
            notificationManager.createNotificationChannel(channel);
        }
    }

    //endregion
}
