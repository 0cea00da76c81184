/*
 * Listens for phone call state changes for one activity and posts each change to the default
 * EventBus as a CallEvent. Only one listener object is created, chosen by SDK level: a
 * TelephonyCallback from Android S on, a PhoneStateListener before it. register checks the
 * phone-state permission and registers, onRequestPermissionsResult retries register after a grant,
 * and unregister removes the listener; the mListenerRegistered flag makes repeated calls harmless.
 */
package com.nortedor.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.nortedor.model.eventbus.CallEvent;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class CallManager {

    private boolean mListenerRegistered = false;

    private TelephonyManager mTelephonyManager;
    /**
     * Held weakly so the manager does not keep the activity alive; once it is collected, register
     * and unregister return without doing anything.
     */
    private WeakReference<Activity> mActivityRef;

    /**
     * Null below S, so the TelephonyCallback type is only instantiated where it exists.
     */
    private CallStateListener mCallStateListener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new CallStateListener() {
        @Override
        public void onCallStateChanged(int state) {
            checkState(state);
        }
    } : null;

    private PhoneStateListener mPhoneStateListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            checkState(state);
        }
    } : null;

    public CallManager(Activity activity) {
        mTelephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        mActivityRef = new WeakReference<>(activity);
    }

    public void register() {
        if (mActivityRef.get() == null) {
            return;
        }

        // An exception during registration leaves the flag false, so a later register call tries
        // again.
        if (!mListenerRegistered && PermissionRequest.requestReadPhoneStatePermission(mActivityRef.get())) {
            try {
                registerInternal();
            } catch (Exception e) {
                L.w(e);
            }
        }
    }

    public void unregister() {
        if (mActivityRef.get() == null) {
            return;
        }

        if (mListenerRegistered) {
            try {
                unregisterInternal();
            } catch (Exception e) {
                L.w(e);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Rq.PERMISSION_READ_PHONE_STATE) {
            // Only the first entry of grantResults is checked; an empty array, as for a cancelled
            // request, registers nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                register();
            }
        }
    }

    private void registerInternal() {
        if (mListenerRegistered) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The activity's main executor delivers callbacks on the main thread.
            mTelephonyManager.registerTelephonyCallback(mActivityRef.get().getMainExecutor(), mCallStateListener);
        } else {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        mListenerRegistered = true;
    }

    private void unregisterInternal() {
        if (!mListenerRegistered) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mTelephonyManager.unregisterTelephonyCallback(mCallStateListener);
        } else {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        mListenerRegistered = false;
    }

    private void checkState(int state) {
        // CallEvent.getLastState starts at -1, so the first reported state is always posted; after
        // resetLastState sets 0, an idle report (CALL_STATE_IDLE is 0) is suppressed until another
        // state arrives.
        if (state != CallEvent.getLastState()) {
            EventBus.getDefault().post(new CallEvent(state));
        }
    }

    /**
     * Combines TelephonyCallback with its CallStateListener interface, the shape
     * registerTelephonyCallback requires.
     */
    private static abstract class CallStateListener extends android.telephony.TelephonyCallback implements android.telephony.TelephonyCallback.CallStateListener {
    }
}
