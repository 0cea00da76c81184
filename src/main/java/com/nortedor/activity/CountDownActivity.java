/*
 * Reads either a PromotionQuiz or a list of onboarding image URIs from the intent, builds the
 * matching GameModel and prefetches the card images. It then counts 3, 2, 1 on a Handler a second
 * apart, or starts straight after the first layout. The GameController plays the cards and reports
 * onOver, and the TimeBarView reports onFinished; both lead to endGame, where mGameEnded lets only
 * the first ending act. A quiz ending shows the stop-sign image, caches the result, reports the
 * shown assets and saves the score, finishing when the save returns. The onboarding game just
 * finishes, after starting registration when flagged. mGameRunning limits pausing and resuming to
 * the span between startGame and endGame.
 */
package com.nortedor.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.view.BigImageView;
import com.nortedor.R;
import com.nortedor.activity.dialog.RegistrationActivity;
import com.nortedor.api.serivce.ContentService;
import com.nortedor.controller.GameController;
import com.nortedor.model.EventGameModel;
import com.nortedor.model.GameModel;
import com.nortedor.model.GameResultCache;
import com.nortedor.model.OnboardingGameModel;
import com.nortedor.model.QuizItem;
import com.nortedor.model.event.PromotionQuiz;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.GettyUsageManager;
import com.nortedor.util.ImageUsageManager;
import com.nortedor.util.SoundFx;
import com.nortedor.view.AnimatingTextView;
import com.nortedor.view.Animations;
import com.nortedor.view.CircularProgressView;
import com.nortedor.view.LoadingIndicatorView;
import com.nortedor.view.TimeBarView;
import com.nortedor.util.imageloader.GlideImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts down while the game's images download, then runs the game: a promotion quiz, whose score
 * is saved and cached for the recap, or the onboarding game, which goes on to registration.
 */
public class CountDownActivity extends AppCompatActivity implements GameController.GameEventListener,
        TimeBarView.OnFinishedListener {

    private static final String EXTRA_PROMOTION_QUIZ = "promotionQuiz";
    private static final String EXTRA_COUNT_DOWN = "countDown";
    private static final String EXTRA_IMAGES = "images";
    private static final String EXTRA_ONBOARDING = "onboarding";
    /**
     * Three steps of 1000 ms give a 3000 ms count, which also sets the progress ring's duration.
     */
    private static final int COUNT = 3;
    private static final int COUNT_STEP = 1000;

    private PromotionQuiz mQuiz;
    private boolean mOnboarding;
    private GameModel mGameModel;
    private GameController mGameController;

    private TimeBarView mTimeBar;
    private View mCountDownLayout;
    private AnimatingTextView mCountView;
    private CircularProgressView mCountProgress;
    private BigImageView mEndImage;
    private View mLoadingLayout;
    private LoadingIndicatorView mLoadingIndicator;

    /**
     * Created with the main thread's looper, so the count runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    private int mCount;
    private boolean mGameRunning;
    private boolean mGameEnded;

    /**
     * With mCount at 3 it shows "3", "2" and "1" one second apart; the fourth run, 3000 ms after
     * the first, finds 0 and starts the game.
     */
    private Runnable mCountRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCount > 0) {
                mCountView.animateText(String.valueOf(mCount));
                mCount--;
                mHandler.postDelayed(this, COUNT_STEP);
            } else {
                startGame();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
        setContentView(R.layout.activity_count_down);

        mTimeBar = findViewById(R.id.timeBar);
        mCountDownLayout = findViewById(R.id.layoutCountDown);
        mCountView = findViewById(R.id.textCountDown);
        mCountProgress = findViewById(R.id.progressCountDown);
        mEndImage = findViewById(R.id.imageEnd);
        mLoadingLayout = findViewById(R.id.layoutLoading);
        mLoadingIndicator = findViewById(R.id.loadingIndicator);
        TextView titleView = findViewById(R.id.textTitle);

        // A null quiz means the onboarding game.
        mQuiz = (PromotionQuiz) getIntent().getSerializableExtra(EXTRA_PROMOTION_QUIZ);
        mOnboarding = getIntent().getBooleanExtra(EXTRA_ONBOARDING, false);

        List<Uri> images = new ArrayList<>();
        if (mQuiz != null) {
            mGameModel = new EventGameModel(mQuiz);
            addImages(images, mQuiz.getQuestions());
            // Training-wheel cards are prefetched too, since they can be shown as well.
            addImages(images, mQuiz.getTrainingWheelQuestions());
            titleView.setText(mQuiz.getPromotion().getTitle());
            // Sounds follow the quiz's genre.
            SoundFx.getInstance().setGenre(mQuiz.getGenreTitle());
        } else {
            mGameModel = new OnboardingGameModel(this);
            ArrayList<Uri> onboardingImages = getIntent().getParcelableArrayListExtra(EXTRA_IMAGES);
            if (onboardingImages != null) {
                images.addAll(onboardingImages);
            }
            titleView.setVisibility(View.GONE);
        }
        // The images download during the count, so the cards are ready when the game starts.
        BigImageViewer.prefetch(images.toArray(new Uri[0]));

        mEndImage.setImageViewFactory(GlideImageLoader.FIXED_IMAGE_FACTORY);
        mEndImage.setInitScaleType(BigImageView.INIT_SCALE_TYPE_CENTER_INSIDE);

        mTimeBar.setListener(this);
        mGameController = new GameController(findViewById(R.id.gameLayout1),
                findViewById(R.id.gameLayout2),
                findViewById(R.id.viewFlash), mGameModel, this);

        // The count runs unless the caller passed false.
        if (getIntent().getBooleanExtra(EXTRA_COUNT_DOWN, true)) {
            startCountDown();
        } else {
            mCountDownLayout.setVisibility(View.GONE);
            // The time bar needs its width, so the game starts after the first layout.
            mTimeBar.post(this::startGame);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before startGame or after endGame there is nothing to pause.
        if (mGameRunning) {
            mGameModel.pause();
            mTimeBar.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGameRunning) {
            mGameModel.resume();
            mTimeBar.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When finishing, the tail plays on into the next screen, which picks its own music.
        if (!isFinishing()) {
            SoundFx.getInstance().stopAllSounds();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending count step, so startGame is not reached after destroy.
        mHandler.removeCallbacksAndMessages(null);
        mTimeBar.cancel();
    }

    private void addImages(List<Uri> images, List<QuizItem> items) {
        if (items != null) {
            for (QuizItem item : items) {
                // Cards without an image add nothing to the prefetch.
                if (!TextUtils.isEmpty(item.getImage())) {
                    images.add(Uri.parse(item.getImage()));
                }
            }
        }
    }

    private void startCountDown() {
        mCount = COUNT;
        SoundFx.getInstance().playBrandedCount();
        mCountProgress.setMaxProgress(COUNT);
        // The ring fills from 0 to 3 over 3000 ms, in step with the runnable.
        mCountProgress.animateProgress(0, COUNT, COUNT * COUNT_STEP);
        mHandler.post(mCountRunnable);
    }

    private void startGame() {
        // Posted calls can arrive after the activity is gone; then nothing starts.
        if (!CommonUtil.isActivityExists(this)) return;

        Animations.fadeOut(mCountDownLayout, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCountDownLayout.setVisibility(View.GONE);
            }
        });
        // Set before the start, so a pause from here on also pauses the model and bar.
        mGameRunning = true;
        mGameController.start();
        mTimeBar.start();
    }

    @Override
    public void onAnswer(boolean correct, int currentPosition, QuizItem item) {

    }

    @Override
    public void onOver() {
        // Every card was answered before the time ran out.
        SoundFx.getInstance().playBrandedTail();
        endGame();
    }

    /**
     * The time bar ran out before every card was answered.
     */
    @Override
    public void onFinished() {
        // After onOver has ended the game, a late time-out plays no sound and does not call
        // timeOver.
        if (mGameEnded) return;
        SoundFx.getInstance().playTimeUp();
        mGameController.timeOver();
        endGame();
    }

    @Override
    public void onBrightnessChanged(boolean isBright) {
        // A dark bar stays visible over a bright card.
        mTimeBar.setColor(isBright ? Color.BLACK : Color.WHITE);
    }

    private void endGame() {
        // onOver and onFinished can both arrive; the second is ignored.
        if (mGameEnded) return;
        mGameEnded = true;
        mGameRunning = false;
        mTimeBar.cancel();

        if (mQuiz == null) {
            // The onboarding game has no score; registration comes next.
            if (mOnboarding) {
                startActivity(new Intent(this, RegistrationActivity.class));
            }
            // Without the onboarding flag the screen just closes.
            finish();
            return;
        }

        showEndImage();
        saveScore();
    }

    private void showEndImage() {
        // A lookup giving 0 leaves the end image hidden.
        int endImageRes = CommonUtil.getDrawableRes(getResources(), mQuiz.getStopSignImage(), getPackageName());
        if (endImageRes != 0) {
            mEndImage.setVisibility(View.VISIBLE);
            mEndImage.showImage(Uri.parse(CommonUtil.getResourcePath(this, endImageRes)));
        }
    }

    private void saveScore() {
        // Brings the total up to date before it is read.
        mGameModel.updateTotalScore();
        int score = mGameModel.getTotalScore();
        ArrayList<Boolean> answers = mGameModel.getAnswerValues();

        // The recap shows the cards that were answered, in the order played.
        ArrayList<QuizItem> items = new ArrayList<>();
        List<Map<String, String>> answerStats = new ArrayList<>();
        List<String> assetNumbers = new ArrayList<>();
        // Only answered cards are counted. Example: with 10 cards and time up after 6 answers, the
        // answers list holds 6 entries and items 0 to 5 are kept.
        for (int i = 0; i < answers.size(); i++) {
            QuizItem item = mGameModel.getItem(i);
            items.add(item);

            // One stat map per answered card, keyed by its stats id.
            Map<String, String> stat = new HashMap<>();
            stat.put("statsId", item.getStatsId());
            stat.put("answer", item.getParseAnalyticsString());
            stat.put("correct", String.valueOf(answers.get(i)));
            answerStats.add(stat);

            // Cards without an asset number are left out of the usage reports.
            if (!TextUtils.isEmpty(item.getAssetNumber())) {
                assetNumbers.add(item.getAssetNumber());
            }
        }

        // Cached under the promotion's parse id and game type before the server save, so the recap
        // does not depend on the save succeeding.
        GameResultCache.getInstance().put(mQuiz.getPromotion().getParseId(), mQuiz.getGameType(), items, answers,
                score, mGameModel.getTotalTime(), mGameModel.getFullScoreGameDuration());
        ImageUsageManager.getInstance().reportAssetNumbersDisplayed(assetNumbers);
        GettyUsageManager.getInstance().reportAssetNumbersDisplayed(assetNumbers);

        // The loading layer covers the screen until the save answers.
        showLoading();
        ContentService.savePromotionScore(mQuiz, score, answers, mGameModel.getTimestamps(), answerStats,
                (saved, e) -> runOnUiThread(() -> {
                    if (!CommonUtil.isActivityExists(this)) return;
                    hideLoading();
                    if (e != null) {
                        // A failed save only shows a toast; the screen still finishes.
                        Toast.makeText(this, CommonUtil.getErrorMessage(e), Toast.LENGTH_LONG).show();
                    }
                    // Back on the promotion, the cached result opens the recap.
                    finish();
                }));
    }

    private void showLoading() {
        Animations.fadeIn(mLoadingLayout, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Invisible and transparent until the fade starts, so it fades in from nothing.
                mLoadingLayout.setAlpha(0f);
                mLoadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The indicator only spins once the layer is fully shown.
                mLoadingIndicator.setRunning(true);
            }
        });
    }

    private void hideLoading() {
        // Hidden at once, without a fade, just before finish.
        mLoadingIndicator.setRunning(false);
        mLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Starts a promotion quiz; countDown false skips the 3-2-1.
     */
    public static void startActivity(Context context, PromotionQuiz promotionQuiz, boolean countDown) {
        Intent intent = new Intent(context, CountDownActivity.class);
        intent.putExtra(EXTRA_PROMOTION_QUIZ, promotionQuiz);
        intent.putExtra(EXTRA_COUNT_DOWN, countDown);
        context.startActivity(intent);
    }

    /**
     * Starts the onboarding game with its images; onboarding true sends the player on to
     * registration at the end.
     */
    public static void startActivity(Context context, ArrayList<Uri> images, boolean onboarding) {
        Intent intent = new Intent(context, CountDownActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_IMAGES, images);
        intent.putExtra(EXTRA_ONBOARDING, onboarding);
        context.startActivity(intent);
    }
}
