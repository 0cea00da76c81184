package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.nortedor.activity.dialog.LocationSelectorActivity;
import com.nortedor.activity.dialog.NotificationSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 25, location selector. Nothing in the app starts this screen (notification settings' location
 * row opens the region selector), so the test opens it directly for the signed-in player.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSelectorTest {

    @Test
    public void blankNameIsIgnoredAndBackLeadsToNotificationSettings() {
        SignedIn.login();
        // Opened by intent, since no screen in the app starts it.
        LocationSelectorActivity selector = SignedIn.open(new Intent(RuntimeEnvironment.getApplication(), LocationSelectorActivity.class), LocationSelectorActivity.class);
        EditText edit = selector.findViewById(R.id.editLocation);

        // A blank name is a harmless slip: nothing is looked up and the screen stays.
        edit.setText("   ");
        SignedIn.tap(selector, selector.findViewById(R.id.textUpdate));
        assertEquals(View.GONE, selector.findViewById(R.id.layoutLoading).getVisibility());
        assertNull(AppRun.nextStarted(selector));

        // No geocoding service answers here: after its wait the lookup fails, a message shows and
        // the screen is free again.
        edit.setText("Denver");
        SignedIn.tap(selector, selector.findViewById(R.id.textUpdate));
        // The lookup is allowed up to 20 s to fail and raise its toast.
        assertTrue(AppRun.pumpUntil(20000, () -> ShadowToast.getLatestToast() != null));
        AppRun.pump(500);
        assertEquals(selector.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, selector.findViewById(R.id.layoutLoading).getVisibility());

        // Back leads to notification settings, not to whatever screen opened the selector.
        selector.onBackPressed();
        AppRun.pump(1500);
        assertEquals(NotificationSettingsActivity.class.getName(), AppRun.nextStarted(selector).getComponent().getClassName());
    }
}
