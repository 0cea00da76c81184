/*
 * Opens MainActivity on promotion pTicketRock, taps the prize area, and presses the prize dialog's
 * neutral button. It then waits until the winners show, listed by name.
 */
package com.nortedor;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.nortedor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 21: the prize dialog of a promotion opens its winners, each day's winners shown by name. */
@RunWith(RobolectricTestRunner.class)
public class WinnersJobTest {
    @Test
    public void winners() {
        MainActivity main = T6App.signedInMain("pTicketRock");
        View root = main.getWindow().getDecorView();
        main.findViewById(R.id.layoutPrize).performClick();
        AppRun.pump(1000);
        Dialog prize = ShadowDialog.getLatestDialog();
        // android.R.id.button3 is the neutral button of the prize dialog.
        prize.findViewById(android.R.id.button3).performClick();
        // Waits up to 60 s for one winner's name, since the list arrives from the server after the
        // tap.
        AppRun.pumpUntil(60000, () -> AppRun.texts(root).contains("bruno"));
        String shown = AppRun.texts(root).toString();
        assertTrue(shown, shown.contains("alice_rocks, bruno, chen_beats") && shown.contains("Winners of "));
    }
}
