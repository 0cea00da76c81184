/*
 * Runs the splash screen: it waits for the base class's loading checks, plus promotion loading and
 * deep-link checks when the intent carries a promotion or event id, then either opens MainActivity
 * for a signed-in player or shows a three-page intro carousel. On the first pass each page posts
 * mRunnable to show the next one after five seconds. Reaching the third page sets mSlideOver,
 * after which swipes move between pages and a tap on page three opens WelcomeActivity. Two
 * background views and two text views take turns: view 1 holds page one and later page three, and
 * view 2 holds page two.
 */
package com.nortedor.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.arasthel.asyncjob.AsyncJob;
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.nortedor.R;
import com.nortedor.activity.dialog.LoginChooserActivity;
import com.nortedor.api.PromotionManager;
import com.nortedor.api.serivce.ContentService;
import com.nortedor.db.DatabaseHelper;
import com.nortedor.model.event.Promotion;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.Settings;
import com.nortedor.util.SoundFx;
import com.nortedor.util.SwipeDetector;
import com.nortedor.view.FakeCircleIndicator;
import com.nortedor.view.MultiLineAnimatingTextView;
import com.nortedor.view.SimpleGestureView;
import com.nortedor.util.imageloader.GlideImageLoader;
import com.github.piasy.biv.view.BigImageView;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class LnSplashActivity extends SplashActivity implements SimpleGestureView.GestureListener {

    /**
     * Intent extra keys: a promotion id is forwarded to MainActivity, while an event id is turned
     * into a promotion id by validateDeepLinks and then removed.
     */
    public static final String PROMOTION_ID = "promotionId";
    public static final String EVENT_ID = "eventId";
    /**
     * Delay in milliseconds before mAnimateStateRunnable turns the gesture view's animating state
     * off; 600 is twice ANIM_DURATION.
     */
    private static final int MAX_ANIM = 600;
    private static final Interpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();
    /**
     * Auto-advance interval of 5000 ms per page, used only before mSlideOver is set.
     */
    private static final int PAGE_DURATION = 5000;
    private static final int ANIM_DURATION = 300;
    private Handler mHandler = new Handler();
    private Handler mAnimateStateHandler = new Handler();
    private BigImageView mBackgroundView1;
    private BigImageView mBackgroundView2;
    private MultiLineAnimatingTextView mTextLines1;
    private MultiLineAnimatingTextView mTextLines2;
    private FakeCircleIndicator mCircleIndicator;
    private TextView mLoginView;
    /**
     * Before mSlideOver this is the page mRunnable will show next; afterwards it is the page
     * currently on screen, which onSwipe and onClick read.
     */
    private int mCurrentPage;
    /**
     * Set only by showThirdPage; once true, pages no longer repost mRunnable, and swipes and taps
     * are acted on.
     */
    private boolean mSlideOver;
    /**
     * Stops openWelcomeActivity and openMainActivity from starting a second activity, and keeps
     * onStop from stopping the music when leaving on purpose.
     */
    private boolean mNewActivityStarted;
    private boolean mOnboarding;
    private SimpleGestureView mGestureView;
    /**
     * Direction of the latest swipe; showSecondPage uses it to mirror which side the texts leave
     * and enter from.
     */
    private boolean mGoingBack;
    /**
     * Set when the intent has a deep-link extra; checkFinished then also waits for
     * mPromotionManagerFinished and mValidateDeepLinkFinished.
     */
    private boolean mWaitForPromotionManager;
    private boolean mPromotionManagerFinished;
    private boolean mValidateDeepLinkFinished;
    /**
     * Set once checkFinished passes all of its gates, so later calls return at once.
     */
    private boolean mCheckFinished;

    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            if(!CommonUtil.isActivityExists(LnSplashActivity.this)) return;

            // mCurrentPage holds the page this runnable should show next, set by the page it was
            // posted from. Each page blocks gestures itself and frees them once its animation ends.
            if(mCurrentPage == 2) {
                showSecondPage();
            } else if(mCurrentPage == 3) {
                showThirdPage();
            }
        }
    };
    /**
     * Posted MAX_ANIM ms after each page starts, ending the animating state that the page set on
     * mGestureView.
     */
    private Runnable mAnimateStateRunnable = new Runnable() {

        @Override
        public void run() {
            mGestureView.setAnimatingFeature(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ln_splash);
        Settings.sMuteVideos = false;

        // Defaults to true when the extra is missing; the base class init() is called only in that
        // case.
        mOnboarding = getIntent().getBooleanExtra("onboarding", true);
        if(mOnboarding) {
            init();
        }

        // If promotions are already loaded they are handled now; otherwise the "promo_loaded"
        // action is added to the filter, and onBroadcastReceived relays that broadcast to
        // onPromotionsLoaded.
        if(getIntent().hasExtra(PROMOTION_ID) || getIntent().hasExtra(EVENT_ID)) {
            mWaitForPromotionManager = true;
            if(PromotionManager.getPromotions() != null) {
                onPromotionsLoaded();
            } else {
                mIntentFilter.addAction("promo_loaded");
            }
        }

        mBackgroundView1 = findViewById(R.id.imageBackground1);
        mBackgroundView2 = findViewById(R.id.imageBackground2);
        mTextLines1 = findViewById(R.id.textLines1);
        mTextLines2 = findViewById(R.id.textLines2);
        mCircleIndicator = findViewById(R.id.circleIndicator);
        mLoginView = findViewById(R.id.textLogin);
        mGestureView = findViewById(R.id.viewGesture);

        mGestureView.setListener(this);

        initBackground();
        initFirstTexts();

        // One indicator dot per carousel page.
        mCircleIndicator.setCount(3);
        mCircleIndicator.setSelected(0);

        if (!mOnboarding) mLoginView.setText(R.string.welcome_end_tutorial);

        // In onboarding this opens the login chooser without setting mNewActivityStarted, so
        // onStop still stops the sounds; otherwise it marks the exit as intended and finishes.
        mLoginView.setOnClickListener(v -> {
            if (mOnboarding) {
                startActivity(new Intent(this, LoginChooserActivity.class));
            } else {
                mNewActivityStarted = true;
                finish();
            }
        });

        // Outside onboarding the logo is skipped and the carousel starts at once: showFirstPage
        // moves mCurrentPage from 1 to 2 and posts the first auto-advance.
        if (!mOnboarding) {
            findViewById(R.id.layoutLogo).setVisibility(View.GONE);
            mCurrentPage = 1;
            showFirstPage();
        }

        SoundFx.getInstance().playBrandedHomeMusic();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops and releases all sounds unless this screen is handing over to another activity.
        if(!mNewActivityStarted) SoundFx.getInstance().stopAndReleaseAllSounds();
    }

    private void initBackground() {
        mBackgroundView1.setImageViewFactory(GlideImageLoader.FIXED_IMAGE_FACTORY);
        mBackgroundView2.setImageViewFactory(GlideImageLoader.FIXED_IMAGE_FACTORY);

        // View 1 starts with the page-one background.
        mBackgroundView1.showImage(Uri.parse(CommonUtil.getResourcePath(this, R.drawable.background_splash_new)));
        // With no saved player, or outside onboarding, the page-2 background is loaded now;
        // otherwise only once checkFinished shows the pages.
        if(Settings.getPlayer() == null || !mOnboarding) {
            mBackgroundView2.showImage(Uri.parse(CommonUtil.getResourcePath(this, R.drawable.concert_3)));
        }
    }

    private void initFirstTexts() {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.intro_1_line_1));
        list.add(getString(R.string.intro_1_line_2));
        list.add(getString(R.string.intro_1_line_3));
        mTextLines1.setTexts(list);

        list = new ArrayList<>();
        list.add(getString(R.string.intro_2_line_1));
        list.add(getString(R.string.intro_2_line_2));
        list.add(getString(R.string.intro_2_line_3));
        mTextLines2.setTexts(list);
    }

    /**
     * On the first pass the page-one content is already in place. After mSlideOver (a swipe back
     * from page two), view 1 and text 1 still hold page-three content, so they are reloaded here.
     */
    private void showFirstPage() {
        if(mSlideOver) {
            mBackgroundView1.showImage(Uri.parse(CommonUtil.getResourcePath(this, R.drawable.background_splash_new)));

            List<String> list;
            list = new ArrayList<>();
            list.add(getString(R.string.intro_1_line_1));
            list.add(getString(R.string.intro_1_line_2));
            list.add(getString(R.string.intro_1_line_3));
            mTextLines1.setTexts(list);
            // Text 1 is placed off the left edge to slide in, while text 2 slides out to the right
            // and fades.
            mTextLines1.setX(-mTextLines1.getWidth());
            mTextLines2.animate()
                    .alpha(0)
                    .x(mTextLines2.getWidth())
                    .setInterpolator(INTERPOLATOR)
                    .setDuration(ANIM_DURATION);
        }
        mTextLines1.reveal();

        mTextLines1.animate()
                .alpha(1)
                .x(0)
                .setInterpolator(INTERPOLATOR)
                .setDuration(ANIM_DURATION);

        mBackgroundView1.setVisibility(View.VISIBLE);
        mBackgroundView1.animate()
                .alpha(1)
                .setDuration(ANIM_DURATION)
                .start();

        mCircleIndicator.setSelected(0);

        mGestureView.setAnimatingFeature(true);

        mLoginView.setEnabled(true);
        mLoginView.animate()
                .alpha(1)
                .setDuration(ANIM_DURATION)
                .setInterpolator(INTERPOLATOR)
                .start();

        // First pass: schedule page two. After the slide is over: record page one as current.
        if(!mSlideOver) {
            mCurrentPage = 2;
            mHandler.postDelayed(mRunnable, PAGE_DURATION);
        } else {
            mCurrentPage = 1;
        }
        mAnimateStateHandler.postDelayed(mAnimateStateRunnable, MAX_ANIM);
    }

    /**
     * Moves to page two from either side. For example, with width 1080 going forward, text 1
     * leaves to x = -1080 and text 2 enters from x = 1080; going back, both signs flip.
     */
    private void showSecondPage() {
        mGestureView.setAnimatingFeature(true);

        float width = mTextLines1.getWidth();

        ViewPropertyObjectAnimator.animate(mTextLines1)
                .alpha(0)
                .x(mGoingBack ? width : -width)
                .setInterpolator(INTERPOLATOR)
                .setDuration(ANIM_DURATION)
                .addListener(new AnimatorListenerAdapter() {

                    // Once text 1 is off screen, it and background view 1 are reloaded with
                    // page-three content while hidden, so showThirdPage only has to fade and slide
                    // them in.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        List<String> list;
                        list = new ArrayList<>();
                        list.add(getString(R.string.intro_3_line_1));
                        list.add(getString(R.string.intro_3_line_2));
                        mTextLines1.setTexts(list);

                        mBackgroundView1.setVisibility(View.INVISIBLE);
                        mBackgroundView1.showImage(Uri.parse(CommonUtil.getResourcePath(LnSplashActivity.this, R.drawable.concert_2)));
                    }
                })
                .start();

        mBackgroundView1.animate()
                .alpha(0)
                .setDuration(ANIM_DURATION)
                .start();

        mBackgroundView2.setVisibility(View.VISIBLE);
        mBackgroundView2.animate()
                .alpha(1)
                .setDuration(ANIM_DURATION)
                .start();
        mTextLines2.setX(mGoingBack ? -width : width);
        mTextLines2.animate()
                .alpha(1)
                .x(0)
                .setInterpolator(INTERPOLATOR)
                .setDuration(ANIM_DURATION);
        mTextLines2.reveal();

        mCircleIndicator.setSelected(1);
        mCircleIndicator.animate()
                .alpha(1)
                .setDuration(ANIM_DURATION)
                .setInterpolator(INTERPOLATOR)
                .start();

        // Same pattern as page one: auto-advance to page three on the first pass, or just record
        // page two as current.
        if(!mSlideOver) {
            mCurrentPage = 3;
            mHandler.postDelayed(mRunnable, PAGE_DURATION);
        } else {
            mCurrentPage = 2;
        }
        mAnimateStateHandler.postDelayed(mAnimateStateRunnable, MAX_ANIM);
    }

    /**
     * Reaching page three ends auto-advance for good, since mSlideOver is never cleared.
     */
    private void showThirdPage() {
        mSlideOver = true;
        mGestureView.setAnimatingFeature(true);
        // Alpha is set to 0 before the view is made visible, so the page-three image fades in
        // rather than popping.
        mBackgroundView1.setAlpha(0);
        mBackgroundView1.setVisibility(View.VISIBLE);

        mBackgroundView1.animate()
                .alpha(1)
                .setDuration(ANIM_DURATION)
                .start();
        mBackgroundView2.animate()
                .alpha(0)
                .setDuration(ANIM_DURATION)
                .start();

        mTextLines1.setAlpha(1);
        // Text 1, already holding page-three lines, enters from the right edge.
        mTextLines1.setX(mTextLines1.getWidth());
        mTextLines1.animate()
                .x(0)
                .setInterpolator(INTERPOLATOR)
                .setDuration(ANIM_DURATION)
                .start();
        mTextLines2.animate()
                .x(-mTextLines2.getWidth())
                .alpha(0)
                .setDuration(ANIM_DURATION)
                .setInterpolator(INTERPOLATOR)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view's animator keeps its listener for later animate() calls, so it
                        // is cleared here to keep this reset from running again on later page
                        // changes.
                        mTextLines2.animate().setListener(null);

                        List<String> list;
                        list = new ArrayList<>();
                        list.add(getString(R.string.intro_2_line_1));
                        list.add(getString(R.string.intro_2_line_2));
                        list.add(getString(R.string.intro_2_line_3));
                        // Restores the page-two texts and background into text 2 and view 2,
                        // hidden, so a swipe back to page two finds them ready.
                        mTextLines2.setTexts(list);

                        mBackgroundView2.setVisibility(View.INVISIBLE);
                        mBackgroundView2.showImage(Uri.parse(CommonUtil.getResourcePath(LnSplashActivity.this, R.drawable.concert_3)));
                    }
                })
                .start();
        mTextLines1.reveal();

        mCircleIndicator.setSelected(2);

        mCurrentPage = 3;
        mAnimateStateHandler.postDelayed(mAnimateStateRunnable, MAX_ANIM);
    }

    /**
     * Passes the onboarding flag on; the guard and flag ensure only one navigation happens.
     */
    private void openWelcomeActivity() {
        if(!mNewActivityStarted && CommonUtil.isActivityExists(this)) {
            mNewActivityStarted = true;
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.putExtra("onboarding", mOnboarding);
            startActivity(intent);
            finish();
        }
    }

    private void openMainActivity() {
        if (!mNewActivityStarted && CommonUtil.isActivityExists(this)) {
            mNewActivityStarted = true;
            Intent intent = new Intent(this, MainActivity.class);
            // By this point validateDeepLinks has either replaced this extra with a checked id or
            // removed it.
            if(getIntent().hasExtra(PROMOTION_ID)) {
                intent.putExtra(PROMOTION_ID, getIntent().getStringExtra(PROMOTION_ID));
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void checkFinished() {
        // Runs at most once; each call that is still missing a condition simply returns and waits
        // for a later call.
        if(!CommonUtil.isActivityExists(this) || mCheckFinished) return;

        if(mWaitForPromotionManager && (!mPromotionManagerFinished || !mValidateDeepLinkFinished)) return;

        // Proceeds only when mFinished equals 15, or equals 7 while no content update is running.
        if(mFinished != 15 && !(mFinished == 7 && !ContentService.sContentUpdateInProgress)) return;

        // With the device clock out of sync and no forced update, a dialog appears whose OK button
        // closes the whole task. mCheckFinished stays false, so a later call would check again.
        if(!mTimeInSync && !mForceUpdate){
            Dialogs.custom(this, getString(R.string.warning_title), getString(R.string.error_device_time_is_not_in_sync), null, getString(R.string.ok),
                    null, (dialog, which) -> finishAffinity());
            return;
        }

        // Set before the logo fade so repeated calls cannot start a second fade or navigation.
        mCheckFinished = true;

        View logo = findViewById(R.id.layoutLogo);
        logo.animate()
                .alpha(0)
                .setDuration(ANIM_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        logo.setVisibility(View.GONE);

                        mCurrentPage = 1;
                        // Both a saved player and a Parse session are required to skip the intro.
                        // Otherwise the saved player is cleared, any session is logged out, and
                        // the carousel starts.
                        if (Settings.getPlayer() != null && ParseUser.getCurrentUser() != null) {
                            openMainActivity();
                        } else {
                            Settings.savePlayer(null);
                            if (ParseUser.getCurrentUser() != null) ParseUser.logOutInBackground();

                            // Loads the page-2 background, which initBackground skips while a player is saved.
                            mBackgroundView2.showImage(Uri.parse(CommonUtil.getResourcePath(LnSplashActivity.this, R.drawable.concert_3)));
                            showFirstPage();
                        }
                    }
                })
                .start();
    }

    /**
     * A "content" broadcast reloads promotions with true; the resulting "promo_loaded" broadcast
     * then leads to onPromotionsLoaded. Actions are matched case-insensitively.
     */
    @Override
    protected void onBroadcastReceived(Intent intent) {
        super.onBroadcastReceived(intent);

        if ("content".equalsIgnoreCase(intent.getAction())) {
            PromotionManager.loadPromotions(true);
        } else if ("promo_loaded".equalsIgnoreCase(intent.getAction())) {
            onPromotionsLoaded();
        }
    }

    /**
     * A tap counts only on page three after the first pass.
     */
    @Override
    public void onClick(MotionEvent event) {
        if(!mSlideOver || mCurrentPage != 3) return;
        openWelcomeActivity();
    }

    /**
     * Right swipes go back a page and left swipes go forward; a right swipe on page one or a left
     * swipe on page three does nothing.
     */
    @Override
    public void onSwipe(SwipeDetector.Direction direction) {
        if(!mSlideOver) return;
        if(direction == SwipeDetector.Direction.RIGHT) {
            mGoingBack = true;
            switch (mCurrentPage) {
                case 2:
                    showFirstPage();
                    break;
                case 3:
                    showSecondPage();
                    break;
            }
        } else if(direction == SwipeDetector.Direction.LEFT) {
            mGoingBack = false;
            switch (mCurrentPage) {
                case 1:
                    showSecondPage();
                    break;
                case 2:
                    showThirdPage();
                    break;
            }
        }
    }

    /**
     * Validation queries the database, so it runs on a background thread. Both flags are true
     * before checkFinished is posted back to the UI thread, so that call gets past the deep-link
     * gate.
     */
    private void onPromotionsLoaded() {
        mPromotionManagerFinished = true;

        AsyncJob.doInBackground(() -> {
            validateDeepLinks();
            mValidateDeepLinkFinished = true;

            runOnUiThread(LnSplashActivity.this::checkFinished);
        });
    }

    // Resolves an event deep link to its next promotion and keeps only a valid promotion id in the intent
    private void validateDeepLinks() {
        String eventId = getIntent().getStringExtra(EVENT_ID);
        String promotionId = getIntent().getStringExtra(PROMOTION_ID);
        if(!TextUtils.isEmpty(eventId)) {
            // An event id is replaced by its next promotion's id; if none is found, any promotion
            // id already in the intent is kept.
            Promotion promotion = DatabaseHelper.getInstance().getNextPromotionByEvent(eventId, true);
            DatabaseHelper.closeLast();
            if(promotion != null) promotionId = promotion.getParseId();
        }

        // An empty result removes the extra, so openMainActivity forwards nothing. The event id is
        // always removed afterwards.
        if(!TextUtils.isEmpty(promotionId)) {
            getIntent().putExtra(PROMOTION_ID, promotionId);
        } else {
            getIntent().removeExtra(PROMOTION_ID);
        }
        getIntent().removeExtra(EVENT_ID);
    }
}
