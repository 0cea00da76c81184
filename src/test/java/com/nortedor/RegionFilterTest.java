package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nortedor.activity.MainActivity;
import com.nortedor.activity.dialog.LocationFilterActivity;
import com.nortedor.activity.dialog.RegionSelectorActivity;
import com.nortedor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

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
        // 633 is the request code of the region selector.
        assertEquals(633, started.requestCode);
        assertEquals(RegionSelectorActivity.class.getName(), started.intent.getComponent().getClassName());

        // The selector is built from the intent the home started, with its extras.
        RegionSelectorActivity selector = Robolectric.buildActivity(RegionSelectorActivity.class, started.intent).setup().get();
        AppRun.pump(1500);
        String regions = String.join("|", AppRun.texts(selector.getWindow().getDecorView()));
        // Compared in lower case, so the listed names may be in any case.
        assertTrue(regions, regions.toLowerCase().contains("los angeles") && regions.toLowerCase().contains("new york"));
        HomeRun.tap(selector.getWindow().getDecorView(), "New York");
        // The pick sets RESULT_OK and stores the region before the home hears of it.
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals("rNewYork", Settings.getFilterRegion().getParseId());

        // The selector's own result intent is handed back to the home.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        AppRun.pump(5000);
        assertEquals("New York", ((TextView) main.findViewById(R.id.textNavbarLocationTitle)).getText().toString());
        // Only New York's promotions are left: Rock now lists the Rock Legends tour, not Rock Night.
        String rock = String.join("|", AppRun.texts(main.findViewById(R.id.recyclerFeatured)));
        assertTrue(rock, rock.contains("Rock Legends early bird"));
        assertFalse(rock, rock.contains("Rock Night"));

        // The location filter, opened directly (nothing in the app opens it). No geocoding service
        // answers here: after its wait the lookup fails, a message shows and the screen is free again.
        LocationFilterActivity filter = SignedIn.open(new Intent(main, LocationFilterActivity.class), LocationFilterActivity.class);
        ((EditText) filter.findViewById(R.id.editLocation)).setText("Austin");
        SignedIn.tap(filter, filter.findViewById(R.id.textUpdate));
        // Waits up to 20 s, longer than the lookup waits before it fails.
        assertTrue(AppRun.pumpUntil(20000, () -> ShadowToast.getLatestToast() != null));
        AppRun.pump(500);
        assertEquals(filter.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        // The loading overlay is hidden again after the failure.
        assertEquals(View.GONE, filter.findViewById(R.id.layoutLoading).getVisibility());
    }
}
