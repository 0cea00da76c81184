/*
 * Registers a new player under a chosen username on a background thread. It first queries Player
 * objects by lowercased name; only when none matches does it log in an anonymous user and create a
 * Player owned by it. It then fills in the name fields and a share id, saves the player, links it
 * to the current user and saves that user. Finally it stores the player through Settings and has
 * UserService update channels, location and the login record. The listener receives null,
 * UserAlreadyExistsException when the name is taken, or the caught ParseException or
 * InterruptedException.
 */
package com.nortedor.api.serivce;

import android.os.AsyncTask;

import com.nortedor.api.UserAlreadyExistsException;
import com.nortedor.model.Player;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.nortedor.util.ServiceType;
import com.nortedor.util.Settings;
import com.parse.ParseACL;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.boltsinternal.Task;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class SignUpTask extends AsyncTask<Void, Void, Exception> {

    protected String mUsername;
    protected WeakReference<Listener> mListener;

    public SignUpTask(String username, Listener listener) {
        mUsername = username;
        mListener = new WeakReference<>(listener);
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        ParseQuery<ParseObject> playerQuery = ParseQuery.getQuery("Player");
        // Names are compared lowercased, so "Bob" and "bob" collide.
        playerQuery.whereEqualTo("lowUsername", mUsername.toLowerCase());
        try {
            List<ParseObject> results = playerQuery.find();
            if (results.isEmpty()) {
                // Create anonymous user
                ParseObject parsePlayer = createAnonymousUser();

                // Set player properties
                parsePlayer.put("username", mUsername);
                parsePlayer.put("lowUsername", mUsername.toLowerCase());
                // approvedAt is set to the epoch instant, time 0.
                parsePlayer.put("approvedAt", new Date(0));
                int postfix = new Random().nextInt(9999);
                // nextInt(9999) gives 0..9998, padded to four digits, so "Bob" with 42 yields the
                // share id "bob0042".
                String formatPostfix = String.format(Locale.US, "%04d", postfix);
                String shareId = mUsername.toLowerCase() + formatPostfix;
                parsePlayer.put("shareId", shareId);
                // Saving the player first gives it an object id before the current user is made to
                // point to it.
                parsePlayer.save();

                // Add player to authed user.
                ParseUser currentUser = ParseUser.getCurrentUser();
                currentUser.put("username", mUsername);
                currentUser.put("lowUsername", mUsername.toLowerCase());
                currentUser.put("player", parsePlayer);
                // This save also stores the ACL that createAnonymousUser set on the current user.
                currentUser.save();

                Player player = Player.fromParseObject(parsePlayer);
                Settings.savePlayer(player);

                UserService.updatePlayerChannels();
                UserService.updateUserLocation();
                UserService.storeUserLogin();

                return null;
            } else {
                return new UserAlreadyExistsException();
            }
        } catch (ParseException | InterruptedException e) {
            L.e(e);
            Analytics.error(ServiceType.PARSE_QUERY, "Player", e);
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (CommonUtil.isWeakListenerValid(mListener)) {
            mListener.get().onSignUpFinished(e);
        }
    }

    /**
     * Blocks on the anonymous login task, rethrowing its error as a ParseException and wrapping
     * errors of other types. It then builds an unsaved Player whose ACL allows public reading but
     * writing only by that user. Saving is left to the caller.
     */
    protected ParseObject createAnonymousUser() throws InterruptedException, ParseException {
        Task<ParseUser> parseUserTask = ParseAnonymousUtils.logInInBackground();
        // Blocks this worker thread until login finishes; an interrupt surfaces as
        // InterruptedException.
        parseUserTask.waitForCompletion();
        Exception error = parseUserTask.getError();
        if (error != null) throw error instanceof ParseException ? (ParseException) error : new ParseException(error);
        ParseUser user = parseUserTask.getResult();

        // Anyone may read the player; only the owning user may write it
        ParseACL parseACL = new ParseACL();
        parseACL.setPublicReadAccess(true);
        parseACL.setPublicWriteAccess(false);
        parseACL.setWriteAccess(user, true);
        ParseObject player = new ParseObject("Player");
        player.setACL(parseACL);
        // An ACL built from a user grants only that user read and write access to the user record.
        ParseACL currentUserAcl = new ParseACL(ParseUser.getCurrentUser());
        ParseUser.getCurrentUser().setACL(currentUserAcl);

        return player;
    }

    public SignUpTask start() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
        return this;
    }
    
    public interface Listener {

        // Exception may be UserAlreadyExistsException
        void onSignUpFinished(Exception exception);
    }
}
