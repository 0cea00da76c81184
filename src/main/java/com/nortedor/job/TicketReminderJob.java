/*
 * Background worker that posts a reminder notification titled with the "title" value from its
 * input data and then reports success; the static builder packs that title and an id into a tagged
 * WorkerBuilder for scheduling.
 */
package com.nortedor.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.util.NotificationChannel;

public class TicketReminderJob extends PromotionJob {
    public TicketReminderJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The value is null when the request carries no "title" key.
        String title = getInputData().getString("title");
        Context context = BlinkApplication.get();
        sendNotification(context, title, context.getString(R.string.notification_play), NotificationChannel.REMINDER);
        return Result.success();
    }

    /**
     * doWork here reads only "title"; the id rides along in the input data under "promotionId".
     */
    public static WorkerBuilder builder(String id, String title) {
        return new WorkerBuilder(TicketReminderJob.class).addTag(Scheduler.TICKET_REMINDER)
                .setInputData(new Data.Builder().putString("title", title).putString("promotionId", id).build());
    }
}
