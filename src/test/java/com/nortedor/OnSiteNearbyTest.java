/*
 * Grants fine location, opens the home, then feeds GPS fixes through the shadowed LocationManager
 * and reads the latest dialog after each one. A fix near the venue must bring up a dialog whose
 * button pushes a BasePromotionFragment. After going back, a tap on the same promotion in the home
 * list, followed by a far fix, must show the refusal and keep HomeFragment on top. top() reads the
 * last fragment in the manager's list as the one on screen.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.nortedor.activity.MainActivity;
import com.nortedor.api.PromotionManager;
import com.nortedor.fragment.HomeFragment;
import com.nortedor.fragment.promotion.BasePromotionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.Map;

import standin.GameServer;

import static org.robolectric.Shadows.shadowOf;

/** Job 16: at the venue the home offers its open on-site promotion; away from it (over 1609 m) the game is refused. */
@RunWith(RobolectricTestRunner.class)
public class OnSiteNearbyTest {

    @Test
    public void nearbyDialogOpensOnSitePromotionAndFarAwayIsRefused() throws Exception {
        // The Pop Live on-site game opened a day ago (the seed opens it later).
        GameServer.get().save(null, "LiveNationPromotion", "pOnSitePop",
                Map.of("availableFrom", new Date(System.currentTimeMillis() - 86400000L)));
        // Granted before HomeRun.home(), so the home starts with location permission already in
        // place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = HomeRun.home();

        at(34.0142, -118.2880); // Harbor Stadium, a few metres from the venue
        Dialog dialog = ShadowDialog.getLatestDialog();
        String texts = String.join("|", AppRun.texts(dialog.getWindow().getDecorView()));
        assertTrue(texts, texts.contains("You are at the venue!") && texts.contains("Play Pop Live on-site game"));
        HomeRun.tap(dialog.getWindow().getDecorView(), "Play Pop Live on-site game");
        AppRun.pump(1000);
        assertTrue(top(main) instanceof BasePromotionFragment);

        main.onBackPressed();
        AppRun.pump(2000);
        HomeFragment home = (HomeFragment) top(main);
        // The tap comes first and the distant fix second; the refusal dialog is read only after
        // at() has pumped.
        home.onPromotionClicked(PromotionManager.getPromotion("pOnSitePop")); // a tap on its list item
        at(34.0522, -118.2437); // downtown Los Angeles, about 5 km away
        String refused = String.join("|", AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(refused, refused.contains("You need to be at the venue to play this contest."));
        assertTrue(top(main) instanceof HomeFragment);
    }

    /**
     * Builds a GPS fix stamped with the current time and delivers it through the shadow
     * LocationManager; the 2 s pump gives the app time to handle it and show any dialog before the
     * caller reads one.
     */
    private static void at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        AppRun.pump(2000);
    }

    /**
     * Takes the last fragment in the manager's list as the one on top; an empty list would throw
     * here.
     */
    private static Object top(MainActivity main) {
        java.util.List<androidx.fragment.app.Fragment> list = main.getSupportFragmentManager().getFragments();
        return list.get(list.size() - 1);
    }
}
