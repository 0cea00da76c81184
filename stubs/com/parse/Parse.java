// Stand-in for the Parse Android SDK: Parse.initialize with a Configuration. There is no network
// here: every server call goes to the in-process game-server stand-in (standin.GameServer), which
// keeps what the app saves in a file under the app's files dir.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.parse.boltsinternal.Task;

import java.io.File;
import java.util.concurrent.Callable;

import standin.GameServer;

public class Parse {
    private static Context sContext;
    private static Configuration sConfiguration;

    public static class Configuration {
        final Context context;
        final String applicationId;
        final String clientKey;
        final String server;

        private Configuration(Builder b) {
            context = b.mContext;
            applicationId = b.mApplicationId;
            clientKey = b.mClientKey;
            server = b.mServer;
        }

        public static class Builder {
            private final Context mContext;
            private String mApplicationId;
            private String mClientKey;
            private String mServer;

            public Builder(Context context) {
                mContext = context;
            }

            public Builder applicationId(String applicationId) {
                mApplicationId = applicationId;
                return this;
            }

            public Builder clientKey(String clientKey) {
                mClientKey = clientKey;
                return this;
            }

            public Builder server(String server) {
                mServer = server;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }

    /**
     * The application id, client key and server are kept but never used, while the SDK uses them
     * for every request.
     */
    public static void initialize(Configuration configuration) {
        sConfiguration = configuration;
        sContext = configuration.context.getApplicationContext() != null
                ? configuration.context.getApplicationContext() : configuration.context;
        server().setDataDir(new File(sContext.getFilesDir(), "parse-standin"));
        // The current user and installation are read again from this app's preferences.
        ParseUser.forgetCurrentUser();
        ParseInstallation.forgetCurrentInstallation();
    }

    public static boolean isInitialized() {
        return sConfiguration != null;
    }

    static GameServer server() {
        return GameServer.get();
    }

    static SharedPreferences prefs() {
        if (sContext == null) throw new IllegalStateException("Parse.initialize was not called");
        return sContext.getSharedPreferences("com.parse.standin", Context.MODE_PRIVATE);
    }

    static ParseException wrap(Exception e) {
        if (e instanceof ParseException) return (ParseException) e;
        if (e instanceof GameServer.ServerException) return new ParseException(((GameServer.ServerException) e).code, e.getMessage(), e);
        return new ParseException(ParseException.OTHER_CAUSE, String.valueOf(e.getMessage()), e);
    }

    interface Work<T> {
        T run() throws Exception;
    }

    interface Result<T> {
        void deliver(T value, ParseException e);
    }

    /** Runs the work on a background thread; the Task holds the result or a ParseException. */
    static <T> Task<T> background(Work<T> work) {
        return Task.callInBackground((Callable<T>) () -> {
            try {
                return work.run();
            } catch (Exception e) {
                throw wrap(e);
            }
        });
    }

    /** Runs the work on a background thread and hands its outcome to the callback on the main thread. */
    static <T> Task<T> background(Work<T> work, Result<T> callback) {
        return background(() -> {
            T value;
            try {
                value = work.run();
            } catch (Exception e) {
                ParseException pe = wrap(e);
                if (callback != null) onMainThread(() -> callback.deliver(null, pe));
                throw pe;
            }
            if (callback != null) onMainThread(() -> callback.deliver(value, null));
            return value;
        });
    }

    static void onMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
