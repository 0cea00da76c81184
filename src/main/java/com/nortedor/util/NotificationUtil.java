package com.nortedor.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.nortedor.R;
import com.nortedor.activity.LnSplashActivity;

/**
 * Utility class for notifications
 */
public class NotificationUtil {

    /**
     * Create and show a notification
     *
     * @param context  The context where the notification was created.
     * @param text     The text body of the notification.
     * @param title    The label of an optional action button.
     * @param type     The channel the notification is posted to.
     * @param objectId The promotion id passed to the opened activity.
     */
    public static void sendNotification(Context context, String text, String title, NotificationChannel type, String objectId) {
        // When notifications are off, nothing happens, not even channel creation.
        if (!Settings.isNotificationEnabled()) {
            return;
        }

        // On API 26+ the channel must exist before notify, or the notification is not shown.
        type.createNotificationChannel(context);

        Intent intent = new Intent(context, LnSplashActivity.class);

        if (!TextUtils.isEmpty(objectId)) {
            intent.putExtra("promotionId", objectId);
        }
        // NEW_TASK lets a non-activity context start the splash. CLEAR_TASK opens it in a fresh
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_IMMUTABLE exists only from API 23. ONE_SHOT lets the intent be sent only once;
        // UPDATE_CURRENT puts this promotion id into an unused intent of the same text.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        // The notification id is the request code, so each notification keeps its own intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, text.hashCode(),
                intent,
                flag);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                type.getId())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent);

        if (title != null) {
            // The optional action opens the same PendingIntent as tapping the notification. Icon 0
            // means no icon.
            notificationBuilder.addAction(0, title, pendingIntent);
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // The text's hash is the notification id, so posting the same text replaces the
            // earlier one. text must not be null.
            notificationManager.notify(text.hashCode(), notificationBuilder
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text)).build());
        }
    }

    public static void cancelAll(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }
}
