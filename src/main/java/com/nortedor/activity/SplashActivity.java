package com.nortedor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortedor.api.ForceUpdateException;
import com.nortedor.api.serivce.Cloud;
import com.nortedor.api.serivce.ContentService;
import com.nortedor.util.Dialogs;

/**
 * Base of the splash: runs the start-up checks and the content sync, and marks each finished step
 * in mFinished. The subclass sets the layout and decides in checkFinished when to leave.
 */
public abstract class SplashActivity extends AppCompatActivity {

    /**
     * Step bits of mFinished: the server clock was compared, the app version was accepted, the
     * content sync was asked for, and the content sync ended. All four give 15; without a running
     * sync the first three (7) are enough, since no "content" broadcast will come.
     */
    protected static final int FINISHED_CLOCK = 1;
    protected static final int FINISHED_VERSION = 2;
    protected static final int FINISHED_CONTENT_REQUESTED = 4;
    protected static final int FINISHED_CONTENT = 8;

    /**
     * Local broadcasts the splash waits for; subclasses add theirs in onCreate, before it is
     * registered.
     */
    protected IntentFilter mIntentFilter;
    /**
     * Only ever ORed into, and reset to 0 by init.
     */
    protected int mFinished;
    protected boolean mTimeInSync;
    protected boolean mForceUpdate;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReceiverRegistered;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call super.onCreate before adding their actions, as the filter is created
        // here.
        mIntentFilter = new IntentFilter(Cloud.ACTION_CONTENT);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered here, after the subclass's onCreate has added its own actions.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mIntentFilter);
        // onDestroy unregisters only when registration happened.
        mReceiverRegistered = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        if (mReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * Starts the server check (clock and version) and the content sync.
     */
    protected void init() {
        // A second init starts with no step done.
        mFinished = 0;
        mTimeInSync = false;
        mForceUpdate = false;

        // The answer is posted, so it never reaches checkFinished before the subclass's onCreate
        // is done.
        ContentService.checkServerParams((inSync, e) -> mHandler.post(() -> onServerParams(inSync, e)));

        ContentService.updateContent(false);
        // Set as soon as the sync is asked for; its end comes as the ACTION_CONTENT broadcast.
        mFinished |= FINISHED_CONTENT_REQUESTED;
    }

    private void onServerParams(Boolean inSync, Exception e) {
        // The posted answer can arrive after the splash began finishing.
        if (isFinishing()) return;

        if (e instanceof ForceUpdateException && ((ForceUpdateException) e).ableToCheck) {
            // The version step stays open, so the splash stays under the dialog, whose button
            // leaves the app.
            mForceUpdate = true;
            // Leaves the version bit open: mFinished reaches 5, or 13 after the content, never 7
            // or 15.
            mFinished |= FINISHED_CLOCK;
            Dialogs.forceUpdate(this);
            return;
        }

        // Only a server answer can put the clock out of sync; when the server could not be asked
        // or its version was unreadable, the clock is not held against the player.
        mTimeInSync = e != null || Boolean.TRUE.equals(inSync);
        // With the sync asked for, 1 | 2 | 4 gives 7.
        mFinished |= FINISHED_CLOCK | FINISHED_VERSION;
        checkFinished();
    }

    protected void onBroadcastReceived(Intent intent) {
        // The action is compared ignoring case; subclasses overriding this handle their own
        // actions.
        if (Cloud.ACTION_CONTENT.equalsIgnoreCase(intent.getAction())) {
            mFinished |= FINISHED_CONTENT;
            checkFinished();
        }
    }

    /**
     * Called after each finished step; leaves the splash once the steps it needs are done.
     */
    protected abstract void checkFinished();
}
