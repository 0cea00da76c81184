/*
 * One Robolectric test checks the two calendar-insert intents from CalendarUtil. First it fetches
 * a promotion and an event, links them and checks that the opening entry spans the promotion's
 * availability, with its title and a description ending in the event's calendar link. Then it
 * saves a global block and checks the all-day entry marking the block's end.
 */
package com.nortedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CalendarContract;

import com.nortedor.model.PlayerBlockingData;
import com.nortedor.model.event.Event;
import com.nortedor.model.event.Promotion;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CalendarUtil: the calendar entries offered for a promotion's opening and for the end of a block. */
@RunWith(RobolectricTestRunner.class)
public class CalendarUtilTest {

    @Test
    public void openingAndUnblockedEntries() throws Exception {
        // HttpStandIn is started before the fetch calls that load the promotion and the event.
        standin.HttpStandIn.start();
        Promotion promotion = Promotion.fromParseObject(ParseObject.createWithoutData("LiveNationPromotion", "pEarlyBirdLegends").fetch());
        Event event = Event.fromParseObject(ParseObject.createWithoutData("LiveNationEvent", "eRockLegends").fetch());
        // The event is set by hand because the description check reads the event's calendar link.
        promotion.setEvent(event);

        // Begin and end are compared with getAvailableFrom and getAvailableUntil, so the entry
        // spans the whole availability.
        Intent intent = CalendarUtil.getForOpenPromotion(promotion);
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(promotion.getAvailableFrom().getTime(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(promotion.getAvailableUntil().getTime(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Rock Legends early bird is open: play now!", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(intent.getStringExtra(CalendarContract.Events.DESCRIPTION).endsWith(event.getCalendarLink()));

        // The end of a block: an all-day mark at the block's end. (One @Test: the app keeps static state.)
        PlayerBlockingData blocking = new PlayerBlockingData();
        blocking.setGlobal(true);
        // The block runs until 1_900_000_000_000 ms; getForUnblockedUser reads it back through
        // Settings.
        blocking.setUntil(1_900_000_000_000L);
        Settings.savePlayerBlockingData(blocking);

        intent = CalendarUtil.getForUnblockedUser();
        assertEquals(1_900_000_000_000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The end is one millisecond after the begin, 1_900_000_000_001, and the entry is flagged
        // all-day.
        assertEquals(1_900_000_000_001L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        assertEquals("You can win again: play now!", intent.getStringExtra(CalendarContract.Events.TITLE));
    }
}
