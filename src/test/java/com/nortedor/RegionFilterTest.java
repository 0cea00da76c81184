package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.nortedor.activity.MainActivity;
import com.nortedor.activity.dialog.RegionSelectorActivity;
import com.nortedor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** Job 15: the navbar's region block opens the region selector (633); the pick filters the home. */
@RunWith(RobolectricTestRunner.class)
public class RegionFilterTest {

    @Test
    public void regionPickFiltersHome() {
        MainActivity main = HomeRun.home();
        main.findViewById(R.id.layoutNavbarLocation).performClick();
        AppRun.pump(1000);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(633, started.requestCode);
        assertEquals(RegionSelectorActivity.class.getName(), started.intent.getComponent().getClassName());

        RegionSelectorActivity selector = Robolectric.buildActivity(RegionSelectorActivity.class, started.intent).setup().get();
        AppRun.pump(1500);
        String regions = String.join("|", AppRun.texts(selector.getWindow().getDecorView()));
        assertTrue(regions, regions.toLowerCase().contains("los angeles") && regions.toLowerCase().contains("new york"));
        HomeRun.tap(selector.getWindow().getDecorView(), "New York");
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals("rNewYork", Settings.getFilterRegion().getParseId());

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        AppRun.pump(5000);
        assertEquals("New York", ((TextView) main.findViewById(R.id.textNavbarLocationTitle)).getText().toString());
        // Only New York's promotions are left: Rock now lists the Rock Legends tour, not Rock Night.
        String rock = String.join("|", AppRun.texts(main.findViewById(R.id.recyclerFeatured)));
        assertTrue(rock, rock.contains("Rock Legends early bird"));
        assertFalse(rock, rock.contains("Rock Night"));
    }
}
