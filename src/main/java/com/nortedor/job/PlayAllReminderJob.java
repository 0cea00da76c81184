/*
 * Shows a reminder notification on the reminder channel whose message is the "title" text picked
 * at scheduling time and whose button label is the notification_play string, then returns success.
 * The builder ties the worker to the play-all tag and stores the title together with the promotion
 * id read later by PromotionJob.sendNotification.
 */
package com.nortedor.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.util.NotificationChannel;

public class PlayAllReminderJob extends PromotionJob {

    public PlayAllReminderJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Null if the input data holds no "title" entry; the value is forwarded without a check.
        String title = getInputData().getString("title");
        sendNotification(BlinkApplication.get(), title, BlinkApplication.get().getString(R.string.notification_play), NotificationChannel.REMINDER);
        return Result.success();
    }

    public static WorkerBuilder builder(String promotionId, String title) {
        return new WorkerBuilder(PlayAllReminderJob.class)
            .addTag(Scheduler.PLAY_ALL_REMINDER)
            .setInputData(new Data.Builder()
                .putString("title", title)
                .putString("promotionId", promotionId)
                .build());
    }
}
