package com.nortedor;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.nortedor.activity.MainActivity;
import com.nortedor.api.serivce.ContentService;

import org.robolectric.RuntimeEnvironment;

/** Jobs 20-22: the seed player signs in, the content syncs as on the splash, then MainActivity opens. */
final class T6App {
    private T6App() {}

    /**
     * The promotionId goes in as an extra, as a reminder would pass it.
     */
    static MainActivity signedInMain(String promotionId) {
        SignedIn.login();
        // The splash's content sync, which fills the local database before the splash opens MainActivity.
        ContentService.updateContent(false);
        // Waits on the static progress flag; 60 s is the bound for the whole sync.
        assertTrue("content synced", AppRun.pumpUntil(60000, () -> !ContentService.sContentUpdateInProgress));
        MainActivity main = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_PROMOTION_ID, promotionId)); // as a reminder opens a promotion
        // Time for MainActivity to load the synced content.
        AppRun.pump(5000);
        return main;
    }
}
