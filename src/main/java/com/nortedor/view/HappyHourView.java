/*
 * A promotion tile for a game whose happy hour starts at a given hour of the day. Outside that
 * hour, setScore turns the background transparent and the texts plain. If the score is zero, a
 * countdown to the next start of the hour runs on a Handler that re-posts its runnable every
 * second. The countdown alternates with the extra text every three seconds. startTextAnimation and
 * stopTextAnimation start and stop the loop, and the runnable also stops once the play view is
 * gone or detached.
 */
package com.nortedor.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.widget.TextView;

import com.nortedor.R;
import com.nortedor.model.event.GameType;
import com.nortedor.util.CommonUtil;

import java.util.Calendar;

public class HappyHourView extends PromotionHomePlayView {

    private int mHour;
    private Calendar mHappyDate;
    private boolean mTimerRunning;
    private Handler mTimerHandler = new Handler();
    private boolean mShowTimer;

    private Runnable mTimerRunnable = new Runnable() {
        @Override public void run() {
            if (!mTimerRunning || mPlayView == null || !mPlayView.isAttachedToWindow())
                return;

            long currentTime = System.currentTimeMillis();
            if (mShowTimer) {
                // Example for an 18:00 target at 15:30:10: 8990 seconds give 2 hours, then 29
                // minutes, leaving 50 seconds, which is shown as "2:29:50".
                int totalSeconds = (int) ((mHappyDate.getTimeInMillis() - currentTime) / 1000);
                int seconds = totalSeconds;

                int hours = seconds / (60 * 60);
                seconds -= hours * (60 * 60);
                int minutes = seconds / 60;
                seconds -= minutes * 60;

                // After the target passes, the countdown stops at "0:00:00"; later ticks wait for
                // the next day's slot.
                if (totalSeconds < 0) {
                    mShowTimer = false;
                    mPlayView.setText("0:00:00");
                    mTimerHandler.postDelayed(mTimerRunnable, 1000);
                    return;
                }

                String timeString = "";
                timeString += hours + ":";
                if (minutes < 10)
                    timeString += "0" + minutes + ":";
                else
                    timeString += minutes + ":";
                if (seconds < 10)
                    timeString += "0" + seconds;
                else
                    timeString += seconds;
                mPlayView.setText(timeString);

                // Alternate between the countdown and the extra text every three seconds
                if (seconds % 3 == 0) {
                    TextView oldView;
                    TextView newView;
                    if (mPlayView.getAlpha() == 1) {
                        oldView = mPlayView;
                        newView = mExtraTextView;
                    } else {
                        oldView = mExtraTextView;
                        newView = mPlayView;
                    }
                    animateIn(newView);
                    animateOut(oldView);
                }
            } else if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > mHour) {
                resetHappyDate();
                if (mScore == 0)
                    mShowTimer = true;
            }

            mTimerHandler.postDelayed(mTimerRunnable, 1000);
        }
    };

    public HappyHourView(Context context, GameType gameType, int hour, OnPlayClickedListener onPlayClickedListener) {
        super(context, gameType, onPlayClickedListener);
        mHour = hour;
        addExtraTextView(R.string.home_happy_hour_extra_game, CommonUtil.modifyAlpha(CommonUtil.getColor(R.color.menu_text), 0.8f));
    }

    @Override public void setScore(int score, int bestScore, boolean canPlay) {
        super.setScore(score, bestScore, canPlay);

        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (currentHour != mHour) {
            setBackgroundColor(Color.TRANSPARENT);
            int color = CommonUtil.getColor(R.color.menu_text);
            mPlayView.setTextColor(color);
            mAnswerView.setTextColor(color);
            mOrderView.setTextColor(color);
        }

        mShowTimer = score == 0 && currentHour != mHour;

        startTextAnimation();
    }

    @Override public void startTextAnimation() {
        // The guard keeps a second call from posting a duplicate runnable.
        if (mTimerRunning)
            return;
        resetHappyDate();
        mTimerRunning = true;
        mTimerHandler.postDelayed(mTimerRunnable, 1000);
    }

    @Override public void stopTextAnimation() {
        mTimerRunning = false;
        mTimerHandler.removeCallbacks(mTimerRunnable);
    }

    public boolean isTimerShowed() {
        return mShowTimer;
    }

    private void resetHappyDate() {
        mHappyDate = Calendar.getInstance();
        mHappyDate.set(Calendar.HOUR_OF_DAY, mHour);
        mHappyDate.set(Calendar.MINUTE, 0);
        mHappyDate.set(Calendar.SECOND, 0);
        mHappyDate.set(Calendar.MILLISECOND, 0);

        // Example with mHour 18: at 19:05 the target becomes tomorrow at 18:00. During 18:xx it
        // stays at today's 18:00, which has already passed, so the countdown shows "0:00:00".
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > mHour)
            mHappyDate.add(Calendar.DAY_OF_MONTH, 1);
    }
}
