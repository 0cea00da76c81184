/*
 * Shows a discount offer above a countdown to 23:59:59.999 of the current local day. The countdown
 * is refreshed once per second by a runnable that reposts itself on a Handler. startTimer begins
 * the chain. It ends after endTimer is called, or on the first tick after the view is detached.
 * When the deadline passes it moves to the end of the new current day. showDiscount makes the view
 * visible and prepares the 16sp offer line; before it is called, only the 12sp countdown line is
 * shown.
 */
package com.nortedor.view;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.nortedor.BlinkApplication;
import com.nortedor.R;

import java.util.Calendar;
import java.util.Date;

public class DiscountCounterTextView extends AppCompatTextView {

    /**
     * Deadline the countdown runs to; init sets it, and resets it once it has passed.
     */
    private Date mDate;
    private Handler mTimerHandler = new Handler();
    /**
     * Keeps startTimer from posting a second chain of ticks while one is already running.
     */
    private boolean mTimerRunning;
    /**
     * Starts empty so getSpannable can append it even before showDiscount.
     */
    private SpannableString mDiscount = new SpannableString("");

    public DiscountCounterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DiscountCounterTextView(Context context) {
        this(context, null, 0);
    }

    public DiscountCounterTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Uses the default time zone, so the deadline is the end of the local day.
     */
    private void init() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        mDate = calendar.getTime();
    }

    public void showDiscount() {
        setVisibility(VISIBLE);

        this.mDiscount = new SpannableString(BlinkApplication.get().getString(R.string.discount_offer));
        // The second argument marks 16 as dip, not raw pixels.
        this.mDiscount.setSpan(new AbsoluteSizeSpan(16, true), 0, mDiscount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void startTimer() {
        if (mTimerRunning) {
            return;
        }
        this.mTimerRunning = true;
        // post runs the first tick on the next message loop pass instead of waiting a second.
        this.mTimerHandler.post(mTimerRunnable);
    }

    public void endTimer() {
        this.mTimerRunning = false;
        // Removing the pending tick stops the chain at once, not at the next tick.
        this.mTimerHandler.removeCallbacks(mTimerRunnable);
    }

    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {

            // When detached, the chain stops and clears mTimerRunning, so a later startTimer
            // starts it again.
            if (mTimerRunning && isAttachedToWindow()) {

                long now = System.currentTimeMillis();
                // Seconds left, truncated; e.g. 3725 gives hours 1, then 125 seconds, then minutes
                // 2 and seconds 5, shown as 1:02:05.
                int remaining = (int) ((mDate.getTime() - now) / 1000);
                int hours = remaining / 3600;

                int seconds = remaining - (hours * 60 * 60);

                int minutes = seconds / 60;

                seconds = seconds - (minutes * 60);

                // Once past the deadline, it is moved to the end of the current day, and this tick
                // draws nothing; the next one counts down to the new deadline.
                if (remaining < 0) {
                    init(); // Reset calendar
                    mTimerHandler.postDelayed(mTimerRunnable, 1000);
                    return;
                }

                // Hours are not zero-padded; minutes and seconds always have two digits.
                String result = "";
                result += hours + ":";

                if (minutes < 10) {
                    result += "0" + minutes + ":";
                }
                else {
                    result += minutes + ":";
                }

                if (seconds < 10) {
                    result += "0" + seconds;
                }
                else {
                    result += seconds;
                }

                setText(getSpannable(result));
                mTimerHandler.postDelayed(mTimerRunnable, 1000);
            } else {
                mTimerRunning = false;
            }
        }
    };

    private Spannable getSpannable(String time) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();

        spannable.append(mDiscount);

        // The "expires in" string takes the formatted time as its format argument and is drawn at
        // 12dip under the offer line.
        String string = BlinkApplication.get().getString(R.string.discount_expires_in, time);
        SpannableString countDown = new SpannableString(string);
        countDown.setSpan(new AbsoluteSizeSpan(12, true), 0, countDown.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.append("\n").append(countDown);

        return spannable;
    }
}
