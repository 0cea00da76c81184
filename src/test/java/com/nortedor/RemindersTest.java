/*
 * Checks that reminders wait for notification permission, run through WorkManager, post
 * notifications that each open their own promotion, and that the splash forwards a tapped reminder
 * to MainActivity. Two promotion reminders are scheduled while the permission is denied, and the
 * grant is then delivered through MainActivity's permission callback. The test expects only one
 * reminder to be enqueued after that. The run helper reads each enqueued WorkSpec from
 * WorkManager's own database and runs its worker on the test thread, so nothing waits for the real
 * delay. The notification manager's shadow then exposes the saved intent behind each content
 * intent.
 */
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
import com.nortedor.util.NotificationChannel;
import com.nortedor.util.NotificationUtil;
import com.nortedor.util.Rq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;
import java.util.List;

/** Job 26: reminders through WorkManager, their notifications and the splash each opens. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    @Test
    public void reminderPostsNotificationThatOpensThePromotion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The MainActivity returned here is needed later, because the permission grant is handed
        // to its onRequestPermissionsResult.
        MainActivity main = SignedIn.main();
        Promotion opensTomorrow = PromotionManager.getPromotion("pEarlyBirdLegends");
        Promotion alreadyOpen = PromotionManager.getPromotion("pTicketRock");

        // Without the notification permission the reminder waits; a promotion already open gets none.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Both are scheduled while the permission is denied; the assertions below expect only the
        // first to end up enqueued.
        Scheduler.schedulePromotionOpen(opensTomorrow);
        Scheduler.schedulePromotionOpen(alreadyOpen);
        Scheduler.checkPendingWorkers(); // still denied: it keeps waiting
        WorkManager workManager = WorkManager.getInstance(app);
        // get() blocks on the WorkManager future; an empty list means no work under this tag has
        // been enqueued yet.
        assertTrue(workManager.getWorkInfosByTag(Scheduler.PROMOTION_OPEN).get().isEmpty());

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Granting the permission on the shadow alone is not enough; the result must reach
        // MainActivity under the Rq.PERMISSION_NOTIFICATION code before the waiting reminder is
        // enqueued.
        main.onRequestPermissionsResult(Rq.PERMISSION_NOTIFICATION, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        List<WorkInfo> infos = workManager.getWorkInfosByTag(Scheduler.PROMOTION_OPEN).get();
        assertEquals(1, infos.size());
        // ENQUEUED rather than run, because its initial delay has not passed; run below executes
        // it directly.
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());

        // Its time comes: the worker WorkManager holds runs with the input it was given.
        long due = run(app, infos.get(0), Scheduler.PROMOTION_OPEN);
        // The due time is periodStartTime plus initialDelay. A 60_000 ms tolerance accepts any due
        // time within one minute of the promotion's availableFrom, so clock movement between
        // scheduling and this check does not matter.
        assertTrue(Math.abs(due - opensTomorrow.getAvailableFrom().getTime()) < 60_000);
        // and a discount reminder of another promotion is posted beside it
        Scheduler.scheduleDiscountReminder(alreadyOpen);
        // The first WorkInfo under DISCOUNT_REMINDER is run; its due time is not checked.
        run(app, workManager.getWorkInfosByTag(Scheduler.DISCOUNT_REMINDER).get().get(0), Scheduler.DISCOUNT_REMINDER);

        // each notification opens its own promotion
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = Shadows.shadowOf(nm).getAllNotifications();
        // One notification is expected from each worker run: the promotion-open reminder and the
        // discount reminder.
        assertEquals(2, posted.size());
        Intent tap = null;
        for (Notification notification : posted) {
            // The notification text decides which promotion it belongs to; passing the text as the
            // assert message shows it on failure.
            String text = notification.extras.getString(Notification.EXTRA_TEXT);
            boolean earlyBird = text.contains(opensTomorrow.getTitle());
            Intent opens = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(text, earlyBird ? "pEarlyBirdLegends" : "pTicketRock", opens.getStringExtra("promotionId"));
            // The early-bird intent is kept so it can later be fed to the splash as if the
            // notification were tapped.
            if (earlyBird) tap = opens;
        }
        // a reminder of the same text for another promotion, the first still untapped, opens the other one
        String practice = app.getString(R.string.notification_practice_reminder);
        NotificationUtil.sendNotification(app, practice, null, NotificationChannel.REMINDER, "pTicketRock");
        NotificationUtil.sendNotification(app, practice, null, NotificationChannel.REMINDER, "pEarlyBirdLegends");
        // The notification is looked up by practice.hashCode(), so the test expects the ID to come
        // from the text. The second post with the same text therefore replaces the first, and its
        // content intent must carry the later promotion.
        Intent practiceOpens = Shadows.shadowOf(Shadows.shadowOf(nm).getNotification(practice.hashCode()).contentIntent).getSavedIntent();
        assertEquals("pEarlyBirdLegends", practiceOpens.getStringExtra("promotionId"));

        LnSplashActivity splash = SignedIn.open(tap, LnSplashActivity.class);
        // 8000 ms of pumping lets the splash finish its own work before it starts the next screen.
        AppRun.pump(8000);
        Intent next = AppRun.nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The promotionId extra must survive the splash's hand-off to MainActivity.
        assertEquals("pEarlyBirdLegends", next.getStringExtra("promotionId"));
    }

    /** Runs the worker WorkManager holds with the input it was given; returns when it was due. */
    static long run(Application app, WorkInfo info, String tag) throws Exception {
        // The DAO lookup runs on a separate single-thread executor, off the test thread, and get()
        // waits for the WorkSpec.
        WorkSpec spec = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app)
                .getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())).get();
        // The input comes from the stored WorkSpec, so the worker sees exactly the data it was
        // scheduled with. The run attempt count is 0, and Runnable::run makes any background
        // executor run tasks inline.
        WorkerParameters params = new WorkerParameters(info.getId(), spec.input, Collections.singleton(tag),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        // The worker is created from the class name stored in the spec, not from a class the test
        // names.
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(app, spec.workerClassName, params);
        // The cast assumes a synchronous androidx.work.Worker; doWork runs right here, and
        // anything but Success fails the test.
        assertTrue(((androidx.work.Worker) worker).doWork() instanceof ListenableWorker.Result.Success);
        // For example, work enqueued at time T with an initial delay D reports T + D.
        return spec.periodStartTime + spec.initialDelay;
    }
}
