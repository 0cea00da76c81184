/*
 * Shows a WorkManager reminder notification on the reminder channel, using the text stored under
 * "title" as the message and the notification_play string as the button label, and always reports
 * success. The static builder ties this worker to the contest-day tag and packs the title and
 * promotion id that doWork and PromotionJob.sendNotification read back.
 */
package com.nortedor.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.util.NotificationChannel;

public class ContestDayReminderJob extends PromotionJob {

    public ContestDayReminderJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The text is fixed when the work is scheduled; if the key is absent, Data.getString
        // yields null and that null is passed on.
        String title = getInputData().getString("title");
        sendNotification(BlinkApplication.get(), title, BlinkApplication.get().getString(R.string.notification_play), NotificationChannel.REMINDER);
        return Result.success();
    }

    public static WorkerBuilder builder(String promotionId, String title) {
        return new WorkerBuilder(ContestDayReminderJob.class)
            .addTag(Scheduler.CONTEST_DAY_REMINDER)
            .setInputData(new Data.Builder()
                .putString("title", title)
                .putString("promotionId", promotionId)
                .build());
    }

}
