package com.nortedor;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Small steps the account tests share: wait for the next screen, read the shown dialog. */
final class Screens {
    private Screens() {}

    /** Pumps (with real time for the app's own threads) until the activity starts one with a component. */
    static Intent next(Activity activity) throws InterruptedException {
        // At most 100 rounds: about 3 s of real sleep and 20 s of pumped time (100 × 200 ms); null
        // if nothing starts.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(30);
            AppRun.pump(200);
            Intent next = AppRun.nextStarted(activity);
            // Intents with no component are passed over and the wait goes on.
            if (next != null && next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    /** The message of the dialog shown last, then closes it; null when none shows. */
    static String dialogMessage() {
        // Whether the wait timed out is not checked; a null latest dialog then yields null.
        AppRun.pumpUntil(5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        if (ShadowDialog.getLatestDialog() == null) {
            return null;
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        ShadowDialog.getLatestDialog().dismiss();
        return message.getText().toString();
    }
}
