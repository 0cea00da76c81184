/*
 * Shows the happy-hour notification on the reminder channel and reports success. Unlike the other
 * reminder workers it stores no title: the message is built when the work runs, from the
 * notification_happy_hour string formatted with the current happy-hour bonus score. The builder
 * stores only the promotion id, which PromotionJob.sendNotification reads.
 */
package com.nortedor.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.util.NotificationChannel;
import com.nortedor.util.game.ScoreManager;

public class HappyHourJob extends PromotionJob {

    public HappyHourJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = BlinkApplication.get();
        // The bonus is looked up at run time, so a change to ScoreManager's bonus between
        // scheduling and firing shows up in the notification.
        sendNotification(context,
            context.getString(R.string.notification_happy_hour, ScoreManager.getInstance().getHappyHourBonusScore()),
            context.getString(R.string.notification_play), NotificationChannel.REMINDER);
        return Result.success();
    }

    public static WorkerBuilder builder(String promotionId) {
        return new WorkerBuilder(HappyHourJob.class)
            .addTag(Scheduler.HAPPY_HOUR_REMINDER)
            .setInputData(new Data.Builder()
                .putString("promotionId", promotionId)
                .build());
    }
}
