/*
 * Builds calendar insert intents for a promotion's open window and for the end of a player's
 * block, starting from IntentUtil.getCalendarIntent and adding location, description and all-day
 * extras.
 */
package com.nortedor.util;

import android.content.Intent;
import android.provider.CalendarContract;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.model.event.Promotion;

public class CalendarUtil {

    public static Intent getForOpenPromotion(Promotion promotion) {
        // Both values are epoch milliseconds from the promotion's availability window, used
        // directly as the event's start and end.
        long availableFrom = promotion.getAvailableFrom().getTime();
        long availableUntil = promotion.getAvailableUntil().getTime();

        String calendarTitle = BlinkApplication.get().getString(R.string.notification_event_open, promotion.getTitle());
        String link = "http://calendar-link.example/" + promotion.getEvent().getCalendarLink();

        Intent intent = IntentUtil.getCalendarIntent(calendarTitle, availableFrom, availableUntil);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, promotion.getLocation());
        intent.putExtra(CalendarContract.Events.DESCRIPTION, link);
        return intent;
    }

    public static Intent getForUnblockedUser() {
        long startDate = Settings.getPlayerBlockingData().getUntil();
        // The end is one millisecond after the block ends; with the all-day flag below, the entry
        // shows as that day.
        long endDate = startDate + 1;

        String calendarTitle = BlinkApplication.get().getString(R.string.notification_blocked_reminder);
        String link = "http://app.example/link/events/";
        Intent intent = IntentUtil.getCalendarIntent(calendarTitle, startDate, endDate);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, link);
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        return intent;
    }

    /**
     * The private constructor keeps this static helper from being instantiated.
     */
    private CalendarUtil() {
    }
}
