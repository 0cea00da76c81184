package com.nortedor.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;


import com.nortedor.model.event.Promotion;
import com.nortedor.util.Settings;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Scheduler's times: when each reminder is due, and when none is scheduled. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTimesTest {
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24 * 3600_000L;
    /**
     * Read before scheduling; due() adds each entry's delay to it.
     */
    private long mNow;

    /**
     * Offsets count from now. Both dates of the catalogue row are overridden.
     */
    private static Promotion promotion(long fromOffset, long untilOffset) throws Exception {
        ParseObject object = ParseObject.createWithoutData("LiveNationPromotion", "pTicketRock").fetch();
        object.put(Promotion.AVAILABLE_FROM, new Date(System.currentTimeMillis() + fromOffset));
        object.put(Promotion.AVAILABLE_UNTIL, new Date(System.currentTimeMillis() + untilOffset));
        return Promotion.fromParseObject(object);
    }

    /** Due times (ms) of the reminders stored under the tag, after the scheduling done now. */
    private long[] due(String tag) {
        List<WorkerStorage.Entry> entries = WorkerStorage.getInstance().getWorkers().get(tag);
        // No entry under the tag reads as "none due".
        if (entries == null) return new long[0];
        long[] out = new long[entries.size()];
        for (int i = 0; i < out.length; i++) out[i] = mNow + entries.get(i).mDelay;
        return out;
    }

    /**
     * Local time at hour:00:00.000, daysAhead days after base, or after now when base is null. For
     * example, at(0, 14, d) is 14:00 on d's day.
     */
    private static long at(int daysAhead, int hour, Date base) {
        Calendar c = Calendar.getInstance();
        if (base != null) c.setTime(base);
        c.add(Calendar.DATE, daysAhead);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static void assertNear(long expected, long actual) {
        // 5 s of slack, because mNow and each date come from separate clock reads.
        assertEquals(expected, actual, 5000);
    }

    @Test
    public void reminderTimes() throws Exception {
        com.nortedor.AppRun.standIns();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Settings.saveTicketReminderEnabled(true);
        Settings.saveHappyHourReminderEnabled(true);

        // Closing in 3.5 days: at 12:00 tomorrow ("3 days left") and at 09:00 the day after tomorrow.
        mNow = System.currentTimeMillis();
        // Opened a day ago, closes in 3.5 days.
        Scheduler.scheduleTicketReminder(promotion(-DAY, 3 * DAY + DAY / 2));
        long[] ticket = due(Scheduler.TICKET_REMINDER);
        assertEquals(2, ticket.length);
        assertNear(at(1, 12, null), ticket[0]);
        assertNear(at(2, 9, null), ticket[1]);
        assertEquals("3 days left to win tickets", WorkerStorage.getInstance().getWorkers().get(Scheduler.TICKET_REMINDER).get(0).mData.get("title"));
        // Scheduling again replaces them; closing in 1.5 days leaves only tomorrow's, in the singular.
        Scheduler.scheduleTicketReminder(promotion(-DAY, DAY + DAY / 2));
        // One entry, not three: the earlier two were removed.
        assertEquals(1, due(Scheduler.TICKET_REMINDER).length);
        assertEquals("1 day left to win tickets", WorkerStorage.getInstance().getWorkers().get(Scheduler.TICKET_REMINDER).get(0).mData.get("title"));
        // Closing in 12 hours: none.
        Scheduler.scheduleTicketReminder(promotion(-DAY, DAY / 2));
        assertEquals(0, due(Scheduler.TICKET_REMINDER).length);

        // Practice: 09:00 in two days, only when the contest opens more than two days from now.
        Scheduler.schedulePracticeReminder(promotion(DAY + DAY / 2, 10 * DAY));
        // Opens in 1.5 days, not more than two, so nothing is scheduled.
        assertEquals(0, due(Scheduler.PRACTICE_REMINDER).length);
        Scheduler.schedulePracticeReminder(promotion(3 * DAY, 10 * DAY));
        assertNear(at(2, 9, null), due(Scheduler.PRACTICE_REMINDER)[0]);

        // Discount: none without a close; at 14:00 on the day 12 hours after the close.
        ParseObject noClose = ParseObject.createWithoutData("LiveNationPromotion", "pTicketRock").fetch();
        noClose.remove(Promotion.AVAILABLE_UNTIL);
        Scheduler.scheduleDiscountReminder(Promotion.fromParseObject(noClose));
        Promotion closing = promotion(-DAY, 2 * DAY);
        Scheduler.scheduleDiscountReminder(closing);
        // For example, with the close at now + 2 days, adding 12 hours gives now + 2.5 days; the
        // reminder is at 14:00 on that day.
        assertNear(at(0, 14, new Date(closing.getAvailableUntil().getTime() + DAY / 2)), due(Scheduler.DISCOUNT_REMINDER)[0]);

        // Contest day: 09:00 on the day a future contest opens.
        Promotion future = promotion(4 * DAY, 10 * DAY);
        Scheduler.scheduleContestDayReminder(future, 3);
        assertNear(at(0, 9, future.getAvailableFrom()), due(Scheduler.CONTEST_DAY_REMINDER)[0]);

        // Promotion open: at its opening; one already open gets none.
        Scheduler.schedulePromotionOpen(promotion(-DAY, DAY));
        // An open promotion leaves no entry under the tag at all, not an empty list.
        assertNull(WorkerStorage.getInstance().getWorkers().get(Scheduler.PROMOTION_OPEN));
        Promotion opens = promotion(5 * DAY, 10 * DAY);
        Scheduler.schedulePromotionOpen(opens);
        assertNear(opens.getAvailableFrom().getTime(), due(Scheduler.PROMOTION_OPEN)[0]);

        // With ticket reminders switched off nothing of theirs is scheduled, and cancelling clears them.
        Settings.saveTicketReminderEnabled(false);
        // The ticket switch governs the get-better reminder as well.
        Scheduler.scheduleTicketReminder(promotion(-DAY, 5 * DAY));
        Scheduler.scheduleGetBetterReminder(promotion(-DAY, 5 * DAY));
        assertEquals(0, due(Scheduler.TICKET_REMINDER).length);
        assertEquals(0, due(Scheduler.GET_BETTER_REMINDER).length);
        Scheduler.cancelAll();
        // cancelAll removes every tag, not only the emptied ones.
        assertEquals(0, WorkerStorage.getInstance().getWorkers().size());
    }
}
