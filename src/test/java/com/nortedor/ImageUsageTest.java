/*
 * Checks that asset numbers reported as displayed are summed into today's GettyReporting row on
 * the GameServer, and that the pending usages kept in Settings are emptied once they have been
 * sent.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortedor.util.ImageUsageManager;
import com.nortedor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Job 27: the images a game showed are counted per day and reported to the server's
 * saveGettyReportingNumbers. (GettyUsageManager, which reports to the Getty host, is not run.)
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUsageTest {

    /**
     * Reads every GettyReporting row and returns the count from the row whose day equals today's
     * date, formatted as yyyy-MM-dd in the US locale, or 0 when there is no such row.
     */
    private static int countToday() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        List<standin.GameServer.Obj> rows = standin.GameServer.get().find(null, "GettyReporting", Collections.emptyList(), null, -1, 0, null);
        for (standin.GameServer.Obj row : rows) {
            if (today.equals(row.fields.get("day"))) return ((Number) row.fields.get("count")).intValue();
        }
        return 0;
    }

    @Test
    public void displayedImagesReachTheServer() {
        SignedIn.login();
        ImageUsageManager usage = ImageUsageManager.getInstance();

        usage.reportAssetNumbersDisplayed(Arrays.asList("SI-ROCK-01", "SI-ROCK-02", "SI-ROCK-03"));
        assertTrue(AppRun.pumpUntil(10000, () -> countToday() == 3));
        assertTrue(AppRun.pumpUntil(5000, () -> Settings.getAssetUsages().isEmpty()));

        // A game that showed no licensed images reports nothing.
        usage.reportAssetNumbersDisplayed(Collections.emptyList());
        usage.reportAssetNumbersDisplayed(Arrays.asList("SI-ROCK-04", "SI-ROCK-05"));
        assertTrue(AppRun.pumpUntil(10000, () -> countToday() == 5));
        // Pumping one more second and checking again catches a late duplicate upload that would
        // push the count past 5.
        AppRun.pump(1000);
        assertEquals(5, countToday());
    }
}
