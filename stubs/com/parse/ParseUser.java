// Stand-in for the Parse Android SDK's ParseUser: the "_User" object with username, password and
// e-mail; logIn, signUp, logOut and password reset go to the in-process game-server stand-in
// (standin.GameServer). The current user and its session are kept across starts in the app's
// SharedPreferences.
package com.parse;

import com.parse.boltsinternal.Task;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.GameServer;

public class ParseUser extends ParseObject {
    static final String CLASS_NAME = "_User";
    private static final String PREF_KEY = "currentUser";

    private static ParseUser sCurrentUser;
    private static boolean sLoaded;

    private String mSessionToken;

    public ParseUser() {
        super(CLASS_NAME);
    }

    // region current user

    static synchronized String currentSessionToken() {
        ParseUser user = getCurrentUser();
        return user == null ? null : user.mSessionToken;
    }

    public static synchronized ParseUser getCurrentUser() {
        if (!sLoaded && Parse.isInitialized()) {
            sLoaded = true;
            String json = Parse.prefs().getString(PREF_KEY, null);
            if (json != null) sCurrentUser = fromStored((Map<String, Object>) GameServer.fromJson(json));
        }
        return sCurrentUser;
    }

    private static ParseUser fromStored(Map<String, Object> stored) {
        ParseUser user = new ParseUser();
        user.setObjectId((String) stored.get("objectId"));
        user.mSessionToken = (String) stored.get("sessionToken");
        GameServer.Obj o = new GameServer.Obj(CLASS_NAME, (String) stored.get("objectId"));
        o.createdAt = (Date) stored.get("createdAt");
        o.updatedAt = (Date) stored.get("updatedAt");
        o.fields.putAll((Map<String, Object>) stored.get("fields"));
        user.mergeFromServer(o);
        return user;
    }

    static synchronized void forgetCurrentUser() {
        sLoaded = false;
        sCurrentUser = null;
    }

    private static synchronized void setCurrentUser(ParseUser user) {
        sLoaded = true;
        sCurrentUser = user;
        if (user == null) {
            Parse.prefs().edit().remove(PREF_KEY).apply();
        } else {
            user.store();
        }
    }

    private void store() {
        try {
            Map<String, Object> stored = new LinkedHashMap<>();
            stored.put("objectId", getObjectId());
            stored.put("sessionToken", mSessionToken);
            stored.put("createdAt", getCreatedAt());
            stored.put("updatedAt", getUpdatedAt());
            Map<String, Object> fields = allFields();
            fields.remove("password");
            stored.put("fields", fields);
            Parse.prefs().edit().putString(PREF_KEY, GameServer.toJson(stored)).apply();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    void afterSave() {
        synchronized (this) {
            mData.remove("password");
        }
        if (this == sCurrentUser) store();
    }

    /** Makes the user the server answered (with its session) the current user. */
    static ParseUser becomeUser(GameServer.Obj answered) {
        ParseUser user = new ParseUser();
        user.adopt(answered);
        return user;
    }

    private void adopt(GameServer.Obj answered) {
        Object token = answered.fields.remove("sessionToken");
        mergeFromServer(answered);
        mSessionToken = token == null ? null : token.toString();
        setCurrentUser(this);
    }

    // endregion

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public String getEmail() {
        return getString("email");
    }

    public void setEmail(String email) {
        put("email", email);
    }

    // region sign-up and log-in

    public void signUp() throws ParseException {
        try {
            adopt(Parse.server().signUp(currentSessionToken(), allFields()));
        } catch (GameServer.ServerException e) {
            throw Parse.wrap(e);
        }
    }

    public static ParseUser logIn(String username, String password) throws ParseException {
        try {
            return becomeUser(Parse.server().logIn(username, password));
        } catch (GameServer.ServerException e) {
            throw Parse.wrap(e);
        }
    }

    public static Task<ParseUser> logInInBackground(String username, String password) {
        return Parse.background(() -> logIn(username, password));
    }

    public static Task<ParseUser> logInInBackground(String username, String password, LogInCallback callback) {
        return Parse.background(() -> logIn(username, password), callback == null ? null : callback::done);
    }

    /** Signs in the user of a third-party account (authType "anonymous", "facebook"), making one if none has it. */
    public static Task<ParseUser> logInWithInBackground(String authType, Map<String, String> authData) {
        return Parse.background(() -> becomeUser(Parse.server().logInWith(authType, new LinkedHashMap<>(authData))));
    }

    /** Links a third-party account to this (signed-in) user. */
    public Task<Void> linkWithInBackground(String authType, Map<String, String> authData) {
        return Parse.background(() -> {
            mergeFromServer(Parse.server().link(mSessionToken, authType, new LinkedHashMap<>(authData)));
            afterSave();
            return null;
        });
    }

    public boolean isLinked(String provider) {
        Map<String, Object> authData = getMap("authData");
        return authData != null && authData.containsKey(provider);
    }

    public static Task<Void> logOutInBackground() {
        return logOutInBackground(null);
    }

    public static Task<Void> logOutInBackground(LogOutCallback callback) {
        // The device forgets the user at once, as the SDK does; the session ends on the server after.
        String token = currentSessionToken();
        setCurrentUser(null);
        return Parse.background(() -> {
            Parse.server().logOut(token);
            return null;
        }, callback == null ? null : (v, e) -> callback.done(e));
    }

    public static void requestPasswordReset(String email) throws ParseException {
        try {
            Parse.server().requestPasswordReset(email);
        } catch (GameServer.ServerException e) {
            throw Parse.wrap(e);
        }
    }

    public static Task<Void> requestPasswordResetInBackground(String email, RequestPasswordResetCallback callback) {
        return Parse.background(() -> {
            requestPasswordReset(email);
            return null;
        }, callback == null ? null : (v, e) -> callback.done(e));
    }

    // endregion
}
