/*
 * Runs the interactive tutorial, either as first-run onboarding or as a replay. A GameController
 * plays a TutorialGameModel inside two game layouts and reports back through onAnswer, which
 * steers the hint text and end image per question, and onOver, which shows the closing content and
 * starts the time bar. Brand.isLn() switches between two presentations: a multi-line text reveal
 * with a centred italic hint, or a hint strip whose height switches between normal and large. The
 * login button either opens login for a result or simply closes the screen, and outside onboarding
 * the time bar's onFinished callback closes it too.
 */
package com.nortedor.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.nortedor.R;
import com.nortedor.activity.dialog.LoginChooserActivity;
import com.nortedor.controller.GameController;
import com.nortedor.model.QuizItem;
import com.nortedor.model.TutorialGameModel;
import com.nortedor.util.Analytics;
import com.nortedor.util.Brand;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.MapBuilder;
import com.nortedor.util.Rq;
import com.nortedor.util.Settings;
import com.nortedor.util.SoundFx;
import com.nortedor.view.AnimatingTextView;
import com.nortedor.view.Animations;
import com.nortedor.view.MultiLineAnimatingTextView;
import com.nortedor.view.TimeBarView;
import com.nortedor.util.imageloader.GlideImageLoader;
import com.github.piasy.biv.view.BigImageView;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity implements GameController.GameEventListener,
        TimeBarView.OnFinishedListener {

    /**
     * Boolean extra; when it is absent the screen assumes onboarding.
     */
    public static final String EXTRA_ONBOARDING = "onboarding";

    private TextView mLoginView;
    private AnimatingTextView mHintView;
    private View mHintLayout;
    private TimeBarView mTimeBar;
    private BigImageView mEndImage;
    private MultiLineAnimatingTextView mTextLines;

    /**
     * Replaced in onCreate from EXTRA_ONBOARDING; it decides the login button's text and action,
     * what the text-lines click does after onOver, and whether onFinished closes the screen.
     */
    private boolean mOnboarding = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        mLoginView = findViewById(R.id.textLogin);
        mHintView = findViewById(R.id.textHint);
        mHintLayout = findViewById(R.id.layoutHint);
        mTimeBar = findViewById(R.id.timeBar);
        mEndImage = findViewById(R.id.imageEnd);
        mTextLines = findViewById(R.id.textLines);

        mOnboarding = getIntent().getBooleanExtra(EXTRA_ONBOARDING, true);
        if (mOnboarding) {
            // During onboarding the Ln brand hides the login button entirely; outside onboarding
            // the button becomes an end-tutorial button.
            if (Brand.isLn()) {
                mLoginView.setVisibility(View.GONE);
            } else {
                mLoginView.setText(R.string.welcome_login);
            }
            Analytics.logEvent("onboardingStarted");
        } else {
            mLoginView.setText(R.string.welcome_end_tutorial);
        }
        if (Brand.isLn()) {
            initMultiLineTexts();
        }
        Analytics.logEvent("tutorialScreen", MapBuilder.of("onboarding", mOnboarding ? "yes" : "no"));

        initClicks();
        initBackground();
        initGameController();
        initHint();

        if (!Brand.isLn()) {
            setHint(R.string.welcome_hint_tap);
        }
        mTimeBar.setListener(this);

        if (!Brand.isLn()) {
            // The pulse starts after 5 s and reposts itself every 7 s; the loop ends on its own
            // once the activity is gone or the button is detached from its window.
            mLoginView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (CommonUtil.isActivityExists(WelcomeActivity.this)
                            && mLoginView.isAttachedToWindow()) {
                        Animations.jumpInOut(mLoginView);
                        mLoginView.postDelayed(this, 7000);
                    }
                }
            }, 5000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SoundFx.getInstance().stopAndReleaseAllSounds();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SoundFx.getInstance().stopAllSounds();
        // Sounds and the time bar are halted whenever the screen stops; onStart restarts only the
        // music, not the time bar.
        mTimeBar.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SoundFx.getInstance().playBrandedHomeMusic();
    }

    private void initMultiLineTexts() {
        // Five fixed lines, shown by mTextLines.reveal() in onOver for the Ln brand.
        List<String> texts = new ArrayList<>();
        texts.add(getString(R.string.welcome_line_1));
        texts.add(getString(R.string.welcome_line_2));
        texts.add(getString(R.string.welcome_line_3));
        texts.add(getString(R.string.welcome_line_4));
        texts.add(getString(R.string.welcome_line_5));
        mTextLines.setTexts(texts);
    }

    private void initHint() {
        // For Ln the hint strip is hidden, and the hint text is enlarged to 30sp, set in italics
        // and centred in its parent.
        if (Brand.isLn()) {
            mHintLayout.setVisibility(View.GONE);
            mHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            mHintView.setTypeface(null, Typeface.ITALIC);
            ((RelativeLayout.LayoutParams) mHintView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        }
    }

    private void initBackground() {
        mEndImage.setImageViewFactory(GlideImageLoader.FIXED_IMAGE_FACTORY);
        mEndImage.setInitScaleType(BigImageView.INIT_SCALE_TYPE_CENTER_INSIDE);
    }

    private void initClicks() {
        Animations.setIncreasingAnimatedClickListener(mLoginView, () -> {
            if (mOnboarding) {
                // In onboarding the button opens login for a result; otherwise it just leaves the
                // tutorial.
                startActivityForResult(new Intent(this, LoginChooserActivity.class), Rq.ACTIVITY_LOGIN);
            } else {
                finish();
            }
        });
    }

    private void initGameController() {
        // The two game layouts and the tutorial model are handed over with this activity as
        // listener; start() begins the game whose events arrive in onAnswer and onOver.
        new GameController(findViewById(R.id.gameLayout1),
                findViewById(R.id.gameLayout2),
                null, new TutorialGameModel(this), this).start();
    }

    /**
     * A normal hint animates in with the strip at 16% of the parent height; setLargeHint uses 22%.
     */
    private void setHint(int hintRes) {
        mHintView.animateText(getString(hintRes));
        setHintLayoutHeight(false);
    }

    private void setLargeHint(int hintRes) {
        mHintView.animateText(getString(hintRes));
        setHintLayoutHeight(true);
    }

    @Override
    public void onOver() {
        // The Ln ending reveals the text lines and makes them clickable 1.6 s later; during
        // onboarding a click opens CountDownActivity with 20 images, and in every case it then
        // closes this screen.
        if (Brand.isLn()) {
            mTextLines.setVisibility(View.VISIBLE);
            mTextLines.reveal();
            mTextLines.postDelayed(() -> {
                mTextLines.setOnClickListener(view -> {
                    if (mOnboarding) {
                        ArrayList<Uri> images = new ArrayList<>();
                        Resources resources = getResources();
                        String packageName = getPackageName();
                        // Builds URIs for the drawables onboarding_0 to onboarding_19, looked up
                        // by name, in that order.
                        for (int i = 0; i < 20; i++) {
                            images.add(Uri.parse(CommonUtil.getResourcePath(
                                    this, CommonUtil.getDrawableRes(resources, "onboarding_" + i, packageName))));
                        }
                        CountDownActivity.startActivity(this, images, true);
                    }
                    finish();
                });
            }, 1600);
        } else {
            // Other brands show the hint strip again at the large height with the
            // play-at-your-own-pace text.
            mHintLayout.requestLayout();
            Animations.fadeIn(mHintLayout);
            setLargeHint(R.string.welcome_play_own_pace);
        }
        // Started for both brands; when it ends it calls onFinished, which closes the screen only
        // outside onboarding.
        mTimeBar.start();
        Analytics.logEvent("tutorialFinished", MapBuilder.of("onboarding", mOnboarding ? "yes" : "no"));
    }

    @Override
    public void onAnswer(boolean correct, int questionIndex, QuizItem item) {
        if (item.isTutorial()) {
            // Wrong answers: Ln briefly shows a large hint saying whether the tapped item was
            // correct; other brands keep "try again" up for indexes 0 to 2 and only flash it from
            // index 3 on.
            if (!correct) {
                if (Brand.isLn()) {
                    if (item.isCorrect()) {
                        setAndFadeOutHint(R.string.welcome_hint_tap_correct, true);
                    } else {
                        setAndFadeOutHint(R.string.welcome_hint_tap_not_correct, true);
                    }
                } else {
                    if (questionIndex > 2) {
                        setAndFadeOutHint(R.string.welcome_hint_try_again);
                    } else {
                        setHint(R.string.welcome_hint_try_again);
                    }
                }
                Analytics.logEvent("tutorialWrongAnswer",
                        MapBuilder.of("questionIndex", "" + questionIndex, "onboarding", mOnboarding ? "yes" : "no"));
            } else if (!Brand.isLn() && questionIndex == 0) {
                // Only non-Ln brands react to correct answers at indexes 0 to 2: the swipe hint,
                // then praise, then the strip fades and its text is cleared. For Ln, a correct
                // answer at these indexes changes nothing.
                setHint(R.string.welcome_hint_swipe);
            } else if (!Brand.isLn() && questionIndex == 1) {
                setHint(R.string.welcome_hint_brilliant);
            } else if (!Brand.isLn() && questionIndex == 2) {
                Animations.fadeOut(mHintLayout);
                mHintView.animateText("");
            } else if (questionIndex == 3) {
                if (Brand.isLn()) {
                    mEndImage.showImage(Uri.parse(CommonUtil.getResourcePath(this, R.drawable.concert_4)));
                } else {
                    mEndImage.showImage(Uri.parse(CommonUtil.getResourcePath(this, R.drawable.background_clock)));
                }
                Analytics.logEvent("tutorialTimerScreen", MapBuilder.of("onboarding", mOnboarding ? "yes" : "no"));
            }
        }
    }

    private void setAndFadeOutHint(int hintRes) {
        setAndFadeOutHint(hintRes, false);
    }

    /**
     * Sets the text directly rather than through animateText, fades it in from transparent over
     * 300 ms, then hands off to fadeOutHint.
     */
    private void setAndFadeOutHint(int hintRes, boolean large) {
        mHintView.setText(hintRes);
        mHintView.setAlpha(0f);
        ViewPropertyObjectAnimator.animate(mHintView)
                .alpha(1)
                .setDuration(300)
                .addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fadeOutHint(large);
                    }
                })
                .start();
    }

    private void fadeOutHint(boolean large) {
        // Waits Settings.getAnimationDuration(1000) for large hints or
        // Settings.getAnimationDuration(300) otherwise, then fades the hint out over 300 ms.
        ViewPropertyObjectAnimator.animate(mHintView)
                .alpha(0)
                .setDuration(300)
                .setStartDelay(Settings.getAnimationDuration(large ? 1000 : 300))
                .start();
    }

    private void setHintLayoutHeight(boolean large) {
        PercentRelativeLayout.LayoutParams params =
                (PercentRelativeLayout.LayoutParams) mHintLayout.getLayoutParams();
        // The percentage is changed on the existing params, and setting them back makes the layout
        // measure the strip again at the new height.
        params.getPercentLayoutInfo().heightPercent = large ? 0.22f : 0.16f;
        mHintLayout.setLayoutParams(params);
    }

    @Override
    public void onBrightnessChanged(boolean isBright) {

    }

    @Override
    public void onFinished() {
        // During onboarding the screen stays up after the time bar ends, waiting for the login
        // button or the text-lines click.
        if (!mOnboarding) {
            finish();
        }
    }
}
