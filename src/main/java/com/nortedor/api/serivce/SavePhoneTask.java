/*
 * Normalises a phone number, then on a background thread stores it on the current user, but only
 * after a cloud function confirms that no player already has it. The listener receives null, a
 * UserAlreadyExistsException, or whatever exception was caught.
 */
package com.nortedor.api.serivce;

import android.os.AsyncTask;

import com.nortedor.api.UserAlreadyExistsException;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SavePhoneTask extends AsyncTask<Void, Void, Exception> {

    private String mPhone;
    private WeakReference<Listener> mListener;

    public SavePhoneTask(String phone, Listener listener) {
        // Every non-digit is stripped, so "(555) 123-4567" becomes "5551234567".
        mPhone = phone.replaceAll("[^\\d]", "");

        // Remove "1" at start of US phone numbers.
        String firstDigit = mPhone.isEmpty() ? "" : mPhone.substring(0, 1);
        // For example, "+1 555 123 4567" gives the 11 digits "15551234567", which become
        // "5551234567"; numbers of any other length keep their leading digit.
        if (mPhone.length() == 11 && "1".equals(firstDigit)) mPhone = mPhone.substring(1);

        mListener = new WeakReference<>(listener);
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        try {
            // The duplicate check runs before any change to the user, so a taken number leaves the
            // stored user untouched.
            if (isPhoneAlreadyExist()) return new UserAlreadyExistsException();

            // Requires a logged-in user; any failure in put or save is caught below and handed to
            // the listener.
            ParseUser parseUser = ParseUser.getCurrentUser();
            parseUser.put("phoneNumber", mPhone);
            parseUser.save();
            return null;
        } catch (Exception e) {
            L.e(e);
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (CommonUtil.isWeakListenerValid(mListener)) {
            mListener.get().onSavePhoneFinished(e);
        }
    }

    private boolean isPhoneAlreadyExist() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", mPhone);
        Object response = Cloud.callFunction("getPlayerWithPhoneNumber", params);
        // The number counts as free only when the reply is a map whose "data" map is missing or
        // has no "p" entry. A reply that is not a map is treated as taken.
        if (response instanceof Map) {
            Map responseMap = (Map) response;
            Map dataMap = (Map) responseMap.get("data");
            return dataMap != null && dataMap.get("p") != null;
        }
        return true;
    }

    public SavePhoneTask start() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
        return this;
    }

    public interface Listener {

        // Exception may be UserAlreadyExistsException
        void onSavePhoneFinished(Exception exception);
    }
}
