package com.nortedor;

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
        MainActivity main = T6App.signedInMain();
        View root = main.getWindow().getDecorView();
        T6App.tap(main.findViewById(R.id.recyclerPromotions), "PLAY NOW"); // Rock Night ticket game, the open one
        main.findViewById(R.id.layoutPrize).performClick();
        AppRun.pump(1000);
        Dialog prize = ShadowDialog.getLatestDialog();
        System.out.println("== prize " + AppRun.texts(prize.getWindow().getDecorView()));
        prize.findViewById(android.R.id.button3).performClick();
        T6App.waitFor(() -> AppRun.texts(root).contains("bruno"));
        System.out.println("== winners " + AppRun.texts(root));
    }
}
