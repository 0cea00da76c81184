/*
 * Signs up a player on a background task during Facebook login. It checks that no Player has the
 * same lowercase username, creates and saves a Player row, and links it and the Facebook id to the
 * current Parse user. It then stores the player locally and runs the UserService follow-ups. The
 * result is returned as an Exception, with null meaning success and UserAlreadyExistsException for
 * a taken name.
 */
package com.nortedor.api.serivce;

import android.text.TextUtils;

import com.nortedor.api.UserAlreadyExistsException;
import com.nortedor.model.Player;
import com.nortedor.util.Analytics;
import com.nortedor.util.L;
import com.nortedor.util.ServiceType;
import com.nortedor.util.Settings;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class FacebookSignUpTask extends SignUpTask {
    private String mFacebookId;
    private String mFacebookEmail;

    public FacebookSignUpTask(String username, String facebookId, String facebookEmail, Listener listener) {
        super(username, listener);
        mFacebookId = facebookId;
        mFacebookEmail = facebookEmail;
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        // Usernames are compared through the lowercase lowUsername field, so names that differ
        // only in case count as taken.
        ParseQuery query = ParseQuery.getQuery("Player");
        query.whereEqualTo("lowUsername", mUsername.toLowerCase());

        try {
            List<ParseObject> players = query.find();

            if (players.isEmpty()) {
                // The player is saved before the user, so the user's player pointer refers to a
                // stored object.
                ParseObject player = createPlayer();
                player.put("username", mUsername);
                player.put("lowUsername", mUsername.toLowerCase());
                player.put("approvedAt", new Date(0));
                // shareId is the lowercase username plus a zero-padded number from 0 to 9998, e.g.
                // 'ana0042'.
                player.put("shareId", mUsername.toLowerCase() + String.format(Locale.US, "%04d", new Random().nextInt(9999)));
                player.save();

                ParseUser user = ParseUser.getCurrentUser();
                user.put("player", player);
                user.put("facebookId", mFacebookId);
                user.put("username", mUsername);
                user.put("lowUsername", mUsername.toLowerCase());

                // Email is set only when Facebook supplied a non-empty one.
                if (!TextUtils.isEmpty(mFacebookEmail))
                    user.put("email", mFacebookEmail);

                user.save();

                Settings.savePlayer(Player.fromParseObject(player, mFacebookId, true, true));

                UserService.updatePlayerChannels();
                UserService.updateUserLocation();
                UserService.storeUserLogin();

                return null;

            } else {
                return new UserAlreadyExistsException();
            }

        } catch (ParseException e) {
            // Query and save failures alike are returned rather than thrown, and are logged under
            // the Player query.
            L.e(e);
            Analytics.error(ServiceType.PARSE_QUERY, "Player", e);
            return e;
        }
    }

    /**
     * New players are readable by anyone and writable only by the current user.
     */
    private ParseObject createPlayer() {
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(false);
        acl.setWriteAccess(ParseUser.getCurrentUser(), true);

        ParseObject o = new ParseObject("Player");
        o.setACL(acl);

        return o;
    }
}
