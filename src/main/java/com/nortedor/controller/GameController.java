/*
 * Runs a true/false quiz on two GameLayout views that take turns. One shows the current item while
 * the other is loaded with the next item and pushed back, and after each accepted answer the two
 * swap. Layout events are forwarded to GameModel, and a GameEventListener is told of each answer,
 * the end of the game and the brightness of the newly shown layout. Wrong answers get vibration or
 * a flash of an overlay view. start must run before any answer so that both layouts hold items.
 */
package com.nortedor.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.nortedor.model.GameModel;
import com.nortedor.model.QuizItem;
import com.nortedor.util.Brand;
import com.nortedor.util.Brightness;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Settings;
import com.nortedor.view.Animations;
import com.nortedor.view.GameLayout;

public class GameController implements GameLayout.EventListener {

    /**
     * Duration in milliseconds of each half of the flash, fade-in then fade-out, 150 ms in all.
     */
    private static final int FLASH_ANIM = 75;
    private static final int VIBRATION_DURATION = 200;

    private GameLayout mGameLayout1;
    private GameLayout mGameLayout2;
    private GameEventListener mListener;
    private Vibrator mVibrator;
    private GameModel mGameModel;
    private View mFlashView;

    public GameController(
            GameLayout gameLayout1,
            GameLayout gameLayout2,
            View flashView,
            GameModel gameModel,
            GameEventListener listener) {
        mGameLayout1 = gameLayout1;
        mGameLayout2 = gameLayout2;
        mFlashView = flashView;

        mListener = listener;
        mGameModel = gameModel;

        mGameLayout1.setListener(this);
        mGameLayout2.setListener(this);

        // The vibrator is fetched only for the vibration setting; otherwise it stays null and
        // wrong answers fall back to the flash.
        if (Settings.getWrongAnswerFeedback() == Settings.TYPE_VIBRATION) {
            mVibrator = (Vibrator) mGameLayout1.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    public void start() {
        mGameModel.start();

        // Layout 1 shows the current item in front while layout 2 is preloaded with the following
        // one.
        mGameLayout1.bringBack();
        mGameLayout1.setQuizItem(mGameModel.getCurrentQuizItem());

        mGameLayout2.pushBack(mGameModel.getNextQuizItem());

        // The first brightness check runs 150 ms later; later checks in next run immediately.
        mGameLayout1.postDelayed(() -> checkBrightness(mGameLayout1), 150);
    }

    @Override
    public void onFalse(GameLayout gameLayout) {
        answer(false, gameLayout);
    }

    @Override
    public void onTrue(GameLayout gameLayout) {
        answer(true, gameLayout);
    }

    @Override
    public void onImmediateValue(GameLayout gameLayout, boolean yayNay) {
        // Gives feedback only and leaves the model unchanged; tutorial items and correct values
        // produce nothing.
        QuizItem item = mGameModel.getCurrentQuizItem();
        if (!item.isTutorial()) {
            boolean isAnswerCorrect = yayNay == item.isCorrect();
            if (!isAnswerCorrect) {
                if (mVibrator != null && mVibrator.hasVibrator()) {
                    vibrate();
                } else {
                    flash();
                }
            }
        }
    }

    private void answer(boolean yayNay, GameLayout gameLayout) {
        // Answers that arrive after the game has ended are ignored.
        if (mGameModel.isOver()) return;

        // Item and position are read before model.answer, which may advance them.
        final QuizItem item = mGameModel.getCurrentQuizItem();
        final int currentPosition = mGameModel.getPosition();
        mGameModel.answer(yayNay);

        // When this answer ends the game, only onOver is called, with no onAnswer for the final
        // answer.
        if (mGameModel.isOver()) {
            gameOver();
        } else {
            // The listener still gets onAnswer with false, but without next the same layout stays
            // in front.
            if (item.isTutorial() && yayNay != item.isCorrect()) {
                // Wrong tutorial answer: stay on the same item
                mListener.onAnswer(item.isCorrect() == yayNay, currentPosition, item);
            } else {
                mListener.onAnswer(item.isCorrect() == yayNay, currentPosition, item);
                next(gameLayout);
            }
        }

        if (Brand.isLn() && item.isTutorial() && yayNay != item.isCorrect()) {
            gameLayout.blinkTitle();
        }
    }

    /**
     * The layout that was just answered gets the next item and is pushed back while the other
     * comes forward. Because the model has already advanced, getNextQuizItem here is the item
     * after the one now shown.
     */
    private void next(GameLayout gameLayout) {
        if (gameLayout == mGameLayout1) {
            mGameLayout1.pushBack(mGameModel.getNextQuizItem());
            mGameLayout2.bringBack();
            checkBrightness(mGameLayout2);
        } else {
            mGameLayout2.pushBack(mGameModel.getNextQuizItem());
            mGameLayout1.bringBack();
            checkBrightness(mGameLayout1);
        }
    }

    private void gameOver() {
        mGameLayout1.recycle();
        mGameLayout2.recycle();
        mListener.onOver();
    }

    /**
     * Unlike gameOver, this recycles and fades out both layouts without calling onOver.
     */
    public void timeOver() {
        mGameLayout1.recycle();
        mGameLayout2.recycle();
        Animations.fadeOut(mGameLayout1);
        Animations.fadeOut(mGameLayout2);
    }

    private void vibrate() {
        // VibrationEffect needs API level 26 or later. On older devices, or if it throws, the
        // older vibrate call is used, and if that also throws the screen flashes instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                VibrationEffect vibe = VibrationEffect.createOneShot(
                        VIBRATION_DURATION,
                        VibrationEffect.DEFAULT_AMPLITUDE);
                mVibrator.vibrate(vibe);
            } catch (Exception e) {
                oldVibrate();
            }
        } else {
            oldVibrate();
        }
    }

    private void oldVibrate() {
        try {
            mVibrator.vibrate(VIBRATION_DURATION);
        } catch (Exception e) {
            flash();
        }

    }

    /**
     * Raises the overlay's alpha to 1, then fades it back to 0 once that animation ends; with no
     * flash view there is no feedback.
     */
    private void flash() {
        if (mFlashView != null) {
            ViewPropertyObjectAnimator.animate(mFlashView)
                    .alpha(1f)
                    .setDuration(FLASH_ANIM)
                    .addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ViewPropertyObjectAnimator.animate(mFlashView)
                                    .alpha(0f)
                                    .setDuration(FLASH_ANIM)
                                    .start();
                        }
                    })
                    .start();
        }
    }

    private void checkBrightness(GameLayout gameLayout) {
        String imageUrl = gameLayout.getQuizItem() != null
                ? gameLayout.getQuizItem().getImage() : null;
        // A 4 dp border, converted to pixels, is passed to the brightness check; a layout without
        // a quiz item passes a null image URL.
        int borderWidth = (int) CommonUtil.dpToPx(4);
        boolean isBright = Brightness.checkBrightness(gameLayout, borderWidth, imageUrl);
        mListener.onBrightnessChanged(isBright);
    }

    public GameModel getGameModel() {
        return mGameModel;
    }

    public interface GameEventListener {
        void onAnswer(boolean correct, int currentPosition, QuizItem item);

        void onOver();

        void onBrightnessChanged(boolean isBright);
    }
}
