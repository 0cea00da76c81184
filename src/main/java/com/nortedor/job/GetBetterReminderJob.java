/*
 * Shows a reminder notification on the reminder channel with the stored "title" text as its
 * message and the notification_play string as the button label, and always returns success. The
 * static builder links this worker class to the get-better tag and puts the title and promotion id
 * into the input data that doWork and sendNotification consume.
 */
package com.nortedor.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.util.NotificationChannel;

public class GetBetterReminderJob extends PromotionJob {

    public GetBetterReminderJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Read back under the same key the builder used; any change to one key must be made in
        // both places.
        String title = getInputData().getString("title");
        sendNotification(BlinkApplication.get(), title, BlinkApplication.get().getString(R.string.notification_play), NotificationChannel.REMINDER);
        return Result.success();
    }

    public static WorkerBuilder builder(String promotionId, String title) {
        return new WorkerBuilder(GetBetterReminderJob.class)
            .addTag(Scheduler.GET_BETTER_REMINDER)
            .setInputData(new Data.Builder()
                .putString("title", title)
                .putString("promotionId", promotionId)
                .build());
    }
}
