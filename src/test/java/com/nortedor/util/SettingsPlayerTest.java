package com.nortedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortedor.model.Player;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Issue 7 rules: how Settings keeps the player, and what logout clears and keeps. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPlayerTest {

    private static Player player(String id) {
        Player player = new Player();
        player.setParseId(id);
        player.setUsername("fan_" + id);
        return player;
    }

    // One test: the app's static state (EventBus default instance, WorkManager) is made once per JVM.
    @Test
    public void playerAndLogoutRules() {
        // Order matters: the third step starts WorkManager, which can happen only once per JVM.
        savedPlayerIsStoredAndNullClearsIt();
        storedPlayerWithOldDateFormatIsStillRead();
        logoutClearsTheSessionAndKeepsDeviceRecords();
    }

    private void savedPlayerIsStoredAndNullClearsIt() {
        Settings.savePlayer(player("p1"));
        Player stored = Settings.getObject("player", Player.class);
        assertEquals("p1", stored.getParseId());
        assertEquals("fan_p1", stored.getUsername());

        Settings.savePlayer(null);
        assertNull(Settings.getPlayer());
        assertNull(Settings.getObject("player", Player.class));
        // A cleared player is kept as an empty string, not removed.
        assertEquals("", Settings.getString("player", null));
    }

    private void storedPlayerWithOldDateFormatIsStillRead() {
        Settings.savePlayer(null);
        // A player stored with the 24-hour date form the shared Gson rejects is read by the fallback format.
        Settings.saveString("player", "{\"mParseId\":\"p2\",\"mApprovedAt\":\"Nov 02, 2022 14:05:00\"}");
        Player player = Settings.getPlayer();
        assertEquals("p2", player.getParseId());
        Calendar approved = Calendar.getInstance();
        approved.setTime(player.getApprovedAt());
        assertEquals(14, approved.get(Calendar.HOUR_OF_DAY));
        assertEquals(2022, approved.get(Calendar.YEAR));
    }

    private void logoutClearsTheSessionAndKeepsDeviceRecords() {
        // The manifest's startup provider starts WorkManager, as on a device (logout cancels the reminders).
        org.robolectric.Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.nortedor.androidx-startup");
        Settings.savePlayer(player("p3"));
        Settings.saveMenuMusicEnabled(false);
        Settings.saveWrongAnswerFeedback(Settings.TYPE_FLASH);
        Settings.saveVersion(7);
        Settings.saveTeamUpCounter(4);
        Settings.saveLocationString("Los Angeles");
        // Checked after logout to show what survives it.
        Settings.saveBonus1WatchAdShownForToday("morning");
        List<Player> referrals = new ArrayList<>(Collections.singletonList(player("r1")));
        PlayerCache.getInstance().setReferrals(referrals);
        ParseInstallation.getCurrentInstallation().put("channels", Collections.singletonList("player_p3"));

        Settings.logout();

        assertNull(Settings.getPlayer());
        // After logout: music on, vibration feedback, version 0, counter 0, empty location.
        assertTrue(Settings.isMenuMusicEnabled());
        assertEquals(Settings.TYPE_VIBRATION, Settings.getWrongAnswerFeedback());
        assertEquals(0, Settings.getVersion());
        assertEquals(0, Settings.getTeamUpCounter());
        assertEquals("", Settings.getLocationString());
        assertNull(PlayerCache.getInstance().getReferrals());
        // The installation's channel list is emptied, not removed.
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").isEmpty());
        // the day's watched-ad record belongs to the device, not the player
        assertTrue(Settings.isBonus1WatchAdShownForToday("morning"));
    }
}
