/*
 * Background worker that posts a fixed reminder notification made from two string resources on the
 * reminder channel and always reports success. Its builder tags the request with the
 * unblocked-reminder tag and gives it empty input data.
 */
package com.nortedor.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.util.NotificationChannel;
import com.nortedor.util.NotificationUtil;

public class UnblockedReminderJob extends Worker {
    public UnblockedReminderJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Resource lookups go through the application context, not the worker's own context.
        Context context = BlinkApplication.get();
        NotificationUtil.sendNotification(context, context.getString(R.string.notification_blocked_reminder), context.getString(R.string.notification_play), NotificationChannel.REMINDER, null);
        return Result.success();
    }

    public static WorkerBuilder builder() {
        // Empty Data is set on purpose: WorkerStorage.add calls getData().getKeyValueMap(), which
        // would fail on a builder with no data.
        return new WorkerBuilder(UnblockedReminderJob.class)
                .addTag(Scheduler.UNBLOCKED_REMINDER)
                .setInputData(new Data.Builder().build());
    }
}
