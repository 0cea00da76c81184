// Stand-in for the Parse Android SDK's ParseAnonymousUtils: signs in a new anonymous user (an
// "anonymous" authData id) on the in-process game-server stand-in.
package com.parse;

import com.parse.boltsinternal.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ParseAnonymousUtils {
    private static final String PROVIDER = "anonymous";

    public static boolean isLinked(ParseUser user) {
        return user != null && user.isLinked(PROVIDER);
    }

    public static Task<ParseUser> logInInBackground() {
        Map<String, String> authData = new HashMap<>();
        authData.put("id", UUID.randomUUID().toString());
        return ParseUser.logInWithInBackground(PROVIDER, authData);
    }
}
