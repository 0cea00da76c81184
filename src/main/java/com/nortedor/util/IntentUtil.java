/*
 * Builds ready-to-launch intents for email, feedback, web links, text sharing, a store listing and
 * new calendar events; each static method returns a fresh Intent and starts nothing itself. Most
 * results are wrapped in a chooser so the user picks the app, while the store and calendar intents
 * are returned unwrapped.
 */
package com.nortedor.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.nortedor.R;

import java.util.Calendar;

public class IntentUtil {
    private IntentUtil() {
    }

    public static Intent getEmailIntent(String emailTo, String subject) {
        // The mailto URI carries the recipient, and ACTION_SENDTO with it limits the handlers to
        // email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailTo, null));
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        return intent;
    }

    public static Intent getFeedbackIntent(Context context) {
        // When no player is stored, the subject is filled with "?" in place of a username.
        String username = Settings.getPlayer() == null ? "?" : Settings.getPlayer().getUsername();
        String subject = context.getString(R.string.profile_feedback_subject, username);
        Intent emailIntent = getEmailIntent("feedback@company.example", subject);
        return Intent.createChooser(emailIntent, context.getString(R.string.profile_feedback));
    }

    public static Intent getBrowserIntent(String url) {
        // Returns null for a null or empty url, so callers must check the result before starting
        // it.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        return Intent.createChooser(browserIntent, "");
    }

    public static Intent getShareIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        return Intent.createChooser(intent, "Share");
    }

    public static Intent getPlayStoreIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(CommonUtil.PLAY_URL));
        // Setting the package makes the intent resolve only to that one app instead of offering a
        // choice.
        intent.setPackage("com.android.vending");
        return intent;
    }

    public static Intent getCalendarIntent(String title, long beginTime, long endTime) {
        Calendar beginCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        beginCal.setTimeInMillis(beginTime);
        endCal.setTimeInMillis(endTime);

        // Both times are epoch milliseconds, and the event is marked free so it does not show the
        // user as busy.
        return new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginCal.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endCal.getTimeInMillis())
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
                .putExtra(CalendarContract.Events.TITLE, title);
    }
}
