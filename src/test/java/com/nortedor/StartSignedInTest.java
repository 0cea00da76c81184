package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortedor.activity.MainActivity;
import com.nortedor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1 (and the start test of issue 6): with a signed-in player the start reaches the home with the seeded promotions. */
@RunWith(RobolectricTestRunner.class)
public class StartSignedInTest {

    @Test
    public void startWithPlayerOpensHomeWithPromotions() {
        MainActivity main = HomeRun.home(); // LoginTask signs in, then the launcher start runs to MainActivity
        assertEquals("standin_fan", Settings.getPlayer().getUsername());
        // Joined with "|" so a failure message shows every text on the screen.
        String shown = String.join("|", AppRun.texts(main.getWindow().getDecorView()));
        // Both seeded promotion titles must be shown.
        assertTrue(shown, shown.contains("Rock Night ticket game") && shown.contains("Rock Legends early bird"));
    }
}
