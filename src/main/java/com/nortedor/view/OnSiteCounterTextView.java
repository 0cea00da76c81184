/*
 * Counts down to the date given by setDate, showing h:mm:ss once a second, and switches to an
 * "ended" message once that date has passed. startTimer posts a self-rescheduling runnable on a
 * Handler bound to the creating thread's looper. The runnable stops when the view is detached,
 * when endTimer clears the flag, or when the countdown runs out. setDate must come before
 * startTimer, because run() reads mDate on every tick.
 */
package com.nortedor.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.nortedor.R;

import java.util.Date;

public class OnSiteCounterTextView extends AppCompatTextView {
    private Date mDate;

    private Handler mTimerHandler = new Handler();
    /**
     * Shared by startTimer, endTimer and the runnable; while it is set, startTimer returns early,
     * so at most one posting loop is started.
     */
    private boolean mTimerRunning;
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops when the view is detached and clears mTimerRunning, so the next startTimer()
            // resumes the loop.
            if (mTimerRunning && isAttachedToWindow()) {
                long now = System.currentTimeMillis();
                // Whole seconds remaining, with integer division truncating toward zero.
                int diff = (int) ((mDate.getTime() - now) / 1000);

                // Example: diff 3725 gives h = 1, m = (3725 - 3600) / 60 = 2 and s = 3725 - 120 -
                // 3600 = 5, shown as "1:02:05"; hours are not padded or capped at 24.
                int h = diff / 3600;
                int m = (diff - h * 60 * 60) / 60;
                int s = diff - (m * 60) - (h * 60 * 60);
                String time;

                // Because of the truncation, up to 999 ms past the date still gives diff 0 and
                // shows "0:00:00"; the ended text appears on a later tick.
                if (diff < 0) {
                    mTimerRunning = false;
                    setText(getResources().getString(R.string.home_on_site_promo_ended));
                } else {
                    time = "" + h + ":";
                    if (m < 10) {
                        time += "0" + m + ":";
                    } else {
                        time += m + ":";
                    }

                    if (s < 10) {
                        time += "0" + s;
                    } else {
                        time += s;
                    }

                    setText(getResources().getString(R.string.home_on_site_promo_ends, time));
                    mTimerHandler.postDelayed(mTimerRunnable, 1000);
                }
            } else {
                mTimerRunning = false;
            }
        }
    };

    public OnSiteCounterTextView(Context context) {
        super(context);
    }

    public OnSiteCounterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnSiteCounterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public void startTimer() {
        if (mTimerRunning) {
            return;
        }
        mTimerRunning = true;
        mTimerHandler.post(mTimerRunnable);
    }

    /**
     * Removing the pending post as well as clearing the flag means a later startTimer begins a
     * fresh loop instead of running alongside an old one.
     */
    public void endTimer() {
        mTimerRunning = false;
        mTimerHandler.removeCallbacks(mTimerRunnable);
    }
}
