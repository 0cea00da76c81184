/*
 * Base fragment that opens a DatabaseHelper on create and closes it on destroy, requests a content
 * update on each resume, and listens for local broadcasts while started. Subclasses opt in to
 * broadcasts by setting mIntentFilter before onStart, and matching intents are handed to
 * onBroadcastReceived on the main thread. It also ignores back presses in the first 200 ms after
 * the view is created and routes loading indicators to MainActivity when that is the host.
 */
package com.nortedor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.arasthel.asyncjob.AsyncJob;
import com.nortedor.activity.MainActivity;
import com.nortedor.api.serivce.ContentService;
import com.nortedor.controller.NavbarController;
import com.nortedor.db.DatabaseHelper;

public abstract class BaseReceiverFragment extends Fragment {

    protected IntentFilter mIntentFilter;
    protected long mUpTime;

    protected DatabaseHelper mDatabaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDatabaseHelper = DatabaseHelper.getInstance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mUpTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        ContentService.updateContent(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        mDatabaseHelper.close();
    }

    public boolean onBackPressed() {
        // Returns true, consuming the back press, until 200 ms have passed since onViewCreated;
        // for example a press 150 ms after it returns true.
        return !canCloseFragment();
    }

    public void onVisibleAgain() {

    }

    protected boolean canCloseFragment() {
        return SystemClock.elapsedRealtime() - mUpTime > 200;
    }

    protected void registerReceiver() {
        // With no filter set, registering and unregistering both do nothing.
        if (mIntentFilter != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, mIntentFilter);
        }
    }

    protected void unregisterReceiver() {
        if (mIntentFilter != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
        }
    }

    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again here and matched case-insensitively against each action
            // in the filter; an intent with no action never matches.
            if (isIntentValid(intent)) {
                AsyncJob.doOnMainThread(() -> onBroadcastReceived(intent));
            }
        }
    };

    private boolean isIntentValid(Intent intent) {
        if (mIntentFilter != null) {
            int countActions = mIntentFilter.countActions();
            for (int i = 0; i < countActions; i++) {
                if (mIntentFilter.getAction(i).equalsIgnoreCase(intent.getAction())) {
                    return true;
                }
            }
        }

        return false;
    }

    protected void onBroadcastReceived(Intent intent) {

    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    protected NavbarController getNavbarController() {
        MainActivity activity = getMainActivity();

        // Null when the fragment is not attached to an activity.
        return activity == null ? null : activity.getNavbarController();
    }

    protected void showLoading() {
        if (getActivity() instanceof MainActivity) {
            getMainActivity().showLoading();
        }
    }

    protected void hideLoading() {
        if (getActivity() instanceof MainActivity) {
            getMainActivity().hideLoading();
        }
    }
}
