package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.nortedor.activity.LnSplashActivity;
import com.nortedor.activity.MainActivity;
import com.nortedor.api.PromotionManager;
import com.nortedor.job.Scheduler;
import com.nortedor.model.event.Promotion;
import com.nortedor.util.Rq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;
import java.util.List;

/** Job 26: a promotion-open reminder through WorkManager, its notification and the splash it opens. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    @Test
    public void reminderPostsNotificationThatOpensThePromotion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = SignedIn.main();
        Promotion opensTomorrow = PromotionManager.getPromotion("pEarlyBirdLegends");
        Promotion alreadyOpen = PromotionManager.getPromotion("pTicketRock");

        // Without the notification permission the reminder waits; a promotion already open gets none.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Scheduler.schedulePromotionOpen(opensTomorrow);
        Scheduler.schedulePromotionOpen(alreadyOpen);
        WorkManager workManager = WorkManager.getInstance(app);
        assertTrue(workManager.getWorkInfosByTag(Scheduler.PROMOTION_OPEN).get().isEmpty());

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main.onRequestPermissionsResult(Rq.PERMISSION_NOTIFICATION, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        List<WorkInfo> infos = workManager.getWorkInfosByTag(Scheduler.PROMOTION_OPEN).get();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());

        // Its time comes: the worker WorkManager holds runs with the input it was given.
        WorkSpec spec = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app)
                .getWorkDatabase().workSpecDao().getWorkSpec(infos.get(0).getId().toString())).get();
        long due = spec.periodStartTime + spec.initialDelay;
        assertTrue(Math.abs(due - opensTomorrow.getAvailableFrom().getTime()) < 60_000);
        WorkerParameters params = new WorkerParameters(infos.get(0).getId(), spec.input, Collections.singleton(Scheduler.PROMOTION_OPEN),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(app, spec.workerClassName, params);
        assertTrue(((androidx.work.Worker) worker).doWork() instanceof ListenableWorker.Result.Success);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = Shadows.shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        String text = posted.get(0).extras.getString(Notification.EXTRA_TEXT);
        assertTrue(text, text.contains(opensTomorrow.getTitle()));
        Intent tap = Shadows.shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("pEarlyBirdLegends", tap.getStringExtra("promotionId"));

        LnSplashActivity splash = SignedIn.open(tap, LnSplashActivity.class);
        AppRun.pump(8000);
        Intent next = AppRun.nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pEarlyBirdLegends", next.getStringExtra("promotionId"));
    }
}
