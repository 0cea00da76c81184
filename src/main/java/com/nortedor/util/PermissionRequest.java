/*
 * Wraps runtime permission checks. Each request method returns true when the permission is already
 * usable, including on API levels where it is not requested at runtime. Otherwise it starts the
 * system prompt with a request code from Rq and returns false, so the caller has to continue from
 * its permission-result callback. The has methods read the same state through the application
 * context without prompting. The shouldShow methods add a minimum wait since the last dialog
 * timestamp kept in Settings.
 */
package com.nortedor.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.nortedor.BlinkApplication;

public class PermissionRequest {

    public static boolean requestCameraPermission(Activity activity) {
        // Below API 23 these permissions are granted at install time, so true is returned without
        // any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, Rq.PERMISSION_CAMERA);
            return false;
        }
        return true;
    }

    public static boolean requestWriteStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Rq.PERMISSION_WRITE);
            return false;
        }
        return true;
    }

    public static boolean requestCameraAndWritePermission(Activity activity) {
        // If either permission is missing, both are requested under one code, so the result
        // callback receives an entry for each.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, Rq.PERMISSION_CAMERA_WRITE);
            return false;
        }
        return true;
    }

    public static boolean requestReadPhoneStatePermission(Activity activity) {
        // This gate is API 31 (S), not M, so anything older returns true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, Rq.PERMISSION_READ_PHONE_STATE);
            return false;
        }
        return true;
    }

    public static boolean requestNotificationPermission(Activity activity) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices always
        // pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, Rq.PERMISSION_NOTIFICATION);
            return false;
        }
        return true;
    }

    public static boolean hasNotificationPermission() {
        // Uses the application context, so it can be called where no activity is at hand.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(BlinkApplication.get(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadPhoneStatePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(BlinkApplication.get(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowNotificationDialog() {
        // Needs both conditions: the permission is not granted, and strictly more than
        // PERMISSION_DIALOG_MIN_RETRY ms have passed since the stored timestamp. This method only
        // reads that timestamp, so the caller must record it when the dialog is shown.
        return !hasNotificationPermission() && System.currentTimeMillis() - Settings.getLastNotificationDialogTimestamp() > CommonUtil.PERMISSION_DIALOG_MIN_RETRY;
    }

    public static boolean shouldShowReadPhoneStateDialog() {
        return !hasReadPhoneStatePermission() && System.currentTimeMillis() - Settings.getLastReadPhoneStateDialogTimestamp() > CommonUtil.PERMISSION_DIALOG_MIN_RETRY;
    }
}
