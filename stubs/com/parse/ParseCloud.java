// Stand-in for the Parse Android SDK's ParseCloud: calls a cloud function of the in-process
// game-server stand-in (standin.GameServer / CloudCode) with the signed-in user's session; objects
// in the answer come back as ParseObjects, maps as HashMaps, lists as ArrayLists.
package com.parse;

import com.parse.boltsinternal.Task;

import java.util.Map;

import standin.GameServer;

public class ParseCloud {
    @SuppressWarnings("unchecked")
    public static <T> T callFunction(String name, @SuppressWarnings("rawtypes") Map params) throws ParseException {
        try {
            Map<String, Object> encoded = (Map<String, Object>) ParseObject.encode(params);
            return (T) ParseObject.decode(Parse.server().callFunction(ParseUser.currentSessionToken(), name, encoded));
        } catch (GameServer.ServerException e) {
            throw Parse.wrap(e);
        }
    }

    public static <T> Task<T> callFunctionInBackground(String name, @SuppressWarnings("rawtypes") Map params) {
        return Parse.background(() -> callFunction(name, params));
    }

    public static <T> void callFunctionInBackground(String name, @SuppressWarnings("rawtypes") Map params, FunctionCallback<T> callback) {
        Parse.<T>background(() -> callFunction(name, params), callback == null ? null : callback::done);
    }
}
