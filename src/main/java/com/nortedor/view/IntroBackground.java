/*
 * Coordinates the six IntroRowView rows of the intro screen and the image behind them, acting as
 * listener for every row. Each row reports when its fade-out phase begins and when its animation
 * ends. The first fade report fades the background, each ended row is faded and hidden, and once
 * six hidden rows are counted the EndListener is told. clear releases the rows' images and is
 * separate from that end signal.
 */
package com.nortedor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.nortedor.R;
import com.nortedor.activity.IntroActivity;

public class IntroBackground implements IntroRowView.Listener {
    private IntroRowView[] mRows;
    private View mBackground;
    private int mHiddenRows;
    private boolean mFadeStarted;
    private EndListener mEndListener;

    public IntroBackground(IntroActivity context, EndListener endListener) {
        mEndListener = endListener;

        mRows = new IntroRowView[IntroRowView.ROW_COUNT];
        mRows[0] = context.findViewById(R.id.row1);
        mRows[1] = context.findViewById(R.id.row2);
        mRows[2] = context.findViewById(R.id.row3);
        mRows[3] = context.findViewById(R.id.row4);
        mRows[4] = context.findViewById(R.id.row5);
        mRows[5] = context.findViewById(R.id.row6);

        mBackground = context.findViewById(R.id.introImageBackground);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mRows[0].getLayoutParams();
        // Pulls the first row up by a tenth of the screen height; each row measures itself at a
        // fifth, so on a 2000 px screen the margin is -200 px and each row 400 px.
        params.topMargin = (int) -(context.getResources().getDisplayMetrics().heightPixels * 0.1f);
        mRows[0].setLayoutParams(params);

        for (IntroRowView row : mRows) {
            row.setListener(this);
        }
    }

    @Override
    public void onAnimationEnd(IntroRowView rowView) {
        rowView.animate()
                .alpha(0f)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rowView.setVisibility(View.INVISIBLE);
                        // Counted only after the 100 ms fade completes, so the end signal waits
                        // for the last row to vanish.
                        mHiddenRows++;
                        checkEnd();
                    }
                }).start();
    }

    @Override
    public void onFadeStart() {
        // Every row calls this when its own fade-out begins, so the flag limits the background
        // fade to the first call.
        if (mFadeStarted) {
            return;
        }

        mFadeStarted = true;

        mBackground.animate()
                .alpha(0f)
                .setDuration(200)
                .start();
    }

    public void clear() {
        for (IntroRowView row : mRows) {
            row.release();
        }
    }

    private void checkEnd() {
        if(mHiddenRows >= IntroRowView.ROW_COUNT) {
            mEndListener.onGridAnimationEnd();
        }
    }

    public interface EndListener {
        void onGridAnimationEnd();
    }

}
