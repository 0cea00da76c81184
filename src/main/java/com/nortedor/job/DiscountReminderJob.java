/*
 * Shows a reminder notification on the reminder channel with the scheduled "title" text as its
 * message and the notification_show_me string as the button label, then reports success. The
 * builder ties the worker to the discount tag and stores both the title and the promotion id,
 * which the PromotionJob base class reads when sending.
 */
package com.nortedor.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.util.NotificationChannel;

public class DiscountReminderJob extends PromotionJob {

    public DiscountReminderJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The message is the one chosen when the work was scheduled, not when it runs; a missing
        // key gives null.
        String title = getInputData().getString("title");
        sendNotification(BlinkApplication.get(), title, BlinkApplication.get().getString(R.string.notification_show_me), NotificationChannel.REMINDER);
        return Result.success();
    }

    public static WorkerBuilder builder(String promotionId, String title) {
        return new WorkerBuilder(DiscountReminderJob.class)
            .addTag(Scheduler.DISCOUNT_REMINDER)
            .setInputData(new Data.Builder()
                .putString("title", title)
                .putString("promotionId", promotionId)
                .build());
    }
}
