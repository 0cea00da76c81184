/*
 * Shows the practice reminder on the reminder channel, with both message and button label taken
 * from string resources when the work runs, and reports success. The builder ties the worker to
 * the practice tag and stores only the promotion id, which PromotionJob.sendNotification reads to
 * attach the notification to its promotion.
 */
package com.nortedor.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.util.NotificationChannel;

public class PracticeReminderJob extends PromotionJob {

    public PracticeReminderJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = BlinkApplication.get();
        // No input text is read; only the promotion id from the input data is used, inside
        // sendNotification.
        sendNotification(context, context.getString(R.string.notification_practice_reminder),
            context.getString(R.string.notification_practice), NotificationChannel.REMINDER);
        return Result.success();
    }

    public static WorkerBuilder builder(String promotionId) {
        return new WorkerBuilder(PracticeReminderJob.class)
            .addTag(Scheduler.PRACTICE_REMINDER)
            .setInputData(new Data.Builder()
                .putString("promotionId", promotionId)
                .build());
    }
}
