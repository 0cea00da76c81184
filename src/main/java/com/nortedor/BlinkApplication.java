/*
 * Sets up the process-wide services once when the app starts: the event bus, settings, image and
 * score managers, the Parse backend, analytics, the image viewer, the encrypted database library,
 * the theme and the video cache. Settings.init runs before any code that reads settings, such as
 * the theme choice and the database check. At the end, it decides whether to replace the local
 * content database with the copy bundled in the raw resources, and keeps a static reference so
 * that other code can reach the application.
 */
package com.nortedor;

import android.app.Application;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.nortedor.api.ApiConstants;
import com.nortedor.api.ImageManager;
import com.nortedor.crypto.Crypto;
import com.nortedor.db.DatabaseHotfix;
import com.nortedor.ln.MyEventBusIndex;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.nortedor.util.Settings;
import com.nortedor.util.VideoCache;
import com.nortedor.util.game.ScoreManager;
import com.nortedor.util.imageloader.GlideImageLoader;
import com.flurry.android.FlurryAgent;
import com.github.piasy.biv.BigImageViewer;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.facebook.ParseFacebookUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import net.sqlcipher.database.SQLiteDatabase;

import org.greenrobot.eventbus.EventBus;

public class BlinkApplication extends Application {
    /**
     * Set in onCreate; get() returns null if called before then.
     */
    private static BlinkApplication mApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        EventBus.builder().addIndex(new MyEventBusIndex()).installDefaultEventBus();
        Settings.init(this);
        ImageManager.init();
        ScoreManager.getInstance().init();
        initParse();
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10000)
                .withLogLevel(Log.VERBOSE)
                .build(this, Crypto.decrypt(getString(R.string.flurry_api_key)));
        BigImageViewer.initialize(GlideImageLoader.with(this));
        SQLiteDatabase.loadLibs(this);
        AppCompatDelegate.setDefaultNightMode(Settings.getTheme());
        VideoCache.getInstance().init(this);
        // The copy runs when the stored content timestamp is older than MIN_TIMESTAMP or a hotfix
        // is pending. A successful copy saves MIN_TIMESTAMP, so later launches skip it unless a
        // hotfix is needed again.
        if (Settings.getLastContentUpdateTimestamp() < Settings.MIN_TIMESTAMP || DatabaseHotfix.isHotfixNeeded()) {
            initDefaultDb();
        }
    }

    private void initDefaultDb() {
        FileInputStream fis = null;
        FileOutputStream out = null;
        try {
            L.d("DefaultDB", "Copying default DB");
            File destFile = getDatabasePath("20go.db");
            if (destFile.exists()) {
                // Empties any existing database file before the bundled bytes are written over it.
                PrintWriter writer = new PrintWriter(destFile);
                writer.write("");
                writer.close();
            }
            fis = getResources().openRawResourceFd(R.raw.default_db).createInputStream();
            // Transfer bytes from in to out
            out = new FileOutputStream(destFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // The timestamp is saved only after every byte is copied. If anything fails, the catch
            // skips it, so the next launch tries the copy again.
            Settings.saveLastContentUpdateTimestamp(Settings.MIN_TIMESTAMP);
            // Fixes are applied to the newly copied database, after the copy is complete.
            DatabaseHotfix.applyFixes();
            L.d("DefaultDB", "Successfully copied default DB");
        } catch (Exception e) {
            L.w(e);
        } finally {
            CommonUtil.close(fis);
            CommonUtil.close(out);
        }
    }

    private void initParse() {
        Parse.Configuration configuration = new Parse.Configuration.Builder(this)
                .applicationId(ApiConstants.getParseAppKey())
                .clientKey(ApiConstants.getParsePrivateKey())
                .server(ApiConstants.getUrlParseServer())
                .build();
        // Parse must be initialized before the Facebook helper and the installation code use it.
        Parse.initialize(configuration);
        ParseFacebookUtils.initialize(this);
        initParseInstallation();
    }

    private void initParseInstallation() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        ParseUser user = ParseUser.getCurrentUser();
        // Links the installation to a signed-in user. With no user, the installation is saved
        // without one.
        if (user != null) {
            installation.put("user", user);
        }
        installation.saveInBackground();
    }

    public static BlinkApplication get() {
        return mApplication;
    }
}
