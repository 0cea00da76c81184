/*
 * Turns promotion state into delayed one-time WorkManager requests for the reminder workers in
 * this package. Each schedule method works out a wall-clock time from the device calendar,
 * converts it to a delay from now and passes it to schedule or scheduleUnique, which drop any
 * delay that is not positive. Every enqueued request is also recorded in WorkerStorage, which the
 * cancel methods and updateNotifications use to drop earlier reminders by tag or promotion id.
 * While notification permission is missing, builders wait in two in-memory lists, and
 * checkPendingWorkers must be called later to enqueue them.
 */
package com.nortedor.job;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.model.event.GameType;
import com.nortedor.model.event.Promotion;
import com.nortedor.util.L;
import com.nortedor.util.PermissionRequest;
import com.nortedor.util.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * All members are static; the pending lists are shared by every caller in the process and are not
 * synchronized.
 */
public class Scheduler {

    /**
     * Tag strings shared with the worker builders and with WorkerStorage lookups, so cancel-by-tag
     * only finds work that was built with the same constant.
     */
    public static final String PROMOTION_OPEN = "promotion_open";
    public static final String UNBLOCKED_REMINDER = "unblocked_reminder";
    public static final String PRACTICE_REMINDER = "practice_reminder";
    public static final String TICKET_REMINDER = "ticket_reminder";
    public static final String HAPPY_HOUR_REMINDER = "happy_hour_reminder";
    public static final String PLAY_ALL_REMINDER = "play_all_reminder";
    public static final String GET_BETTER_REMINDER = "get_better_reminder";
    public static final String CONTEST_DAY_REMINDER = "contest_day_reminder";
    public static final String DISCOUNT_REMINDER = "discount_reminder";

    private static final String TAG = "Scheduler";

    /**
     * Lazily created list of builders held back for lack of notification permission, each paired
     * with its absolute due time in epoch millis, not a delay; it lives only in memory and is lost
     * with the process.
     */
    private static List<Pair<WorkerBuilder, Long>> sPendingWorkers;
    /**
     * Same as sPendingWorkers but for work that must be enqueued as unique work.
     */
    private static List<Pair<WorkerBuilder, Long>> sPendingUniqueWorkers;

    /**
     * 86,400,000 ms; used as a fixed day length, so it ignores daylight-saving shifts.
     */
    private static final long ONE_DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Retries both pending lists; call after notification permission is granted, since nothing
     * else drains them.
     */
    public static void checkPendingWorkers() {
        L.d(TAG, "Checking pending workers");
        checkPendingWorkers(sPendingWorkers, false);
        checkPendingWorkers(sPendingUniqueWorkers, true);
    }

    public static void schedulePromotionOpen(Promotion promotion) {
        if (promotion != null && promotion.getAvailableFrom() != null) {
            // Negative when the promotion has already opened, in which case schedule enqueues
            // nothing.
            long delayMillis = promotion.getAvailableFrom().getTime() - System.currentTimeMillis();
            schedule(PromotionOpenJob.builder(promotion.getParseId(),
                BlinkApplication.get().getString(R.string.notification_event_open, promotion.getTitle())), delayMillis);
            L.d(TAG, "schedulePromotionOpen");
        }
    }

    public static void scheduleUnblockedReminder(long unblockedAtMillis) {
        // Any earlier unblocked reminder is cancelled first, in both WorkManager and
        // WorkerStorage, so only one is ever pending; if the new time is already past, the old one
        // is still gone and no new one is queued.
        WorkManager.getInstance(BlinkApplication.get()).cancelAllWorkByTag(Scheduler.UNBLOCKED_REMINDER);
        WorkerStorage.getInstance().removeByTag(Scheduler.UNBLOCKED_REMINDER);
        schedule(UnblockedReminderJob.builder(), unblockedAtMillis - System.currentTimeMillis());
        L.d(TAG, "scheduleUnblockedReminder");
    }

    public static void schedulePracticeReminder(Promotion promotion) {
        if (promotion != null && Settings.isTicketReminderEnabled() && promotion.getAvailableFrom() != null) {
            WorkManager.getInstance(BlinkApplication.get()).cancelAllWorkByTag(Scheduler.PRACTICE_REMINDER);
            WorkerStorage.getInstance().removeByTag(Scheduler.PRACTICE_REMINDER);
            // Let's put some practice reminder only if we're at least 2 days before the main event opens
            Date dayAfterTomorrow = new Date(System.currentTimeMillis() + 2 * ONE_DAY);
            // Built as today at the current hour with zeroed minutes, then set to 09 and moved two
            // days on: at Mon 15:30 this gives Wed 09:00.
            Calendar calendar = getTodayZeroMinuteCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.add(Calendar.DATE, 2);
            // Existing practice reminders are cancelled even when this check fails and nothing new
            // is scheduled.
            if (promotion.getAvailableFrom().after(dayAfterTomorrow)) {
                schedule(PracticeReminderJob.builder(promotion.getParseId()), calendar.getTimeInMillis() - System.currentTimeMillis());
                L.d(TAG, "schedulePracticeReminder");
            }
        }
    }

    public static void scheduleTicketReminder(Promotion promotion) {
        if (promotion != null && Settings.isTicketReminderEnabled() && promotion.getAvailableUntil() != null) {
            // Clears earlier ticket reminders first so repeated calls do not stack duplicates.
            cancelTicketReminders();

            Date tomorrow = new Date(System.currentTimeMillis() + ONE_DAY);
            Date dayAfterTomorrow = new Date(System.currentTimeMillis() + 2 * ONE_DAY);
            // The end must lie more than 24 hours ahead for the 12:00-tomorrow reminder to be
            // queued.
            if (promotion.getAvailableUntil().after(tomorrow)) {
                // At 12:00 tomorrow
                Calendar calendar = getTodayZeroMinuteCalendar();
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.add(Calendar.DATE, 1);

                // Whole days left, rounded down: an end 3.5 days away gives 3. Because the end is
                // more than one day away here, the result is at least 1.
                int daysLeft = (int) Math.floor((double) (promotion.getAvailableUntil().getTime() - System.currentTimeMillis()) / ONE_DAY);
                if (daysLeft > 0) {
                    // The second format argument is "s" only when more than one day is left, e.g.
                    // 3 gives "s" and 1 gives an empty string.
                    String content = BlinkApplication.get().getString(R.string.notification_ticket_reminder, daysLeft, (daysLeft > 1 ? "s" : ""));
                    schedule(TicketReminderJob.builder(promotion.getParseId(), content), calendar.getTimeInMillis() - System.currentTimeMillis());
                    L.d(TAG, "scheduleTicketReminder1");
                }
            }

            // Checked independently of the first block, so an end more than two days away gets
            // both reminders.
            if (promotion.getAvailableUntil().after(dayAfterTomorrow)) {
                // At 09:00 the day after tomorrow
                Calendar calendar = Scheduler.getTodayZeroMinuteCalendar();
                calendar.set(Calendar.HOUR_OF_DAY, 9);
                calendar.add(Calendar.DATE, 2);

                String content = BlinkApplication.get().getString(R.string.notification_ticket_reminder_day_after_tomorrow);
                schedule(TicketReminderJob.builder(promotion.getParseId(), content), calendar.getTimeInMillis() - System.currentTimeMillis());
                L.d(TAG, "scheduleTicketReminder2");
            }
        }
    }

    /**
     * Uses the device's current hour; if happy hour has already started or passed today, nothing
     * is scheduled.
     */
    public static void scheduleHappyHourReminder(Promotion promotion) {
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (promotion != null && Settings.isHappyHourReminderEnabled() && currentHour < promotion.getHappyHourStarts()) {
            Calendar calendar = getTodayZeroMinuteCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, promotion.getHappyHourStarts());
            // Unique work with ExistingWorkPolicy.KEEP: while a happy-hour request is still
            // pending, a new one is ignored by WorkManager. Example: at 10:20 with happy hour at
            // 18, the delay is 7 h 40 min.
            scheduleUnique(HAPPY_HOUR_REMINDER, HappyHourJob.builder(promotion.getParseId()), calendar.getTimeInMillis() - System.currentTimeMillis());
            L.d(TAG, "scheduleHappyHourReminder");
        }
    }

    /**
     * Requires a non-empty discount id and an end date; unlike the ticket reminders it does not
     * cancel earlier discount reminders first.
     */
    public static void scheduleDiscountReminder(Promotion promotion) {
        if (promotion != null && !TextUtils.isEmpty(promotion.getDiscountId()) && Settings.isTicketReminderEnabled() && promotion.getAvailableUntil() != null) {
            // Show a reminder 12 hours after the event has finished at 2PM
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(promotion.getAvailableUntil());
            // The 12-hour shift only picks the calendar day; the hour is then forced to 14:00. An
            // end of Tue 20:00 gives Wed 14:00, while an end of Tue 10:00 gives Tue 14:00.
            calendar.add(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.HOUR_OF_DAY, 14);
            zeroMinute(calendar);

            String title = promotion.getTitle();
            // One of three message variants is picked at random when scheduling, and the worker
            // shows that fixed text later.
            String notification = getRandomString(getString(R.string.notification_discount_1, title),
                getString(R.string.notification_discount_2, title),
                getString(R.string.notification_discount_3, title));
            schedule(DiscountReminderJob.builder(promotion.getParseId(), notification), calendar.getTimeInMillis() - System.currentTimeMillis());
            L.d(TAG, "scheduleDiscountReminder");
        }
    }

    /**
     * The 19:00 cutoff keeps currentHour + 2 within the same day (at most 20:00).
     */
    public static void schedulePlayAllReminder(Promotion promotion) {
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (promotion != null && Settings.isTicketReminderEnabled() && currentHour < 19) {
            String title = promotion.getTitle();
            String notification = getRandomString(getString(R.string.notification_play_all_1, title),
                getString(R.string.notification_play_all_2, title),
                getString(R.string.notification_play_all_3, title),
                getString(R.string.notification_play_all_4, title));

            Calendar calendar = getTodayZeroMinuteCalendar();
            // Two hours on, at the start of the hour: at 14:45 the reminder is set for 16:00, a
            // delay of 1 h 15 min.
            calendar.set(Calendar.HOUR_OF_DAY, currentHour + 2);

            schedule(PlayAllReminderJob.builder(promotion.getParseId(), notification), calendar.getTimeInMillis() - System.currentTimeMillis());
            L.d(TAG, "schedulePlayAllReminder");
        }
    }

    /**
     * Skipped when the contest opens tomorrow, because scheduleContestDayReminder covers that day.
     */
    public static void scheduleGetBetterReminder(Promotion promotion) {
        if (promotion != null && Settings.isTicketReminderEnabled() && !promotion.isContestOpenTomorrow()) {
            String title = promotion.getTitle();
            String notification = getRandomString(getString(R.string.notification_get_better_1, title),
                getString(R.string.notification_get_better_2),
                getString(R.string.notification_get_better_3, title),
                getString(R.string.notification_get_better_4),
                getString(R.string.notification_get_better_5, title));

            // Tomorrow at 09:00; adding the day before setting the hour gives the same result
            // either way.
            Calendar calendar = getTodayZeroMinuteCalendar();
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 9);

            schedule(GetBetterReminderJob.builder(promotion.getParseId(), notification), calendar.getTimeInMillis() - System.currentTimeMillis());
            L.d(TAG, "scheduleGetBetterReminder");
        }
    }

    /**
     * winnerLimit is compared with the promotion's winner count to decide whether a tomorrow
     * reminder is still worth sending.
     */
    public static void scheduleContestDayReminder(Promotion promotion, long winnerLimit) {
        if (promotion != null && Settings.isTicketReminderEnabled()) {
            String title = promotion.getTitle();
            String notification;
            Calendar calendar;

            // The future-opening case takes priority; in it the winner count is not checked.
            if (promotion.isContestOpeningInTheFuture()) {
                notification = getRandomString(getString(R.string.notification_contest_future_1, title),
                    getString(R.string.notification_contest_future_2, title),
                    getString(R.string.notification_contest_future_3, title),
                    getString(R.string.notification_contest_future_4, title));

                calendar = Calendar.getInstance();
                // Reminder at 09:00 on the opening day; if that moment is already past, the delay
                // is not positive and nothing is queued.
                calendar.setTime(promotion.getAvailableFrom());
                calendar.set(Calendar.HOUR_OF_DAY, 9);
                zeroMinute(calendar);
            } else if (promotion.isContestOpenTomorrow() && promotion.getWinnerCount() < winnerLimit) {
                notification = getRandomString(getString(R.string.notification_contest_tomorrow_1, title),
                    getString(R.string.notification_contest_tomorrow_2, title),
                    getString(R.string.notification_contest_tomorrow_3, title));

                calendar = getTodayZeroMinuteCalendar();
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 9);
            } else {
                // Nothing to show;
                return;
            }

            // No earlier contest-day reminder is cancelled here; updateNotifications does that per
            // promotion before calling in.
            schedule(ContestDayReminderJob.builder(promotion.getParseId(), notification), calendar.getTimeInMillis() - System.currentTimeMillis());
            L.d(TAG, "scheduleContestDayReminder");
        }
    }

    /**
     * Cancels in WorkManager and in WorkerStorage together so the two stay in step.
     */
    public static void cancelTicketReminders() {
        WorkManager.getInstance(BlinkApplication.get()).cancelAllWorkByTag(Scheduler.TICKET_REMINDER);
        WorkerStorage.getInstance().removeByTag(Scheduler.TICKET_REMINDER);
    }

    public static void cancelHappyHourReminders() {
        WorkManager.getInstance(BlinkApplication.get()).cancelAllWorkByTag(Scheduler.HAPPY_HOUR_REMINDER);
        WorkerStorage.getInstance().removeByTag(Scheduler.HAPPY_HOUR_REMINDER);
    }

    /**
     * Cancels all WorkManager work of the app, including any not started by this class, and
     * empties WorkerStorage; the in-memory pending lists are left as they are.
     */
    public static void cancelAll() {
        WorkManager.getInstance(BlinkApplication.get()).cancelAllWork();
        WorkerStorage.getInstance().removeAll();
    }

    /**
     * Does nothing unless the promotion is live. Otherwise every stored reminder for this
     * promotion is cancelled and the reminders its type calls for are scheduled again from
     * scratch.
     */
    public static void updateNotifications(Promotion promotion, Date seekPosition, long winnerLimit, GameType gameType, boolean hasPractice) {
        if (promotion != null && promotion.isLive()) {
            boolean hasHappyHour = false;
            // Ids are collected and removed after the loop so the stored lists are not changed
            // while they are being walked.
            Set<UUID> uuidsToRemove = new HashSet<>();
            for (List<WorkerStorage.Entry> entries : WorkerStorage.getInstance().getWorkers().values()) {
                if (entries != null) {
                    for (WorkerStorage.Entry entry : entries) {
                        // The id comparison ignores case, and string concatenation turns a missing
                        // value into the text "null", so the comparison never throws.
                        if (entry.mData != null && promotion.getParseId().equalsIgnoreCase(entry.mData.get("promotionId") + "")) {
                            WorkManager.getInstance(BlinkApplication.get()).cancelWorkById(entry.mId);
                            uuidsToRemove.add(entry.mId);
                        } else if (Scheduler.HAPPY_HOUR_REMINDER.equalsIgnoreCase(entry.mTag)) {
                            // Reached only for entries of other promotions, since this promotion's
                            // own entries were handled above, so this flags a happy-hour reminder
                            // queued by another promotion.
                            hasHappyHour = true;
                        }
                    }
                }
            }
            for (UUID uuid : uuidsToRemove) {
                WorkerStorage.getInstance().removeById(uuid);
            }

            // Ticket promotions get only happy-hour and discount reminders. Early-bird promotions
            // get the full set. Any other type gets none of them.
            if (promotion.getType() == Promotion.TYPE_TICKET) {
                if (!hasHappyHour && promotion.isContestOpen()) {
                    Scheduler.scheduleHappyHourReminder(promotion);
                }
                Scheduler.scheduleDiscountReminder(promotion);
            } else if (promotion.getType() == Promotion.TYPE_EARLY_BIRD) {
                // Play or get-better reminders apply only when the seek position falls on today's
                // date; seekPosition must not be null here.
                if (promotion.canBePlayed() && promotion.isContestOpen() && DateUtils.isToday(seekPosition.getTime())) {
                    if (gameType != GameType.BONUS_2) {
                        Scheduler.schedulePlayAllReminder(promotion);
                    } else if (winnerLimit > 10) {
                        // For BONUS_2 games the get-better reminder is sent only when winnerLimit
                        // is above 10.
                        Scheduler.scheduleGetBetterReminder(promotion);
                    }
                }
                Scheduler.scheduleContestDayReminder(promotion, winnerLimit);

                // Happy hour reminder is shown only when needed
                int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Happy hour must still be ahead today, and none may be queued from another
                // promotion. Then a reminder is set if the contest is open, or if it is playable
                // but not yet open and no practice exists.
                if (currentHour < promotion.getHappyHourStarts() && !hasHappyHour && ((promotion.canBePlayed() && !promotion.isContestOpen() && !hasPractice) || promotion.isContestOpen())) {
                    Scheduler.scheduleHappyHourReminder(promotion);
                }
                Scheduler.scheduleDiscountReminder(promotion);
            }
        }
    }

    /**
     * Current date and hour with minutes, seconds and milliseconds zeroed; callers then set the
     * hour and day they need.
     */
    private static Calendar getTodayZeroMinuteCalendar() {
        Calendar calendar = Calendar.getInstance();
        zeroMinute(calendar);
        return calendar;
    }

    private static void zeroMinute(Calendar calendar) {
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private static String getString(int resId) {
        return BlinkApplication.get().getString(resId);
    }

    private static String getString(int resId, Object... formatArgs) {
        return BlinkApplication.get().getString(resId, formatArgs);
    }

    /**
     * Uniform random pick; an empty argument list would make nextInt throw, so every caller passes
     * at least three strings.
     */
    private static String getRandomString(String... strings) {
        return strings[new Random().nextInt(strings.length)];
    }

    /**
     * Returns true only when the request was enqueued. A non-positive delay or null builder gives
     * false and stores nothing.
     */
    private static boolean schedule(WorkerBuilder builder, long delayMillis) {
        if (delayMillis > 0 && builder != null) {
            if (!PermissionRequest.hasNotificationPermission()) {
                // Without permission the builder is held with its absolute due time, so a later
                // retry keeps the original firing moment.
                if (sPendingWorkers == null) {
                    sPendingWorkers = new ArrayList<>();
                }
                sPendingWorkers.add(Pair.create(builder, System.currentTimeMillis() + delayMillis));
                L.d(TAG, "Adding " + builder.getTag() + " to unique pending workers");
                return false;
            }

            // The delay counts from the enqueue call, so the gap between computing the delay and
            // this call slightly shifts the firing time.
            OneTimeWorkRequest workRequest = builder.requestBuilder()
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .build();
            WorkManager.getInstance(BlinkApplication.get())
                .enqueue(workRequest);

            // Recorded with unique=false; WorkerStorage is how the cancel methods and
            // updateNotifications later find this request by tag or promotion id.
            WorkerStorage.getInstance().add(builder, delayMillis, workRequest.getId(), false);
            L.d(TAG, "Scheduled " + builder.getTag());
            return true;
        }
        return false;
    }

    /**
     * Same flow as schedule, but the request is enqueued as unique work under uniqueWorkName and
     * recorded with unique=true.
     */
    private static boolean scheduleUnique(String uniqueWorkName, WorkerBuilder builder, long delayMillis) {
        if (delayMillis > 0 && builder != null) {
            if (!PermissionRequest.hasNotificationPermission()) {
                if (sPendingUniqueWorkers == null) {
                    sPendingUniqueWorkers = new ArrayList<>();
                }
                sPendingUniqueWorkers.add(Pair.create(builder, System.currentTimeMillis() + delayMillis));
                L.d(TAG, "Adding " + uniqueWorkName + " to unique pending workers");
                return false;
            }

            OneTimeWorkRequest workRequest = builder.requestBuilder()
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .build();
            // KEEP means an existing unfinished work with this name wins and the new request is
            // discarded by WorkManager, though it is still recorded below.
            WorkManager.getInstance(BlinkApplication.get()).enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.KEEP, workRequest);

            WorkerStorage.getInstance().add(builder, delayMillis, workRequest.getId(), true);
            L.d(TAG, "Scheduled " + uniqueWorkName);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds each delay from the stored due time: an entry queued at 10:00 for 18:00 and retried
     * at 12:00 gets a 6-hour delay.
     */
    private static void checkPendingWorkers(List<Pair<WorkerBuilder, Long>> workers, boolean unique) {
        long now = System.currentTimeMillis();
        // Without the permission the scheduling calls would only add each entry to this list again.
        if (workers != null && PermissionRequest.hasNotificationPermission()) {
            // The explicit iterator allows removing entries while walking the list.
            for (Iterator<Pair<WorkerBuilder, Long>> iterator = workers.iterator(); iterator.hasNext(); ) {
                Pair<WorkerBuilder, Long> pair = iterator.next();
                // Only entries still in the future that enqueue successfully are removed; entries
                // whose due time has passed are left in the list. For unique entries the builder's
                // tag is used as the unique work name.
                if (pair.second > now && ((unique && scheduleUnique(pair.first.getTag(), pair.first, pair.second - now)) ||
                    (!unique && schedule(pair.first, pair.second - now)))) {
                    iterator.remove();
                }
            }
        }
    }
}
