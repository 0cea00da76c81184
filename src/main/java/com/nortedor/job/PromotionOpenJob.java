/*
 * Shows the notification that a promotion has opened, using the "title" text stored at scheduling
 * time and no button label, then reports success. It takes its context from the worker's
 * application context rather than the application singleton. The builder ties the worker to the
 * promotion-open tag and stores the title and promotion id read back by doWork and
 * sendNotification.
 */
package com.nortedor.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.nortedor.util.NotificationChannel;

public class PromotionOpenJob extends PromotionJob {

    public PromotionOpenJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String title = getInputData().getString("title");
        // A null button title is passed deliberately; the title itself may be null if the input
        // lacks it.
        sendNotification(getApplicationContext(), title, null, NotificationChannel.REMINDER);
        return Result.success();
    }

    public static WorkerBuilder builder(String promotionId, String title) {
        return new WorkerBuilder(PromotionOpenJob.class)
            .addTag(Scheduler.PROMOTION_OPEN)
            .setInputData(new Data.Builder()
                .putString("title", title)
                .putString("promotionId", promotionId)
                .build());
    }
}
