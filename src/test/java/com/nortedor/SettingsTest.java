/*
 * Toggles three settings from the menu's settings screen and checks the result in three places:
 * the labels on screen, the local Settings values, and the player record on the server. The server
 * copy is a "|"-separated string whose first part is an integer of flag bits. Pressing back must
 * then lead to MenuActivity.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.nortedor.activity.MainActivity;
import com.nortedor.activity.dialog.MenuActivity;
import com.nortedor.activity.dialog.SettingsActivity;
import com.nortedor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 24: settings toggles from the menu, saved on the device and on the player. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void togglesAreSavedOnThePlayer() throws Exception {
        MainActivity main = SignedIn.main();
        // Each SignedIn.tap returns the intent the tapped screen started, and SignedIn.open
        // asserts its class before opening it.
        MenuActivity menu = SignedIn.open(SignedIn.tap(main, main.findViewById(R.id.imageMenu)), MenuActivity.class);
        SettingsActivity settings = SignedIn.open(SignedIn.tap(menu, menu.findViewById(R.id.textSettings)), SettingsActivity.class);
        // Menu music starts ON, so a single tap below is expected to turn it OFF.
        assertEquals("ON", ((TextView) settings.findViewById(R.id.textMenuMusicState)).getText().toString());

        SignedIn.tap(settings, settings.findViewById(R.id.layoutMenuMusic));
        SignedIn.tap(settings, settings.findViewById(R.id.layoutSounds));
        // Each tap cycles one setting: menu music and sounds are switched off, and the
        // wrong-answer feedback moves to FLASH (value 1).
        SignedIn.tap(settings, settings.findViewById(R.id.layoutWrongAnswer));
        // The pump gives the save to the player record time to reach the server before it is read
        // back.
        AppRun.pump(2000);

        assertEquals("OFF", ((TextView) settings.findViewById(R.id.textMenuMusicState)).getText().toString());
        assertEquals("FLASH", ((TextView) settings.findViewById(R.id.textWrongAnswerState)).getText().toString());
        assertFalse(Settings.isMenuMusicEnabled());
        assertFalse(Settings.isSoundEnabled());
        assertEquals(1, Settings.getWrongAnswerFeedback());

        // Reads the pDemo Player object straight from the server and takes its settingsValue
        // field.
        String saved = (String) standin.GameServer.get().fetch(null, "Player", "pDemo", null).fields.get("settingsValue");
        int flags = Integer.parseInt(saved.split("\\|")[0]);
        // Mask 1|2|8 is 11. For example, flags 4 gives 4 & 11 = 0 and 4 & 4 = 4, which passes both
        // checks.
        assertEquals(0, flags & (1 | 2 | 8)); // menu music, sounds, vibrate: off
        assertEquals(4, flags & 4);            // game music stays on
        assertTrue(flags != 0);

        settings.onBackPressed();
        AppRun.pump(2000);
        // Back from settings must start MenuActivity again rather than just finish.
        assertEquals(MenuActivity.class.getName(), AppRun.nextStarted(settings).getComponent().getClassName());
    }
}
