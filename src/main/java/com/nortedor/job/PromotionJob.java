/*
 * Base WorkManager worker for the promotion reminders: subclasses build their text in doWork and
 * call sendNotification, which adds the promotion id from the worker's input data.
 */
package com.nortedor.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.nortedor.util.NotificationChannel;
import com.nortedor.util.NotificationUtil;

public abstract class PromotionJob extends Worker {

    public PromotionJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    protected void sendNotification(Context context, String text, String buttonTitle, NotificationChannel channel) {
        // Each subclass builder must store "promotionId", or a null id is passed on here.
        NotificationUtil.sendNotification(context, text, buttonTitle, channel,getInputData().getString("promotionId"));
    }
}
