/*
 * Checks, in one test, that ApiConstants builds its endpoint URLs on the local server address the
 * test expects, and that a failed LoginTask hands its exception to the listener instead of
 * throwing, leaving no player in Settings.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortedor.api.ApiConstants;
import com.nortedor.api.serivce.LoginTask;
import com.nortedor.util.Settings;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In the app: hidden settings decrypt to the stand-ins' URLs as ApiConstants fills them; LoginTask's error path. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
    /**
     * Starts as a sentinel whose message is "pending", so the wait below can tell "listener not
     * yet called" apart from any real callback.
     */
    private Exception mLogin = new Exception("pending");
    private final LoginTask.Listener mListener = e -> mLogin = e;

    @Test
    public void settingsAndLoginErrorPath() throws Exception {
        assertEquals("http://127.0.0.1:18089/profiles/upload", ApiConstants.getUrlProfileImageSave());
        assertEquals("http://127.0.0.1:18089/pages/tickets?player=p1&promotion=pr2&url=u3",
                ApiConstants.getBuyTicketUrl("p1", "pr2", "u3"));
        assertEquals("http://127.0.0.1:18089/pages/rules/e1", ApiConstants.getEventRulesUrl("e1"));
        assertEquals("newsquiz01", ApiConstants.getNewsQuizParseId());

        // The account is signed up and logged out again, so LoginTask starts with no session for
        // an account that exists; the test still expects the login to fail.
        AppRun.standIns();
        ParseUser user = new ParseUser();
        user.setUsername("noplayer");
        user.setPassword("no-pass");
        user.signUp();
        ParseUser.logOutInBackground().waitForCompletion();
        new LoginTask("noplayer", "no-pass", mListener).start();
        // A null exception maps to null rather than calling getMessage, so a callback passing null
        // also ends the wait instead of throwing.
        AppRun.pumpUntil(10000, () -> !"pending".equals(mLogin == null ? null : mLogin.getMessage()));
        assertTrue(mLogin != null && !"pending".equals(mLogin.getMessage())); // handed to the listener, not thrown
        assertNull(Settings.getPlayer());
    }
}
