/*
 * A tile for one game slot on the promotion home screen, built from a layout and labelled by game
 * type; every tap is passed to the listener. setScore decides the background and text colours, and
 * whether the tile shows the score, a play prompt or nothing and turns itself off. Allowing replay
 * forces the playable look. An optional extra label from addExtraTextView can take turns with the
 * play text every three seconds, in a handler loop started by startTextAnimation and stopped by
 * stopTextAnimation.
 */
package com.nortedor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.nortedor.R;
import com.nortedor.model.event.GameType;
import com.nortedor.util.CommonUtil;

public class PromotionHomePlayView extends FrameLayout {
    protected static final int ANIM_DURATION = 300;
    /**
     * Time in milliseconds between swaps of the label and the play text, and also the wait before
     * the first swap.
     */
    protected static final int EXTRA_TEXT_INTERVAL = 3000;

    protected GameType mGameType;
    protected OnPlayClickedListener mListener;

    protected int mBestScore;
    protected int mScore;
    protected boolean mCanPlay;
    protected boolean mReplayAllowed;

    /**
     * Keeps startTextAnimation from posting a second loop, and lets an already-posted run do
     * nothing once stopTextAnimation clears it.
     */
    protected boolean mExtraTextAnimating;
    protected Handler mExtraTextHandler = new Handler();
    protected Runnable mExtraTextRunnable = new Runnable() {
        @Override
        public void run() {
            if (mExtraTextAnimating && mExtraTextView != null && !TextUtils.isEmpty(mExtraTextView.getText())) {
                TextView animateOut;
                TextView animateIn;
                // The play text's alpha decides the direction: fully visible means it fades out
                // while the label fades in, and any other value reverses the swap. The 300 ms
                // animations have finished well before the next tick 3000 ms later.
                if (mPlayView.getAlpha() == 1) {
                    animateOut = mPlayView;
                    animateIn = mExtraTextView;
                } else {
                    animateOut = mExtraTextView;
                    animateIn = mPlayView;
                }

                animateIn(animateIn);
                animateOut(animateOut);

                // The runnable reposts itself, so the loop continues until the flag is cleared,
                // the label is removed, or its text becomes empty.
                mExtraTextHandler.postDelayed(this, EXTRA_TEXT_INTERVAL);
            }
        }
    };

    protected TextView mExtraTextView;
    protected TextView mPlayView;
    protected TextView mOrderView;
    protected TextView mAnswerView;

    public PromotionHomePlayView(Context context, GameType gameType, OnPlayClickedListener listener) {
        super(context);
        mGameType = gameType;
        mListener = listener;

        init();
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.event_home_play, this, true);
        mPlayView = findViewById(R.id.textTicketPlay);
        mOrderView = findViewById(R.id.textOrder);
        mAnswerView = findViewById(R.id.textAnswers);

        // Only the three numbered slots and their happy-hour and bonus variants show an order
        // number; every other type hides the order view.
        switch (mGameType) {
            case GAME_1:
            case HAPPY_HOUR_1:
            case BONUS_1:
                mOrderView.setText(R.string.home_one);
                break;

            case GAME_2:
            case HAPPY_HOUR_2:
            case BONUS_2:
                mOrderView.setText(R.string.home_two);
                break;

            case GAME_3:
                mOrderView.setText(R.string.home_three);
                break;

            default:
                mOrderView.setVisibility(GONE);
                break;
        }

        // The tap is passed on without checking the listener for null, so the constructor needs a
        // non-null listener.
        setOnClickListener(v -> {
            mListener.onPlayClicked(this);
        });
    }

    protected void alignEnd() {
        mPlayView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    }

    protected void alignCenter() {
        mPlayView.setGravity(Gravity.CENTER);
    }

    protected void animateIn(View view) {
        view.animate().scaleY(1).alpha(1).setDuration(ANIM_DURATION).start();
    }

    protected void animateOut(View view) {
        view.animate().scaleY(0).alpha(0).setDuration(ANIM_DURATION).start();
    }

    /**
     * Disallowing replay removes the extra label, stops the alternation and shows the play text
     * again. Scores are redrawn so the replay override applies.
     */
    public void setReplayAllowed(boolean allowReplay) {
        mReplayAllowed = allowReplay;
        if (!allowReplay && mExtraTextView != null) {
            removeView(mExtraTextView);
            mExtraTextView = null;
            stopTextAnimation();
            animateIn(mPlayView);
        }

        // Redraws with the stored values; setScore ORs in mReplayAllowed, so allowing replay
        // switches the tile to the playable look at once.
        setScore(mScore, mBestScore, mCanPlay);
        // This does nothing if the loop is already running or no label is present.
        startTextAnimation();
    }

    public void setOrderViewVisible(boolean visible) {
        mOrderView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Passing 0 only removes any existing label, stops the alternation and shows the play text
     * again. The new label starts at alpha 0 so the play text is shown first.
     */
    public void addExtraTextView(int text, int color) {
        if (mExtraTextView != null) {
            removeView(mExtraTextView);
        }

        if (text == 0) {
            mExtraTextView = null;
            stopTextAnimation();
            animateIn(mPlayView);
            return;
        }

        // Adding a label does not start the swapping, so callers follow this with
        // startTextAnimation. If a loop is already running, its next tick works on the new label.
        mExtraTextView = new TextView(getContext());
        mExtraTextView.setText(text);
        mExtraTextView.setAllCaps(true);
        mExtraTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mExtraTextView.setTypeface(null, Typeface.BOLD);
        mExtraTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        mExtraTextView.setTextColor(color);
        mExtraTextView.setAlpha(0);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(mExtraTextView, lp);
    }

    public void setScore(int score, int bestScore, boolean canPlay) {
        // Replay being allowed forces the playable branch, and the stored mCanPlay includes it.
        canPlay |= mReplayAllowed;

        mScore = score;
        mBestScore = bestScore;
        mCanPlay = canPlay;
        // The tile is re-enabled on every call; only the score-0, cannot-play case below turns it
        // off again through disable().
        setEnabled(true);

        int textColor = CommonUtil.getColor(R.color.menu_text);

        if (canPlay) {
            int happyColor = CommonUtil.getColor(R.color.can_play_background);
            // Happy-hour and bonus slots use the happy-hour background, while the numbered games
            // use the regular can-play colour.
            if (mGameType == GameType.HAPPY_HOUR_1 ||
                    mGameType == GameType.HAPPY_HOUR_2 || mGameType == GameType.BONUS_1 ||
                    mGameType == GameType.BONUS_2) {
                happyColor = CommonUtil.getColor(R.color.happy_hour_background);
            }
            setBackgroundColor(happyColor);
            mPlayView.setTextColor(Color.WHITE);
            mAnswerView.setTextColor(Color.WHITE);
            mOrderView.setTextColor(Color.WHITE);

        } else {
            setBackgroundColor(Color.TRANSPARENT);
            mPlayView.setTextColor(textColor);
            mAnswerView.setTextColor(textColor);
            mOrderView.setTextColor(textColor);
        }

        // A non-zero score is shown right-aligned in white when replay is allowed, in full text
        // colour when it equals the best score, and otherwise at alpha 94 of 255. A score of 0
        // shows "play" centred if playable, and disables the tile otherwise.
        if (score != 0) {
            int color = mReplayAllowed ? Color.WHITE : (score == bestScore ? textColor : ColorUtils.setAlphaComponent(textColor, 94));
            mPlayView.setText(CommonUtil.getScoreSpannable(score, color, 94, 0.65f));
            mPlayView.setVisibility(VISIBLE);
            mAnswerView.setVisibility(VISIBLE);
            alignEnd();

        } else if (!canPlay) {
            disable();

        } else {
            mPlayView.setText(R.string.home_play);
            mPlayView.setVisibility(VISIBLE);
            mAnswerView.setVisibility(GONE);
            alignCenter();
        }

    }

    public void disable() {
        mPlayView.setVisibility(GONE);
        mAnswerView.setVisibility(GONE);
        setEnabled(false);
    }

    public int getScore() {
        return mScore;
    }

    public GameType getGameType() {
        return mGameType;
    }

    /**
     * The replay flag is ORed in here as well, so the result reflects it even if setScore has not
     * run since the flag changed.
     */
    public boolean canPlay() {
        return mCanPlay || mReplayAllowed;
    }

    public boolean isReplayAllowed() {
        return mReplayAllowed;
    }

    public void startTextAnimation() {
        // The first swap comes EXTRA_TEXT_INTERVAL after this call, so the play text stays alone
        // for the first three seconds.
        if (!mExtraTextAnimating && mExtraTextView != null && !TextUtils.isEmpty(mExtraTextView.getText())) {
            mExtraTextAnimating = true;
            mExtraTextHandler.postDelayed(mExtraTextRunnable, EXTRA_TEXT_INTERVAL);
        }
    }

    public void stopTextAnimation() {
        mExtraTextAnimating = false;
        mExtraTextHandler.removeCallbacks(mExtraTextRunnable);
    }

    public interface OnPlayClickedListener {
        void onPlayClicked(PromotionHomePlayView playView);
    }
}
