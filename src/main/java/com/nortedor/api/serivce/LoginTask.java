/*
 * Logs a user in with username and password on a worker from AsyncTask's shared pool. It then
 * loads the user's linked player, stores it through Settings, and runs UserService's refresh,
 * channel update and login record in that order. The result is null on success or the caught
 * exception, which onPostExecute passes to the listener if it can still be reached.
 */
package com.nortedor.api.serivce;

import android.os.AsyncTask;

import com.nortedor.model.Player;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.nortedor.util.ServiceType;
import com.nortedor.util.Settings;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;

public class LoginTask extends AsyncTask<Void, Void, Exception> {

    private String mUsername;
    private String mPassword;
    /**
     * Held weakly so a pending task does not keep the listener alive; onPostExecute skips the
     * callback once it is gone.
     */
    private WeakReference<Listener> mListener;

    public LoginTask(String username, String password, Listener listener) {
        mUsername = username;
        mPassword = password;
        mListener = new WeakReference<>(listener);
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        try {
            ParseUser parseUser = ParseUser.logIn(mUsername, mPassword);
            ParseObject player = parseUser.getParseObject("player");
            // fetch loads the player's fields from the server before they are copied into a
            // Player.
            player = player.fetch();
            Settings.savePlayer(Player.fromParseObject(player));

            UserService.refreshPlayerFromParse();
            UserService.updatePlayerChannels();
            UserService.storeUserLogin();

            return null;
        } catch (Exception e) {
            L.e(e);
            // A failure anywhere in the sequence, including the UserService calls, is reported
            // under this one label and returned rather than thrown.
            Analytics.error(ServiceType.PARSE_OBJECT, "LoginTask|player.fetch", e);
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (CommonUtil.isWeakListenerValid(mListener)) {
            mListener.get().onLoginFinished(e);
        }
    }

    public LoginTask start() {
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing on the serial default executor.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
        return this;
    }
    
    public interface Listener {

        void onLoginFinished(Exception exception);
    }
}
