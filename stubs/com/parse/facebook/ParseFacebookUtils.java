// Stand-in for ParseFacebookUtils (Parse's Facebook sign-in): there is no Facebook here, so the
// sign-in signs in (or links) one stand-in Facebook account, by its "facebook" authData id, on the
// in-process game-server stand-in, and makes its token the current com.facebook.AccessToken so
// the app's Graph "me" request (answered by the com.facebook stand-in) names that account.
package com.parse.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.boltsinternal.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class ParseFacebookUtils {
    /** The stand-in Facebook account. */
    public static final String STANDIN_FACEBOOK_ID = "100000000000001";
    public static final String STANDIN_FACEBOOK_EMAIL = "fan@standin.example";
    private static final String STANDIN_TOKEN = "standin-facebook-token";
    private static final String STANDIN_APP_ID = "standin-facebook-app";
    private static final long DAY = 86400000L;

    private ParseFacebookUtils() {}

    public static void initialize(Context context) {
    }

    /** No Facebook screen is opened, so there is no result to take. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static Map<String, String> signIn(Collection<String> permissions) {
        Date now = new Date();
        Date expires = new Date(now.getTime() + 60 * DAY);
        AccessToken.setCurrentAccessToken(new AccessToken(STANDIN_TOKEN, STANDIN_APP_ID, STANDIN_FACEBOOK_ID,
                new ArrayList<>(permissions), new ArrayList<>(), new ArrayList<>(), AccessTokenSource.WEB_VIEW,
                expires, now, expires));
        Map<String, String> authData = new HashMap<>();
        authData.put("id", STANDIN_FACEBOOK_ID);
        authData.put("access_token", STANDIN_TOKEN);
        authData.put("expiration_date", String.valueOf(expires.getTime()));
        authData.put("permissions", String.join(",", permissions));
        return authData;
    }

    public static boolean isLinked(ParseUser user) {
        return user != null && user.isLinked("facebook");
    }

    /** Hands the task's outcome to the callback on the main thread once it is done. */
    private static <T> void answer(Task<T> task, ParseCallbackTarget<T> callback) {
        if (callback == null) return;
        Task.callInBackground(() -> {
            task.waitForCompletion();
            ParseException e = (ParseException) task.getError();
            new Handler(Looper.getMainLooper()).post(() -> callback.done(task.getResult(), e));
            return null;
        });
    }

    private interface ParseCallbackTarget<T> {
        void done(T value, ParseException e);
    }

    public static Task<ParseUser> logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions, LogInCallback callback) {
        Task<ParseUser> task = ParseUser.logInWithInBackground("facebook", signIn(permissions));
        answer(task, callback == null ? null : callback::done);
        return task;
    }

    public static Task<Void> linkWithReadPermissionsInBackground(ParseUser user, Activity activity, Collection<String> permissions, SaveCallback callback) {
        Task<Void> task = user.linkWithInBackground("facebook", signIn(permissions));
        answer(task, callback == null ? null : (v, e) -> callback.done(e));
        return task;
    }
}
