/*
 * Runs a promotion's home screen: it reads the promotion, genre and on-site flag from the fragment
 * arguments, builds a row of play tiles (practice, three main games, happy-hour and bonus games)
 * whose presence, scores and layout weights follow the player's leaderboard row, and starts games
 * through LnGameInitializer. onCreateView wires views and clicks, and each onRefreshScore
 * re-derives the tiles, the discount state, the positive message and the team-up rank from
 * mLeaderboardRow. Game results, ad-video results, recap image downloads (counted through
 * broadcasts) and the post-game dialog chain come back through onInitFinished/onInitFailed,
 * onActivityResult, onBroadcastReceived and onVisibleAgain. newInstance picks a subclass from the
 * promotion type.
 */
package com.nortedor.fragment.promotion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arasthel.asyncjob.AsyncJob;
import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.activity.CountDownActivity;
import com.nortedor.activity.VideoActivity;
import com.nortedor.activity.dialog.EmailVerificationActivity;
import com.nortedor.activity.dialog.NotificationMethodActivity;
import com.nortedor.activity.dialog.ProfileActivity;
import com.nortedor.api.ApiConstants;
import com.nortedor.api.ImageManager;
import com.nortedor.api.VideoAdManager;
import com.nortedor.api.serivce.ContentService;
import com.nortedor.api.serivce.UserService;
import com.nortedor.db.DatabaseHelper;
import com.nortedor.fragment.BaseDetailFragment;
import com.nortedor.fragment.LeaderboardFragment;
import com.nortedor.fragment.RecapFragment;
import com.nortedor.fragment.WinnerFragment;
import com.nortedor.job.Scheduler;
import com.nortedor.model.GameModel;
import com.nortedor.model.GameResultCache;
import com.nortedor.model.Genre;
import com.nortedor.model.LeaderboardRow;
import com.nortedor.model.PlayerBlockingData;
import com.nortedor.model.QuizItem;
import com.nortedor.model.WinnerData;
import com.nortedor.model.event.Discount;
import com.nortedor.model.event.GameType;
import com.nortedor.model.event.Promotion;
import com.nortedor.model.event.PromotionQuiz;
import com.nortedor.model.event.VideoType;
import com.nortedor.util.Analytics;
import com.nortedor.util.CalendarUtil;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.IntentUtil;
import com.nortedor.util.L;
import com.nortedor.util.LeaderboardCache;
import com.nortedor.util.LeaderboardUpdater;
import com.nortedor.util.MapBuilder;
import com.nortedor.util.Rq;
import com.nortedor.util.Settings;
import com.nortedor.util.SoundFx;
import com.nortedor.util.ViewUtil;
import com.nortedor.util.game.GameInitializer;
import com.nortedor.util.game.LnGameInitializer;
import com.nortedor.util.game.ScoreManager;
import com.nortedor.util.imageloader.GlideImageLoader;
import com.nortedor.view.Animations;
import com.nortedor.view.DiscountCounterTextView;
import com.nortedor.view.HappyHourView;
import com.nortedor.view.OnSiteCounterTextView;
import com.nortedor.view.PromotionHomePlayView;
import com.nortedor.view.PromotionHomeWeight;
import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.view.BigImageView;
import com.parse.ParseObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base screen shared by the promotion subclasses that newInstance creates. It listens for
 * game-loading results through GameInitializer.InitListener and for tile taps through
 * OnPlayClickedListener. Subclasses can override hooks such as getFullPrizeString and
 * getLayoutResId.
 */
public class BasePromotionFragment extends BaseDetailFragment implements GameInitializer.InitListener, PromotionHomePlayView.OnPlayClickedListener {

    /**
     * Action passed to the image loader's prefetch in prefetchRecap and registered in onCreate;
     * onBroadcastReceived counts each arrival as one downloaded recap image.
     */
    public static final String ACTION_IMAGE_LOADED = "image_loaded";

    /**
     * Argument keys written by newInstance and read back in initOnCreate.
     */
    protected static final String EXTRA_ON_SITE_PROMO = "on_site_promo";
    protected static final String EXTRA_PROMOTION = "promotion";
    protected static final String EXTRA_GENRE = "genre";
    /**
     * Nine seconds between swaps in both rank cycles: positive message versus rank, and team-up
     * rank versus own rank.
     */
    protected static final long RANK_ANIMATION_DURATION = TimeUnit.SECONDS.toMillis(9);

    /**
     * Slots in mPromotionHomePlayViews: the three main games sit at 0 to 2 and the two bonus games
     * at 3 and 4.
     */
    protected static final int INDEX_1 = 0;
    protected static final int INDEX_2 = 1;
    protected static final int INDEX_3 = 2;
    protected static final int INDEX_BONUS_1 = 3;
    protected static final int INDEX_BONUS_2 = 4;

    /**
     * Holds the layout weights of the tile row and its header labels; it is switched to future
     * mode for placeholder layouts and refreshed with the bonus and happy-hour presence flags
     * otherwise.
     */
    protected PromotionHomeWeight mPromotionHomeWeight;
    protected LinearLayout mTicketLayout;
    protected boolean mOnSitePromo;
    protected TextView mPracticeView;
    protected TextView mPracticeLabel;
    protected TextView mGoForTicketsView;
    protected TextView mHappyBadgeView;
    protected TextView mVideoBadgeView;
    protected TextView mPlusBadgeView;
    protected TextView mLeaderboardTextView;
    protected ImageView mPrizeImageView;
    protected ImageView mLeaderboardImageView;
    protected HappyHourView mHappyHour1View;
    protected HappyHourView mHappyHour2View;
    protected DiscountCounterTextView mTicketDiscountBadgeView;
    protected TextView mBlockBadgeView;
    protected TextView mPositiveMessageView;

    protected TextView mPrizeTextView;
    protected TextView mBonusLabelView;
    protected TextView mHappyHourLabelView;
    protected OnSiteCounterTextView mPromoCounterView;
    protected View mBonusSeparator;
    protected LinearLayout mTicketLabelLayout;

    protected LnGameInitializer mGameInitializer;
    protected Promotion mPromotion;
    protected String mGenre;
    /**
     * Tile slots indexed by the INDEX_ constants; a null slot means that tile is not in the
     * layout. The happy-hour tiles live in their own fields, not here.
     */
    protected PromotionHomePlayView[] mPromotionHomePlayViews = new PromotionHomePlayView[6];
    /**
     * Set once the screen shows a future, blocked or past placeholder; the ad-dialog methods do
     * nothing while it is true.
     */
    protected boolean mBlocked;
    protected boolean mHasWinners;
    protected GameType mLastGameType;
    /**
     * Set by showRecapAfterGame and read in onVisibleAgain, so the post-game dialogs run only when
     * the screen comes back from a recap that followed a game.
     */
    protected boolean mRecapStartedAfterGame;
    /**
     * Sticky once any score reaches the discount threshold; it switches the ticket URL and the
     * prize text to the discount variants.
     */
    protected boolean mDiscountUnlocked;
    /**
     * The first refreshDiscount pass only records the state, so a threshold that was already
     * reached before the screen opened does not count as a fresh unlock.
     */
    protected boolean mFirstScoreLoading = true;
    /**
     * Game whose recap is pending. A null value means no recap is wanted, so async callbacks and
     * image broadcasts that arrive after a cancel are ignored.
     */
    protected GameType mRecapType;
    /**
     * Recap images expected and received; showRecapFragment runs once received reaches expected.
     */
    protected int mRecapImagesToDownload;
    protected int mRecapImagesDownloaded;
    /**
     * True while the score area shows the team-up partner's row; fadeInTeamUpRank flips it on
     * every swap.
     */
    protected boolean mShowingTeamUpRank;
    protected LeaderboardUpdater mLeaderboardUpdater;
    /**
     * Score that caused the unlock in this session, shown later by showDiscountCongratulations.
     */
    protected int mUnlockScore;
    protected boolean mJustUnlockedDiscount;
    protected boolean mHasPositiveMessage;
    protected boolean mShowingPositiveMessage;
    /**
     * One handler carries every rank-swap callback. Each swap clears it before posting the next,
     * so only one cycle runs at a time, and onStop clears it so no swaps fire while stopped.
     */
    protected Handler mRankAnimationHandler = new Handler();

    /**
     * A tap ends the current team-up phase early instead of waiting for the timer.
     */
    protected View.OnClickListener mTeamUpClickListener = v -> fadeOutTeamUpRank();
    /**
     * A tap switches at once between the positive message and the rank; the next timed swap is
     * rescheduled by whichever fade runs.
     */
    protected View.OnClickListener mPositiveClickListener = v -> {
        if (mShowingPositiveMessage) {
            fadeInRank();
        } else {
            fadeOutRank();
        }
    };
    /**
     * Opens the full leaderboard only when the cache has been filled; otherwise taps do nothing.
     */
    private View.OnClickListener mLeaderboardClickListener = v -> {
        if (LeaderboardCache.getInstance() != null) {
            getNavbarController().animateTitleLayout(mPromotion.getTitle(), safeGetString(R.string.home_leaderboard), false);
            getMainActivity().addFragment(LeaderboardFragment.newInstance(mPromotion));
        }
    };

    /**
     * Besides image-loaded broadcasts, the filter also accepts "refresh_count"; the base class
     * receives both in onBroadcastReceived.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntentFilter = new IntentFilter(ACTION_IMAGE_LOADED);
        mIntentFilter.addAction("refresh_count");
    }

    /**
     * The order matters. initViews must look up the views before onRefreshScore touches
     * mPositiveMessageView, and onRefreshScore runs before any tiles exist, so its
     * refreshHomePlayViews step returns early until initGameLayout has built the row.
     * initBlockBadge runs after initClicks, so its block-badge listener replaces the one set
     * there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        initViews(root);
        onRefreshScore();
        initGameLayout();
        initClicks();
        initBlockBadge();

        return root;
    }

    /**
     * Pauses everything started in onStart: tile text animations, the on-site counter, the
     * discount badge timer, the leaderboard polling and any pending rank swap.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopPlayViewAnimations();
        if (mOnSitePromo && mPromoCounterView != null) {
            mPromoCounterView.endTimer();
        }

        if (mTicketDiscountBadgeView != null) {
            mTicketDiscountBadgeView.endTimer();
        }

        if (mLeaderboardUpdater != null) {
            mLeaderboardUpdater.stop();
        }

        mRankAnimationHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Mirrors onStop, except for the discount badge timer, which refreshDiscount starts when the
     * discount is unlocked.
     */
    @Override
    public void onStart() {
        super.onStart();
        startPlayViewAnimations();
        if (mOnSitePromo && mPromoCounterView != null) {
            mPromoCounterView.startTimer();
        }

        if (mLeaderboardUpdater != null) {
            mLeaderboardUpdater.start();
        }

        getMainActivity().checkNotificationPermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs the base handling first; the two request codes below are the only ones handled
        // here.
        super.onActivityResult(requestCode, resultCode, data);
        // On success the ad video's result starts the game type it carries and marks the ad as
        // watched. The notification-method dialog's result resumes the post-game flow.
        if (requestCode == Rq.ACTIVITY_VIDEO && resultCode == Activity.RESULT_OK) {
            GameType gameType = (GameType) data.getSerializableExtra("gameType");
            mAdWatched = true;
            start(gameType);
        } else if (requestCode == Rq.ACTIVITY_NOTIF_METHOD) {
            onVisibleAgain();
        }
    }

    @Override
    protected void initOnCreate() {
        mOnSitePromo = getArguments().getBoolean(EXTRA_ON_SITE_PROMO);
        mPromotion = (Promotion) getArguments().getSerializable(EXTRA_PROMOTION);
        mGenre = getArguments().getString(EXTRA_GENRE);

        DatabaseHelper helper = DatabaseHelper.getInstance();
        List<WinnerData> winners = helper.getWinnersByPromotion(mPromotion.getParseId());
        // The helper is closed right after the single query, so it is not held open for the
        // fragment's lifetime.
        helper.close();
        mHasWinners = !CommonUtil.isEmpty(winners);
        mGameInitializer = new LnGameInitializer(this, mPromotion, mGenre);
        if (mOnSitePromo) {
            mLeaderboardUpdater = new LeaderboardUpdater(getContentId());
        }
        sendEventScreen();
    }

    /**
     * Picks between a placeholder row and the open row of playable tiles. The placeholder covers
     * TBA events, contests that open later, players blocked from this promotion, and closed
     * promotions that still offer a discount. Its text is then specialised: past-with-discount is
     * checked first, so a blocked player on a closed promotion with a discount sees the discount
     * text, not the blocking text.
     */
    protected void initGameLayout() {
        mPromoCounterView.setVisibility(View.GONE);
        mPracticeLabel.setText(mPromotion.isContestOpeningInTheFuture() ? R.string.home_practice : R.string.home_warm_up);
        // Resets the header labels before the branch, because this method also runs again when
        // addBonus1Game or addBonus2Game rebuild the row.
        mGoForTicketsView.setText(R.string.home_go_for_tickets);
        boolean blocked = Settings.isPlayerBlockedFromPromotion(mPromotion.getParseId());
        boolean pastWithDiscount = mPromotion.isClosed() && mPromotion.isDiscountAvailable();
        if (mPromotion.isTba() || mPromotion.getType() == Promotion.TYPE_OSP && mPromotion.isContestOpeningInTheFuture() || mPromotion.isContestOpeningInTheFuture() || blocked || pastWithDiscount) {
            initFutureEvent();
            if (pastWithDiscount) {
                initPastEventWithDiscount();
            } else if (blocked) {
                initBlockedEvent();
            }
        } else {
            initOpenEvent();
        }
    }

    @Override
    protected String getContentId() {
        return mPromotion.getParseId();
    }

    @Override
    protected void showRecapAfterGame() {
        if (GameResultCache.getInstance().get(mPromotion.getParseId(), mRecapType) != null) {
            mRecapStartedAfterGame = true;
            showRecapFragment();
        }
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        // Each image broadcast counts toward the recap of mRecapType. For example, with five
        // question images the fifth broadcast calls showRecapFragment, which still returns if
        // nothing is cached yet.
        super.onBroadcastReceived(intent);
        if (mRecapType != null && ACTION_IMAGE_LOADED.equals(intent.getAction())) {
            mRecapImagesDownloaded++;
            if (mRecapImagesDownloaded >= mRecapImagesToDownload) {
                showRecapFragment();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        if (canCloseFragment() && CommonUtil.isActivityExists(getActivity())) {
            if (mRecapType != null && getMainActivity().isLoading()) {
                mRecapType = null;
                hideLoading();
            } else {
                getMainActivity().getNavbarController().animateTitleLayout(safeGetString(R.string.ln_home), null, true);
                getMainActivity().popFragment();
            }
        }
        return true;
    }

    @Override
    protected void onRefreshScore() {
        super.onRefreshScore();
        boolean teamUpAvailable = mPromotion.isTeamUpPromotion() && mLeaderboardRowResult != null && mLeaderboardRowResult.getBestTeamUpRow() != null;
        refreshPositiveMessage(teamUpAvailable);
        refreshTeamUpScore(teamUpAvailable);
        refreshHomePlayViews();
        refreshDiscount();
        updateNotifications();
        // The team-up phase starts visible, with the partner's row already set by
        // refreshTeamUpScore; after nine seconds fadeOutTeamUpRank begins the alternation with the
        // player's own row.
        if (teamUpAvailable) {
            mShowingTeamUpRank = true;
            mRankAnimationHandler.removeCallbacksAndMessages(null);
            mRankAnimationHandler.postDelayed(this::fadeOutTeamUpRank, RANK_ANIMATION_DURATION);
            mScoreView.setOnClickListener(mTeamUpClickListener);
            mScorePtsView.setOnClickListener(mTeamUpClickListener);
            mRankView.setOnClickListener(mTeamUpClickListener);
            mRankHashTagView.setOnClickListener(mTeamUpClickListener);
            mPositiveMessageView.setOnClickListener(null);
            mPositiveMessageView.setVisibility(View.VISIBLE);
        } else if (mHasPositiveMessage) {
            mScoreView.setOnClickListener(mPositiveClickListener);
            mScorePtsView.setOnClickListener(mPositiveClickListener);
            mRankView.setOnClickListener(mPositiveClickListener);
            mRankHashTagView.setOnClickListener(mPositiveClickListener);
            mPositiveMessageView.setOnClickListener(mPositiveClickListener);
            mPositiveMessageView.setVisibility(View.VISIBLE);
        } else {
            mScoreView.setOnClickListener(mLeaderboardClickListener);
            mScorePtsView.setOnClickListener(mLeaderboardClickListener);
            mRankView.setOnClickListener(mLeaderboardClickListener);
            mRankHashTagView.setOnClickListener(mLeaderboardClickListener);
            mPositiveMessageView.setOnClickListener(null);
            mPositiveMessageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initBackground(View root) {
        BigImageView imageView = root.findViewById(R.id.imageBackground);
        if (!TextUtils.isEmpty(mPromotion.getImageName())) {
            imageView.showImage(Uri.parse(ImageManager.getImageNameUrl(mPromotion.getImageName())));
        } else {
            imageView.showImage(Uri.parse(CommonUtil.getResourcePath(getContext(), R.drawable.background_menu)));
        }

        imageView.setImageViewFactory(GlideImageLoader.FIXED_IMAGE_FACTORY);
    }

    /**
     * Fills the score and rank labels from one of two rows. Without team-up it uses the player's
     * own row. With team-up it uses the best team-up row, and the rank label carries the partner's
     * username in upper case. Nothing changes until both rows are loaded.
     */
    protected void refreshTeamUpScore(boolean teamUpAvailable) {
        if (mLeaderboardRow == null || mLeaderboardRowResult == null) {
            return;
        }
        if (!teamUpAvailable) {
            mRankLabelView.setText(R.string.home_your_best_rank);
            mScoreLabelView.setText(R.string.home_your_best_score);
            setScore(mLeaderboardRow.getTotalScore());
            setRank(mLeaderboardRow.getPosition());
        } else {
            LeaderboardRow teamUpRow = mLeaderboardRowResult.getBestTeamUpRow();
            mRankLabelView.setText(CommonUtil.getString(R.string.home_your_best_team_up_rank, teamUpRow.getPlayer().getUsername().toUpperCase()));
            mScoreLabelView.setText(R.string.home_your_best_team_up_score);
            setScore(teamUpRow.getTotalScore());
            setRank(teamUpRow.getPosition());
        }
    }

    /**
     * All six score views fade out, but only the rank label's end callback triggers the swap, so
     * the other fades are expected to finish at the same moment.
     */
    protected void fadeOutTeamUpRank() {
        mRankAnimationHandler.removeCallbacksAndMessages(null);
        Animations.fadeOut(mScoreLabelView);
        Animations.fadeOut(mScoreView);
        Animations.fadeOut(mScorePtsView);
        Animations.fadeOut(mRankView);
        Animations.fadeOut(mRankHashTagView);
        Animations.fadeOut(mRankLabelView, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeInTeamUpRank();
            }
        });
    }

    protected void fadeInTeamUpRank() {
        // Inverts the flag and refreshes with the new value in one step. For example, true becomes
        // false, so the player's own score and rank fade back in. The next fade-out is then
        // scheduled, so the cycle keeps going until the handler is cleared.
        mRankAnimationHandler.removeCallbacksAndMessages(null);
        refreshTeamUpScore(mShowingTeamUpRank = !mShowingTeamUpRank);
        Animations.fadeIn(mScoreLabelView);
        Animations.fadeIn(mScoreView);
        Animations.fadeIn(mScorePtsView);
        Animations.fadeIn(mRankView);
        Animations.fadeIn(mRankHashTagView);
        Animations.fadeIn(mRankLabelView);
        mRankAnimationHandler.postDelayed(this::fadeOutTeamUpRank, RANK_ANIMATION_DURATION);
    }

    /**
     * The message is hidden when data is missing, when team-up is shown, or when the player
     * already ranks inside the top batch. For example, with a top batch of 10, position 7 shows
     * the plain rank and position 25 shows the message. When shown, it starts visible over a
     * hidden rank, and fadeOutRank schedules the first swap back.
     */
    protected void refreshPositiveMessage(boolean teamUpAvailable) {
        if (mLeaderboardRow == null || mLeaderboardRowResult == null || teamUpAvailable || mLeaderboardRow.getPosition() <= mLeaderboardRowResult.getTopBatchSize()) {
            mHasPositiveMessage = false;
            mPositiveMessageView.setAlpha(0f);
            mRankHashTagView.setAlpha(1f);
            mRankView.setAlpha(1f);
            mRankLabelView.setAlpha(1f);
            mRankAnimationHandler.removeCallbacksAndMessages(null);
        } else {
            mHasPositiveMessage = true;
            // Uses 22sp on wide screens and 20sp otherwise.
            mPositiveMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.isWideScreen() ? 22f : 20f);
            mPositiveMessageView.setText(mLeaderboardRowResult.getPositiveMessage());
            mPositiveMessageView.setAlpha(1f);
            mRankHashTagView.setAlpha(0f);
            mRankView.setAlpha(0f);
            mRankLabelView.setAlpha(0f);
            fadeOutRank();
            // The leaderboard area is forced enabled and opaque so the message stays readable and
            // tappable.
            mLeaderboardLayout.setEnabled(true);
            mLeaderboardLayout.setAlpha(1f);
        }
    }

    protected void fadeInRank() {
        // First half of the alternation. It hides the message, shows the rank, and schedules
        // fadeOutRank, which schedules this method again, so the two call each other every nine
        // seconds.
        mRankAnimationHandler.removeCallbacksAndMessages(null);
        mShowingPositiveMessage = false;
        Animations.fadeOut(mPositiveMessageView);
        Animations.fadeIn(mRankView);
        Animations.fadeIn(mRankHashTagView);
        Animations.fadeIn(mRankLabelView);
        mRankAnimationHandler.postDelayed(this::fadeOutRank, RANK_ANIMATION_DURATION);
    }

    protected void fadeOutRank() {
        // Second half of the alternation. mShowingPositiveMessage records which side is visible,
        // so mPositiveClickListener knows which way to flip.
        mRankAnimationHandler.removeCallbacksAndMessages(null);
        mShowingPositiveMessage = true;
        Animations.fadeIn(mPositiveMessageView);
        Animations.fadeOut(mRankView);
        Animations.fadeOut(mRankHashTagView);
        Animations.fadeOut(mRankLabelView);
        mRankAnimationHandler.postDelayed(this::fadeInRank, RANK_ANIMATION_DURATION);
    }

    protected void updateNotifications() {
        // Needs a row with an update time. The scheduler gets the time, the position, the highest
        // game type played and whether happy hour 1 has a score.
        if (mLeaderboardRow == null || mLeaderboardRow.getUpdatedAt() == null) {
            return;
        }
        Scheduler.updateNotifications(mPromotion, mLeaderboardRow.getUpdatedAt(), mLeaderboardRow.getPosition(), mLeaderboardRow.getHighestPlayedGameType(), mLeaderboardRow.hasScore(GameType.HAPPY_HOUR_1));
    }

    protected void startPlayViewAnimations() {
        // Slots can be null because the array has six entries and only the tiles actually added
        // are filled.
        for (PromotionHomePlayView view : mPromotionHomePlayViews) {
            if (view != null) {
                view.startTextAnimation();
            }
        }
        if (mHappyHour1View != null) {
            mHappyHour1View.startTextAnimation();
        }
        if (mHappyHour2View != null) {
            mHappyHour2View.startTextAnimation();
        }
    }

    protected void stopPlayViewAnimations() {
        for (PromotionHomePlayView view : mPromotionHomePlayViews) {
            if (view != null) {
                view.stopTextAnimation();
            }
        }
        if (mHappyHour1View != null) {
            mHappyHour1View.stopTextAnimation();
        }
        if (mHappyHour2View != null) {
            mHappyHour2View.stopTextAnimation();
        }
    }

    /**
     * Only the views owned by this screen are looked up here. Fields such as mScoreView,
     * mTicketsLayout and mPrizeLayout belong to the base class.
     */
    protected void initViews(View root) {
        mTicketLayout = root.findViewById(R.id.layoutTicketPlay);
        mTicketLabelLayout = root.findViewById(R.id.layoutTicketLabel);
        mPracticeView = root.findViewById(R.id.textPracticePlay1);
        mPracticeLabel = root.findViewById(R.id.textPracticeLabel);
        mHappyBadgeView = root.findViewById(R.id.textHappyBadge);
        mVideoBadgeView = root.findViewById(R.id.textVideoBadge);
        mPlusBadgeView = root.findViewById(R.id.textPlusBadge);
        mPrizeTextView = root.findViewById(R.id.textPrize);
        mLeaderboardTextView = root.findViewById(R.id.textLeaderboard);
        mGoForTicketsView = root.findViewById(R.id.textGoForTicketsLabel);
        mBonusLabelView = root.findViewById(R.id.textBonusHeaderLabel);
        mHappyHourLabelView = root.findViewById(R.id.textHappyHourHeaderLabel);
        mPromoCounterView = root.findViewById(R.id.textOnSiteCounter);
        mPrizeImageView = root.findViewById(R.id.imagePrize);
        mLeaderboardImageView = root.findViewById(R.id.imageLeaderboard);
        mTicketDiscountBadgeView = root.findViewById(R.id.textDiscountTicketBadge);
        mBlockBadgeView = root.findViewById(R.id.textBlockBadge);
        mPositiveMessageView = root.findViewById(R.id.textPositiveMessage);
        mBonusSeparator = root.findViewById(R.id.viewBonusSeparator);
    }

    protected void initInviteBadge() {
        // Places the plus badge at the start of the last column of an evenly split row. The usable
        // width is the screen width minus the right menu, split into 5 columns on-site and 6
        // otherwise. For example, a usable width of 900px with 6 columns gives 150 * 5 = 750px,
        // less 6dp.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float width = metrics.widthPixels - getResources().getDimension(R.dimen.right_menu_width);
        float count = mOnSitePromo ? 5f : 6f;
        mPlusBadgeView.setX((width / count) * (count - 1) - CommonUtil.dpToPx(6));
        mPlusBadgeView.setText(safeGetString(R.string.home_plus_pts, ScoreManager.getInstance().getVideoBonusScore()));
    }

    protected void initBonus1Badge() {
        // Shown only when the weight model includes bonus 1 and its tile exists and is playable.
        // The badge x is the tile's right edge minus 54dp (48 + 6). It reads the tile's laid-out
        // position, which is why initWeights runs it after a short delay.
        if (mPromotionHomeWeight.hasBonus1()
                && mPromotionHomePlayViews.length > INDEX_BONUS_1
                && mPromotionHomePlayViews[INDEX_BONUS_1] != null
                && mPromotionHomePlayViews[INDEX_BONUS_1].canPlay()) {
            PromotionHomePlayView view = mPromotionHomePlayViews[INDEX_BONUS_1];
            mVideoBadgeView.setX(view.getX() + view.getWidth() - CommonUtil.dpToPx(48) - CommonUtil.dpToPx(6));
            mVideoBadgeView.setText(safeGetString(R.string.home_plus_pts, ScoreManager.getInstance().getVideoBonusScore()));
            mVideoBadgeView.setVisibility(View.VISIBLE);
        } else {
            mVideoBadgeView.setVisibility(View.GONE);
        }
    }

    protected void initBonus2Badge() {
        // Same placement rule as initBonus1Badge, for the bonus 2 tile, but it moves
        // mPlusBadgeView, the same view that initInviteBadge positions.
        if (mPromotionHomeWeight.hasBonus2()
                && mPromotionHomePlayViews.length > INDEX_BONUS_2
                && mPromotionHomePlayViews[INDEX_BONUS_2] != null
                && mPromotionHomePlayViews[INDEX_BONUS_2].canPlay()) {
            PromotionHomePlayView view = mPromotionHomePlayViews[INDEX_BONUS_2];
            mPlusBadgeView.setX(view.getX() + view.getWidth() - CommonUtil.dpToPx(48) - CommonUtil.dpToPx(6));
            mPlusBadgeView.setText(safeGetString(R.string.home_plus_pts, ScoreManager.getInstance().getVideoBonusScore()));
            mPlusBadgeView.setVisibility(View.VISIBLE);
        } else {
            mPlusBadgeView.setVisibility(View.GONE);
        }
    }

    protected void initBlockBadge() {
        // Zero blocking days shows a "no blocking" badge. Otherwise the larger of the promotion's
        // days and the user's own blocking is shown, up to 21 days. For example, promotion 3 and
        // user 7 shows "7 days", 1 and 0 uses the singular text, and 30 hides the badge. Each
        // style gets its own negative top margin.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mBlockBadgeView.getLayoutParams();
        int days = mPromotion.getBlocksGameForDays();
        if (days == 0) {
            mBlockBadgeView.setVisibility(View.VISIBLE);
            mBlockBadgeView.setText(safeGetString(R.string.home_no_blocking));
            mBlockBadgeView.setBackgroundResource(R.drawable.event_no_block_badge);
            lp.topMargin = -(int) CommonUtil.dpToPx(20);
        } else {
            // The user's own blocking can only lengthen the shown period, never shorten it.
            days = Math.max(days, UserService.getUserBasedBlocking());
            if (days <= 21) {
                mBlockBadgeView.setVisibility(View.VISIBLE);
                mBlockBadgeView.setText(days == 1 ? safeGetString(R.string.home_blocks_day) : safeGetString(R.string.home_blocks_days, days));
                mBlockBadgeView.setBackgroundResource(R.drawable.event_blocks_badge);
                lp.topMargin = -(int) CommonUtil.dpToPx(32);
            } else {
                mBlockBadgeView.setVisibility(View.GONE);
            }
        }
        mBlockBadgeView.setLayoutParams(lp);
        mBlockBadgeView.setOnClickListener(view -> showBlockingHint());
    }

    protected void initClicks() {
        // The animation-scale check is repeated here because practice starts straight from this
        // view, not through onPlayClicked.
        mPracticeView.setOnClickListener(view -> {
            if (CommonUtil.isAnimationScaleTweaked()) {
                Dialogs.animationScaleWarning(getContext());
            } else {
                start(GameType.PRACTICE);
            }
        });
        // An empty ticket URL makes the tap play only the sound.
        mTicketsLayout.setOnClickListener(view -> {
            SoundFx.getInstance().playTap();
            String url = getTicketUrl();
            if (!TextUtils.isEmpty(url)) {
                handleOpenTicketUrl(url);
            }
        });
        mPrizeLayout.setOnClickListener(view -> {
            showPrizeOnlyDialog();
        });
        mBlockBadgeView.setOnClickListener(view -> showBlockDialog());
    }

    protected void initFutureEvent() {
        // Marks the screen blocked, clears all tiles and puts the weight model in future mode
        // before inflating the placeholder. The placeholder gets zero width so its weight, set in
        // initWeights, decides its size. Its text shows the opening date as "MMM dd" in US
        // English, and tapping it asks for a TBA reminder or an opening reminder.
        mBlocked = true;
        removePlayViews();
        mPromotionHomeWeight.forFuture();
        mHappyBadgeView.setVisibility(View.GONE);
        mPlusBadgeView.setVisibility(View.GONE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.future_event, mTicketLayout, false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        p.width = 0;
        Date availableFrom = mPromotion.getAvailableFrom();
        // The US locale keeps month abbreviations in English whatever the device language is.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd", Locale.US);
        TextView textView = view.findViewById(R.id.textBlocked);
        textView.setText(safeGetString(mPromotion.isTba() ? R.string.home_tba_event : R.string.home_blocked_event, format.format(availableFrom)));
        textView.setOnClickListener(v -> {
            SoundFx.getInstance().playTap();
            if (mPromotion.isTba()) {
                setTbaReminder();
            } else {
                showOpenReminder();
            }
        });
        mTicketLayout.addView(view, p);
        // For TBA events the prize area is greyed out and not tappable; any other placeholder
        // re-enables it, since the same views are reused across rebuilds.
        if (mPromotion.isTba()) {
            mPrizeLayout.setEnabled(false);
            mPrizeLayout.setAlpha(0.5f);
        } else {
            mPrizeLayout.setEnabled(true);
            mPrizeLayout.setAlpha(1f);
        }
        initWeights();
    }

    protected void setTbaReminder() {
        // A server error saying the request already exists counts as success, because the reminder
        // is in place either way. The toast is skipped when the callback arrives after the
        // fragment has lost its context.
        UserService.setTbaNotification(mPromotion, e -> {
            boolean success = e == null;
            if (e != null && e.getMessage() != null && e.getMessage().equalsIgnoreCase("Notification request already exists")) {
                success = true;
            }

            if (CommonUtil.isContextValid(getContext())) {
                Toast.makeText(getContext(), success ? R.string.notification_event_tba_success : R.string.error_saving_tba_notification, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void showOpenReminder() {
        // Offers two ways to be reminded. The first listener opens a calendar insert intent, and a
        // failure such as no calendar app shows an error toast. The second schedules a local
        // notification. The analytics flag records which path was taken (false for calendar, true
        // for local).
        Dialogs.confirmNotification(getContext(), safeGetString(R.string.notification_event_open_confirm), (dialog, which) -> {
            try {
                startActivity(CalendarUtil.getForOpenPromotion(mPromotion));
                Toast.makeText(getContext(), R.string.notification_event_open_success, Toast.LENGTH_LONG).show();
                Analytics.sendSetOpensOnEvent(mPromotion, false);
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.error_saving_calendar, Toast.LENGTH_LONG).show();
            }
        }, (dialog, which) -> {
            Scheduler.schedulePromotionOpen(mPromotion);
            Toast.makeText(getContext(), R.string.notification_event_open_success, Toast.LENGTH_LONG).show();
            Analytics.sendSetOpensOnEvent(mPromotion, true);
        });
        Analytics.logEvent("promotionOpensOnAlert", MapBuilder.of("promotionId", mPromotion.getParseId()));
    }

    /**
     * Reuses the textBlocked view that initFutureEvent inflated, so it must run after it, as
     * initGameLayout does. Without blocking data it leaves the placeholder text and does not set
     * mBlocked itself.
     */
    protected void initBlockedEvent() {
        PlayerBlockingData blockingData = Settings.getPlayerBlockingData();
        if (blockingData == null) {
            return;
        }
        mBlocked = true;
        TextView textView = mTicketLayout.findViewById(R.id.textBlocked);
        // A global block that is still running shows its end date ("MMMM d") and offers a calendar
        // or local reminder for that time. An expired or event-only block gets a fixed text with
        // no tap action.
        if (blockingData.isGlobal() && System.currentTimeMillis() < blockingData.getUntil()) {
            String date = new SimpleDateFormat("MMMM d", Locale.US).format(new Date(blockingData.getUntil()));
            textView.setText(safeGetString(R.string.blocked_global, date));
            textView.setOnClickListener(v -> {
                SoundFx.getInstance().playTap();
                Dialogs.confirmNotification(getContext(), safeGetString(R.string.notification_blocked_reminder_confirm), (dialog, which) -> {
                    try {
                        startActivity(CalendarUtil.getForUnblockedUser());
                        Toast.makeText(getContext(), R.string.notification_blocked_reminder_success, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.error_saving_calendar, Toast.LENGTH_LONG).show();
                    }
                }, (dialog, which) -> {
                    Scheduler.scheduleUnblockedReminder(blockingData.getUntil());
                    Toast.makeText(getContext(), R.string.notification_blocked_reminder_success, Toast.LENGTH_LONG).show();
                });
            });
        } else {
            textView.setText(safeGetString(R.string.blocked_event_only));
            textView.setOnClickListener(null);
        }
    }

    protected void initPastEventWithDiscount() {
        // Runs after initFutureEvent and only swaps the placeholder text; tapping it does nothing.
        TextView textView = mTicketLayout.findViewById(R.id.textBlocked);
        textView.setText(R.string.blocked_past_with_discount);
        textView.setOnClickListener(null);
    }

    protected void initOpenEvent() {
        // Rebuilds the open row from scratch. Happy hour 2 needs an off-site promotion and a happy
        // hour 1 score. Bonus 1 needs a game 3 score, and bonus 2 also needs a bonus 1 score. For
        // example, game 3 at 500 and bonus 1 at 0 adds only the bonus 1 tile. Tiles are created
        // disabled, and refreshHomePlayViews enables them through setScore.
        removePlayViews();
        boolean addHappyHour2 = !mOnSitePromo && mLeaderboardRow != null && mLeaderboardRow.getScore(GameType.HAPPY_HOUR_1) > 0;
        boolean addBonus1 = false;
        boolean addBonus2 = false;
        if (mLeaderboardRow != null && mLeaderboardRow.getScores() != null && mLeaderboardRow.getScores()[GameType.GAME_3.ordinal()] > 0) {
            addBonus1 = true;
            if (mLeaderboardRow.getScores()[GameType.BONUS_1.ordinal()] > 0) {
                addBonus2 = true;
            }
        }
        mHappyBadgeView.setVisibility(mOnSitePromo ? View.GONE : View.VISIBLE);
        mHappyBadgeView.setText(safeGetString(R.string.home_plus_pts, ScoreManager.getInstance().getHappyHourBonusScore()));
        // The playable count passed here is 0; refreshWeightsAndTitles later recomputes it from
        // the tiles once they exist.
        mPromotionHomeWeight.refresh(addBonus1, addBonus2, addHappyHour2, 0);

        // The loop maps slot 0 to GAME_1, slot 1 to GAME_2 and slot 2 to GAME_3. Tiles are
        // appended after the two children that removePlayViews keeps.
        for (int i = 0; i < 3; i++) {
            GameType type = GameType.GAME_1;
            if (i == INDEX_2) {
                type = GameType.GAME_2;
            } else if (i == INDEX_3) {
                type = GameType.GAME_3;
            }
            PromotionHomePlayView view = new PromotionHomePlayView(getContext(), type, this);
            view.disable();
            mPromotionHomePlayViews[i] = view;
            mTicketLayout.addView(view, getDayViewParams());
        }

        // On-site promotions get no happy-hour tiles, which is also why addHappyHour2 is false for
        // them.
        if (!mOnSitePromo) {
            mHappyHour1View = new HappyHourView(getContext(), GameType.HAPPY_HOUR_1, mPromotion.getHappyHourStarts(), this);
            mHappyHour1View.disable();
            mTicketLayout.addView(mHappyHour1View, getDayViewParams());
        }
        if (addBonus1) {
            addBonus1Game();
        }
        if (addBonus2) {
            addBonus2Game();
        }
        if (addHappyHour2) {
            addHappyHour2Game();
        }
        // Scores are applied only when a row exists; before that the tiles stay disabled.
        if (mLeaderboardRow != null) {
            refreshHomePlayViews();
            refreshDiscount();
        }
    }

    protected void addBonus1Game() {
        // Adding twice is a no-op. Index 5 is the slot after the two kept children and the three
        // game tiles, so off-site the bonus lands just before happy hour 1, and on-site at the
        // end.
        if (mPromotionHomePlayViews[INDEX_BONUS_1] != null) {
            return;
        }
        // With fewer than five children the fixed positions do not exist yet, so the whole row is
        // rebuilt first.
        if (mTicketLayout.getChildCount() < 5) {
            initGameLayout();
        }
        PromotionHomePlayView view = new PromotionHomePlayView(getContext(), GameType.BONUS_1, this);
        view.disable();
        mPromotionHomePlayViews[INDEX_BONUS_1] = view;
        mTicketLayout.addView(view, 5, getDayViewParams());
        refreshWeightsAndTitles();
    }

    protected void addBonus2Game() {
        // Bonus 2 goes in at index 6, right after bonus 1, which is why at least six children are
        // required before inserting.
        if (mPromotionHomePlayViews[INDEX_BONUS_2] != null) {
            return;
        }
        if (mTicketLayout.getChildCount() < 6) {
            initGameLayout();
        }
        PromotionHomePlayView view = new PromotionHomePlayView(getContext(), GameType.BONUS_2, this);
        view.disable();
        mPromotionHomePlayViews[INDEX_BONUS_2] = view;
        mTicketLayout.addView(view, 6, getDayViewParams());
        refreshWeightsAndTitles();
    }

    /**
     * removePlayViews does not clear mHappyHour2View, so an existing view may be detached. In that
     * case it is put back right after happy hour 1 unless it is already a child. The old parent
     * must be removed first, because a view can only be added to one ViewGroup.
     */
    protected void addHappyHour2Game() {
        if (mHappyHour2View != null) {
            for (int i = 0; i < mTicketLayout.getChildCount(); i++) {
                if (mTicketLayout.getChildAt(i) == mHappyHour2View) {
                    return;
                }
            }
            if (mHappyHour2View.getParent() != null) {
                ((ViewGroup) mHappyHour2View.getParent()).removeView(mHappyHour2View);
            }
            mTicketLayout.addView(mHappyHour2View, 1 + mTicketLayout.indexOfChild(mHappyHour1View), getDayViewParams());
            return;
        }
        // A new view is built only on first use, disabled like the other tiles, and the weights
        // are then recomputed for the extra column.
        mHappyHour2View = new HappyHourView(getContext(), GameType.HAPPY_HOUR_2, mPromotion.getHappyHourStarts(), this);
        mHappyHour2View.disable();
        mTicketLayout.addView(mHappyHour2View, 1 + mTicketLayout.indexOfChild(mHappyHour1View), getDayViewParams());
        refreshWeightsAndTitles();
    }

    protected void refreshHomePlayViews() {
        // Returns until the row has been built and a row with at least eight score entries exists.
        // Because onCreateView calls onRefreshScore before initGameLayout, the first call usually
        // stops here.
        if (mPromotionHomePlayViews == null
                || mPromotionHomePlayViews.length < 3
                || mPromotionHomePlayViews[INDEX_1] == null
                || mLeaderboardRow == null
                || mLeaderboardRow.getScores() == null
                || mLeaderboardRow.getScores().length < 8) {
            return;
        }

        int score1 = mLeaderboardRow.getScore(GameType.GAME_1);
        int score2 = mLeaderboardRow.getScore(GameType.GAME_2);
        int score3 = mLeaderboardRow.getScore(GameType.GAME_3);
        int scoreHappy1 = mLeaderboardRow.getScore(GameType.HAPPY_HOUR_1);
        int scoreHappy2 = mLeaderboardRow.getScore(GameType.HAPPY_HOUR_2);
        int scoreBonus1 = mLeaderboardRow.getScore(GameType.BONUS_1);
        int scoreBonus2 = mLeaderboardRow.getScore(GameType.BONUS_2);
        // The highest score across all seven games is given to every tile along with its own
        // score.
        int maxScore = CommonUtil.max(score1, score2, score3, scoreHappy1, scoreHappy2, scoreBonus1, scoreBonus2);

        // Games unlock in sequence: a game only gets a score display once the one before it has a
        // score, and the later tiles are disabled. For example, game 1 at 300 and game 2 at 0 show
        // 300 and 0 (flagged unscored), while game 3 and both bonuses are disabled.
        if (score1 <= 0) {
            mPromotionHomePlayViews[INDEX_1].setScore(0, maxScore, true);
            disableHomePlayViews(INDEX_2, INDEX_3, INDEX_BONUS_1, INDEX_BONUS_2);
        } else {
            mPromotionHomePlayViews[INDEX_1].setScore(score1, maxScore, false);
            if (score2 <= 0) {
                mPromotionHomePlayViews[INDEX_2].setScore(0, maxScore, true);
                disableHomePlayViews(INDEX_3, INDEX_BONUS_1, INDEX_BONUS_2);
            } else {
                mPromotionHomePlayViews[INDEX_2].setScore(score2, maxScore, false);
                mPromotionHomePlayViews[INDEX_3].setScore(score3, maxScore, score3 <= 0);
                disableHomePlayViews(INDEX_BONUS_1, INDEX_BONUS_2);
            }
        }
        // If neither bonus 1 nor game 3 has a score, existing bonus tiles are removed and the open
        // row is rebuilt without them. Otherwise the bonus 1 tile is ensured, and bonus 2 appears
        // only after bonus 1 has scored.
        if (scoreBonus1 <= 0 && score3 <= 0) {
            if (mPromotionHomePlayViews[INDEX_BONUS_1] != null) {
                mTicketLayout.removeView(mPromotionHomePlayViews[INDEX_BONUS_1]);
                mPromotionHomePlayViews[INDEX_BONUS_1] = null;
                if (mPromotionHomePlayViews[INDEX_BONUS_2] != null) {
                    mTicketLayout.removeView(mPromotionHomePlayViews[INDEX_BONUS_2]);
                    mPromotionHomePlayViews[INDEX_BONUS_2] = null;
                }
                initOpenEvent();
            }
        } else {
            if (mPromotionHomePlayViews[INDEX_BONUS_1] == null) {
                addBonus1Game();
            }
            mPromotionHomePlayViews[INDEX_BONUS_1].setScore(scoreBonus1, maxScore, scoreBonus1 <= 0);
            if (scoreBonus1 > 0) {
                if (mPromotionHomePlayViews[INDEX_BONUS_2] == null) {
                    addBonus2Game();
                }
                mPromotionHomePlayViews[INDEX_BONUS_2].setScore(scoreBonus2, maxScore, scoreBonus2 <= 0);
            }
        }

        // The plus badge is hidden here; the delayed badge pass in initWeights shows it again when
        // bonus 2 qualifies.
        mPlusBadgeView.setVisibility(View.GONE);

        // A happy hour 1 score hides its badge and adds the happy hour 2 tile; the badge then
        // follows the happy hour 2 score.
        if (mHappyHour1View != null) {
            mHappyHour1View.setScore(scoreHappy1, maxScore, scoreHappy1 <= 0);
            if (scoreHappy1 > 0) {
                mHappyBadgeView.setVisibility(View.GONE);
                if (mHappyHour2View == null) {
                    addHappyHour2Game();
                }
            }
        }
        if (mHappyHour2View != null) {
            mHappyHour2View.setScore(scoreHappy2, maxScore, scoreHappy2 <= 0);
            if (scoreHappy2 > 0) {
                mHappyBadgeView.setVisibility(View.GONE);
            } else {
                mHappyBadgeView.setVisibility(View.VISIBLE);
            }
        }

        refreshWeightsAndTitles();
    }

    /**
     * Null slots are skipped, so callers can pass bonus indices before those tiles exist.
     */
    protected void disableHomePlayViews(int... indices) {
        for (int index : indices) {
            if (mPromotionHomePlayViews[index] != null) {
                mPromotionHomePlayViews[index].disable();
            }
        }
    }

    /**
     * Counts playable tiles, including the happy-hour tiles, and refreshes the weight model with
     * which optional tiles are present, unless the screen is in future mode. The order markers are
     * shown on bonus 1 and happy hour 1 only when their follow-up tile exists.
     */
    protected void refreshWeightsAndTitles() {
        if (mPromotionHomeWeight.isFuture()) {
            return;
        }
        int count = 0;
        for (PromotionHomePlayView view : mPromotionHomePlayViews) {
            if (view != null && view.canPlay()) {
                count++;
            }
        }
        if (mHappyHour1View != null && mHappyHour1View.canPlay()) {
            count++;
        }
        if (mHappyHour2View != null && mHappyHour2View.canPlay()) {
            count++;
        }
        boolean hasBonus1 = mPromotionHomePlayViews[INDEX_BONUS_1] != null;
        boolean hasBonus2 = mPromotionHomePlayViews[INDEX_BONUS_2] != null;
        boolean hasHappy2 = mHappyHour2View != null;
        mPromotionHomeWeight.refresh(hasBonus1, hasBonus2, hasHappy2, count);

        initWeights();

        if (hasBonus1) {
            mPromotionHomePlayViews[INDEX_BONUS_1].setOrderViewVisible(hasBonus2);
        }

        if (mHappyHour1View != null) {
            mHappyHour1View.setOrderViewVisible(hasHappy2);
        }
    }

    protected void initWeights() {
        // Both the tile row and the header label row get the same weight sum, so each header lines
        // up over the tiles it labels.
        mTicketLayout.setWeightSum(mPromotionHomeWeight.getSum());
        mTicketLabelLayout.setWeightSum(mPromotionHomeWeight.getSum());

        ViewUtil.setWeight(mPracticeLabel, mPromotionHomeWeight.getPractice());
        ViewUtil.setWeight(mPracticeView, mPromotionHomeWeight.getPractice());
        ViewUtil.setWeight(mGoForTicketsView, mPromotionHomeWeight.getGoForTickets());
        ViewUtil.setWeight(mBonusLabelView, mPromotionHomeWeight.getBonus());
        ViewUtil.setWeight(mHappyHourLabelView, mPromotionHomeWeight.getHappyHour());
        // With no bonus weight the separator before the bonus header would stand alone, so it is
        // hidden.
        mBonusSeparator.setVisibility(mPromotionHomeWeight.getBonus() == 0f ? View.GONE : View.VISIBLE);

        // In future mode the placeholder takes the go-for-tickets share. Otherwise each tile gets
        // the playable or unplayable weight by its canPlay state.
        if (mPromotionHomeWeight.isFuture()) {
            View view = mTicketLayout.findViewById(R.id.layoutBlocked);
            if (view != null) {
                ViewUtil.setWeight(view, mPromotionHomeWeight.getGoForTickets());
            }
        } else {
            for (PromotionHomePlayView playView : mPromotionHomePlayViews) {
                if (playView != null) {
                    ViewUtil.setWeight(playView, playView.canPlay() ? mPromotionHomeWeight.getPlayable() : mPromotionHomeWeight.getUnplayable());
                }
            }
            if (mPromotionHomeWeight.hasHappy1() && mHappyHour1View != null) {
                ViewUtil.setWeight(mHappyHour1View, mHappyHour1View.canPlay() ? mPromotionHomeWeight.getPlayable() : mPromotionHomeWeight.getUnplayable());
            }
            if (mPromotionHomeWeight.hasHappy2() && mHappyHour2View != null) {
                ViewUtil.setWeight(mHappyHour2View, mHappyHour2View.canPlay() ? mPromotionHomeWeight.getPlayable() : mPromotionHomeWeight.getUnplayable());
            }
        }

        // Badge positions depend on the tiles' laid-out x and width, so they are computed 100ms
        // later, after the new weights have been laid out.
        mTicketLayout.postDelayed(() -> {
            initBonus1Badge();
            initBonus2Badge();
        }, 100);
    }

    /**
     * Applies only off-site, with a row present and a discount available. The discount unlocks
     * when any single game score reaches the threshold. For example, with a threshold of 8000, a
     * first load with a best of 5000 stays locked; a later refresh with 9000 sets mUnlockScore to
     * 9000 and mJustUnlockedDiscount, which onVisibleAgain turns into a congratulations dialog.
     */
    protected void refreshDiscount() {
        if (mLeaderboardRow != null && !mOnSitePromo && mPromotion.isDiscountAvailable()) {
            int[] scores = mLeaderboardRow.getScores();
            Discount discount = mPromotion.getDiscount();
            if (scores != null) {
                for (int score : scores) {
                    if (score >= discount.getDiscountScore()) {
                        // Marked as just unlocked only when this is not the first load and the
                        // discount was locked before; a player already above the threshold on
                        // first load unlocks silently.
                        if (!mFirstScoreLoading && !mDiscountUnlocked) {
                            //discount unlock
                            mUnlockScore = score;
                            mJustUnlockedDiscount = true;
                        }
                        mDiscountUnlocked = true;
                        break;
                    }
                }
            }
            mFirstScoreLoading = false;
            // Unlocked shows the discount badge and starts its timer. Locked reuses the counter
            // view to show the threshold and the custom discount text on up to ten lines.
            if (mDiscountUnlocked) {
                mPromoCounterView.setVisibility(View.GONE);
                mTicketDiscountBadgeView.showDiscount();
                mTicketDiscountBadgeView.startTimer();
            } else {
                mPromoCounterView.setVisibility(View.VISIBLE);
                mPromoCounterView.setLines(3);
                String text = safeGetString(R.string.discount_promotion_custom, discount.getDiscountScore(), discount.getDiscountCustomText());
                mPromoCounterView.setMinLines(0);
                mPromoCounterView.setMaxLines(10);
                mPromoCounterView.setText(text);
                mPromoCounterView.setBackgroundResource(R.drawable.discount_promo_badge);
                mTicketDiscountBadgeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * mGameStarted blocks a second start while one is loading; onInitFailed resets it. mRecapType
     * is set so showRecapAfterGame can find this game's result afterwards. The initializer gets
     * the current row and reports back through onInitFinished or onInitFailed.
     */
    protected void start(GameType type) {
        if (mGameStarted) {
            return;
        }
        if (CommonUtil.isAnimationScaleTweaked()) {
            Dialogs.animationScaleWarning(getContext());
            return;
        }
        mLastGameType = type;
        mRecapType = type;
        mGameStarted = true;
        mGameInitializer.setGameType(type);
        mGameInitializer.setLeaderboardRow(mLeaderboardRow);
        mGameInitializer.init();
        showLoading();
    }

    protected void showRecap(GameType type) {
        // A recap needs the stored question order for that game; without it an error dialog is
        // shown.
        if (mLeaderboardRow == null || mLeaderboardRow.getOrders() == null || mLeaderboardRow.getOrders()[type.ordinal()] == null) {
            Dialogs.error(getContext(), safeGetString(R.string.error_no_quiz_data));
            return;
        }
        List<String> order = mLeaderboardRow.getOrders()[type.ordinal()];
        mRecapImagesDownloaded = 0;
        // One image is expected per question id in the order, and the recap fragment opens only
        // after that many image broadcasts.
        mRecapImagesToDownload = order.size();
        mRecapType = type;
        showLoading();

        ContentService.getQuizItemsForLn(order, (items, e) -> {
            if (e == null) {
                if (mRecapType != null) {
                    // The result is cached only if the recap was not cancelled meanwhile. It
                    // stores the items with this game's answers, score and duration, plus the
                    // full-score duration constant, and then starts the image prefetch.
                    GameResultCache.getInstance().put(mPromotion.getParseId(), mRecapType, items, mLeaderboardRow.getAnswers(mRecapType), mLeaderboardRow.getScores()[mRecapType.ordinal()], mLeaderboardRow.getDurations()[mRecapType.ordinal()], GameModel.FULL_SCORE_GAME_DURATION);
                    prefetchRecap(items);
                }
            } else {
                Dialogs.error(getContext(), CommonUtil.getErrorMessage(e));
            }
        });
    }

    /**
     * Assumes the global BigImageViewer loader is a GlideImageLoader; the cast throws otherwise.
     * Each item's image URL is prefetched, and completions come back as ACTION_IMAGE_LOADED
     * broadcasts.
     */
    protected void prefetchRecap(List<QuizItem> items) {
        List<Uri> uris = new ArrayList<>();
        for (QuizItem item : items) {
            uris.add(Uri.parse(item.getImage()));
        }
        GlideImageLoader imageLoader = (GlideImageLoader) BigImageViewer.imageLoader();
        imageLoader.prefetch(getContext(), uris, BasePromotionFragment.ACTION_IMAGE_LOADED);
    }

    /**
     * Without a cached result it returns silently and waits for a later broadcast. Clearing
     * mRecapType after opening the fragment makes any further broadcasts for this recap ignored.
     */
    protected void showRecapFragment() {
        if (GameResultCache.getInstance().get(mPromotion.getParseId(), mRecapType) == null) {
            return;
        }
        hideLoading();
        getMainActivity().addFragment(RecapFragment.newInstance(mPromotion, mRecapType));
        mRecapType = null;
    }

    protected String getTicketUrl() {
        // The discount URL replaces the event's ticket URL only while the discount is both
        // unlocked and still available.
        String url = mPromotion.getEvent().getTicketUrl();
        Discount discount = mPromotion.getDiscount();
        if (mDiscountUnlocked && mPromotion.isDiscountAvailable()) {
            url = discount.getDiscountUrl();
        }
        return url;
    }

    protected void showPrizeOnlyDialog() {
        // Builds the prize text, adds a discount line that depends on whether the discount is
        // unlocked, and passes it through the getFullPrizeString hook. The Winners button (the
        // neutral button, android.R.id.button3) is disabled when there are no winners or the
        // promotion is on-site, and its listener checks the same conditions.
        String prize = mPromotion.getPrize();
        String positiveText = safeGetString(R.string.close);
        String winnerText = safeGetString(R.string.home_winners);
        String rulesText = safeGetString(R.string.home_prize_rules);

        DialogInterface.OnClickListener winnerListener = (dialog, which) -> {
            if (mHasWinners && !mOnSitePromo && CommonUtil.isActivityExists(getActivity())) {
                getMainActivity().addFragment(WinnerFragment.newInstance(mPromotion));
            }
        };

        DialogInterface.OnClickListener rulesListener = (dialog, which) -> {
            Intent intent = IntentUtil.getBrowserIntent(ApiConstants.getEventRulesUrl(mPromotion.getParseId()));
            if (intent != null) {
                startActivity(intent);
            }
            Analytics.logEvent("promotionTicketsAlertRules", MapBuilder.of("promotionId", mPromotion.getParseId()));
        };

        Discount discount = mPromotion.getDiscount();
        if (mDiscountUnlocked && mPromotion.isDiscountAvailable()) {
            prize += safeGetString(R.string.discount_unlocked_prize_custom, discount.getDiscountUnlockedCustomText());
        } else if (mPromotion.isDiscountAvailable()) {
            prize += safeGetString(R.string.discount_not_unlocked_prize_custom, discount.getDiscountScore(), discount.getDiscountCustomText());
        }
        prize = getFullPrizeString(prize);
        Analytics.logEvent("promotionTicketsAlert", MapBuilder.of("promotionId", mPromotion.getParseId()));

        Dialog dialog = Dialogs.show(Dialogs.createDefault(getContext())
                .setTitle(null)
                .setMessage(prize)
                .setPositiveButton(positiveText, null)
                .setNegativeButton(rulesText, rulesListener)
                .setNeutralButton(winnerText, winnerListener));
        if (dialog != null) {
            // The message view is looked up after the dialog is shown, so it exists, and its text
            // is set to 16sp.
            TextView messageView = dialog.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }

            if (!mHasWinners || mOnSitePromo) {
                //disable winners button
                TextView button = dialog.findViewById(android.R.id.button3);
                if (button != null) {
                    button.setEnabled(false);
                }
            }
        }
    }

    protected void showBlockDialog() {
        Dialogs.message(getContext(), safeGetString(R.string.home_block_badge_message));
    }

    /**
     * Keeps the first two children of the ticket row and removes every later one, after stopping
     * the happy-hour text animations. The tile slots are cleared, but the happy-hour fields keep
     * their views, which addHappyHour2Game can reattach.
     */
    protected void removePlayViews() {
        int childCount = mTicketLayout.getChildCount();

        if (mHappyHour1View != null) {
            mHappyHour1View.stopTextAnimation();
        }
        if (mHappyHour2View != null) {
            mHappyHour2View.stopTextAnimation();
        }

        if (mPromotionHomePlayViews != null) {
            for (int i = 0; i < mPromotionHomePlayViews.length; i++) {
                if (mPromotionHomePlayViews[i] != null) {
                    mPromotionHomePlayViews[i].removeAllViews();
                }
            }
        }
        if (childCount > 2) {
            mTicketLayout.removeViews(2, childCount - 2);
        }

        if (mPromotionHomePlayViews != null) {
            Arrays.fill(mPromotionHomePlayViews, null);
        }
    }

    @Override
    public void onInitFinished(Object gameData) {
        if (!CommonUtil.isActivityExists(getActivity())) {
            return;
        }
        hideLoading();

        PromotionQuiz promotionQuiz = (PromotionQuiz) gameData;
        SoundFx.getInstance().stopAllSounds();
        CountDownActivity.startActivity(getContext(), promotionQuiz, true);
        mAdWatched = false;
    }

    @Override
    public void onInitFailed(GameInitializer.Status status) {
        mGameStarted = false;

        if (!CommonUtil.isActivityExists(getActivity())) {
            return;
        }
        hideLoading();
        int messageId = R.string.error_unknown;
        switch (status) {
            case OUT_OF_SYNC:
                messageId = R.string.error_device_time_is_not_in_sync;
                break;
            case USER_NOT_SUBSCRIBED:
                messageId = R.string.error_user_not_subscribed;
                break;
            case FAILED_TO_GET_QUESTIONS:
                messageId = R.string.error_failed_to_get_questions;
                break;
            case USER_SUSPENDED:
                messageId = R.string.error_user_suspended;
                break;
            // Email verification and a missing game have their own screens and return before the
            // generic dialogs below.
            case VERIFY_FACEBOOK_EMAIL:
                getContext().startActivity(new Intent(getActivity(), EmailVerificationActivity.class));
                return;
            case GAME_MISSING:
                showGameMissingDialog();
                return;
            default:
                break;
        }
        // An unsubscribed user gets a sign-up prompt and FORCE_UPDATE gets the update dialog;
        // every other status shows its mapped error text, or the unknown-error text.
        if (status == GameInitializer.Status.USER_NOT_SUBSCRIBED && getContext() != null) {
            Dialogs.custom(getContext(), safeGetString(R.string.warning_title), safeGetString(messageId), safeGetString(R.string.not_now), safeGetString(R.string.profile_sign_up), null, (dialog, which) -> getContext().startActivity(new Intent(getActivity(), ProfileActivity.class)));
        } else if (status == GameInitializer.Status.FORCE_UPDATE && getContext() != null) {
            Dialogs.forceUpdate(getContext());
        } else if (getContext() != null) {
            Dialogs.error(getContext(), safeGetString(messageId));
        }
    }

    @Override
    public void onPlayClicked(PromotionHomePlayView view) {
        if (view instanceof HappyHourView && ((HappyHourView) view).isTimerShowed()) {
            showHappyHourDialog();
            return;
        }

        GameType gameType = view.getGameType();

        if (view.getScore() > 0 && !view.isReplayAllowed()) {
            showRecap(gameType);
        } else {
            if (CommonUtil.isAnimationScaleTweaked()) {
                Dialogs.animationScaleWarning(getContext());
            } else if (gameType == GameType.PRACTICE || (mOnSitePromo && gameType != GameType.BONUS_1 && gameType != GameType.BONUS_2)) {
                start(gameType);
            } else if (gameType == GameType.BONUS_1) {
                showBonus1WatchAdDialogIfNeeded(true);
            } else if (gameType == GameType.BONUS_2) {
                showBonus2WatchAdDialogIfNeeded(true);
            } else if (view.isReplayAllowed()) {
                showWatchAdDialogForReplay(gameType);
            } else {
                start(gameType);
            }
        }
    }

    @Override
    public void onVisibleAgain() {
        // Runs the follow-up only after a recap that followed a game. After a non-practice game,
        // the notification-method screen opens first while the phone dialog has not been shown
        // yet; its result comes back through onActivityResult and calls this method again.
        if (mRecapStartedAfterGame) {
            if (mLastGameType != null && mLastGameType != GameType.PRACTICE && !Settings.isPhoneDialogShown()) {
                openPhoneActivity();
            } else {
                mRecapStartedAfterGame = false;
                // Dialogs wait for the leaderboard update so their score checks see the new
                // result. Bonus 1 wins over bonus 2, and the purchase reminder only appears when
                // neither ad dialog was shown.
                waitForLeaderboardUpdate(() -> {
                    if (!showBonus1WatchAdDialogIfNeeded(false) && !showBonus2WatchAdDialogIfNeeded(false)) {
                        showPurchaseReminderDialogIfNeeded();
                    }
                });
            }
            // Queued separately from the dialogs above, so the congratulations dialog can appear
            // alongside them; showDiscountCongratulations clears the flag once it shows.
            if (mJustUnlockedDiscount) {
                waitForLeaderboardUpdate(() -> {
                    showDiscountCongratulations(mUnlockScore);
                });
            }
        }
    }

    protected void waitForLeaderboardUpdate(Runnable runnable) {
        // When the update has already finished, the runnable runs at once on the calling thread.
        // Otherwise it runs later on the main thread, after polling. STATUS_ERROR also releases the
        // runnable, so callers must cope with stale leaderboard data.
        if (mLeaderboardUpdateStatus == STATUS_DONE) {
            runnable.run();
        } else {
            AsyncJob.doInBackground(() -> {
                // poll until the leaderboard update has finished or failed
                while (mLeaderboardUpdateStatus != STATUS_DONE && mLeaderboardUpdateStatus != STATUS_ERROR) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        L.e(e);
                    }
                }

                AsyncJob.doOnMainThread(runnable::run);
            });
        }
    }

    protected void openPhoneActivity() {
        // The 280ms post delays the notification-method screen. It receives the promotion
        // background (its image URL or the bundled fallback) and the promotion id.
        if (getActivity() == null) {
            return;
        }
        mTicketLayout.postDelayed(() -> {
            NotificationMethodActivity.startActivity(this, !TextUtils.isEmpty(mPromotion.getImageName()) ? ImageManager.getImageNameUrl(mPromotion.getImageName()) : CommonUtil.getResourcePath(getActivity(), R.drawable.background_menu), mPromotion.getParseId());
        }, 280);
    }

    protected void showHappyHourDialog() {
        // Formats the happy hour as a one-hour window from the promotion's start hour with the
        // "ha" pattern. For example, a start of 20 gives "8PM" to "9PM", and 23 gives "11PM" to
        // "12AM" because adding an hour rolls past midnight. The bonus points are mentioned only
        // when the bonus is above zero.
        int happyHourBonus = ScoreManager.getInstance().getHappyHourBonusScore();
        SimpleDateFormat formatter = new SimpleDateFormat("ha", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, mPromotion.getHappyHourStarts());
        String fromTime = formatter.format(calendar.getTime());
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        String toTime = formatter.format(calendar.getTime());
        String message = happyHourBonus > 0 ? safeGetString(R.string.happy_hour_dialog_message_long, fromTime, toTime, happyHourBonus) : safeGetString(R.string.happy_hour_dialog_message, fromTime, toTime);
        Dialogs.custom(getContext(), safeGetString(R.string.happy_hour_dialog_title), message, null, safeGetString(R.string.ok), null, null);
    }

    protected boolean showBonus2WatchAdDialogIfNeeded(boolean manualCall) {
        // Offered when bonus 1 has a score and bonus 2 does not (or the array is too short), and
        // only once per day unless the player tapped the tile. The tile is added before the dialog
        // and the day is recorded. Choosing the video opens VideoActivity for BONUS_2, whose
        // result starts that game in onActivityResult. Returns true only when the dialog was
        // shown, which stops the chain in onVisibleAgain.
        if (mLeaderboardRow != null && getContext() != null && !mBlocked) {
            int[] scores = mLeaderboardRow.getScores();
            if (scores != null && scores.length > GameType.BONUS_1.ordinal() && scores[GameType.BONUS_1.ordinal()] > 0) {
                if (scores.length <= GameType.BONUS_2.ordinal() || scores[GameType.BONUS_2.ordinal()] <= 0) {
                    if (!Settings.isBonus2DialogShownForToday(mPromotion.getParseId()) || manualCall) {
                        addBonus2Game();
                        Settings.saveBonus2WatchAdShownForToday(mPromotion.getParseId());
                        int videoBonus = ScoreManager.getInstance().getVideoBonusScore();
                        String message = videoBonus > 0 ? safeGetString(R.string.watch_ad_message_long, videoBonus) : safeGetString(R.string.watch_ad_message);
                        Dialogs.custom(getContext(), null, message, safeGetString(R.string.not_now), safeGetString(R.string.watch_ad_watch_video), (dialog, which) -> Analytics.logEvent("promotionBonusGameForAdAnswer", MapBuilder.of("promotionId", mPromotion.getParseId(), "answer", "no")), (dialog, which) -> {
                            if (CommonUtil.isContextValid(getContext())) {
                                // Ad names are picked by the genre's id when the genre is in the
                                // local database, and by an empty genre id otherwise.
                                Genre genre = DatabaseHelper.getInstance().getGenre(mGenre);
                                DatabaseHelper.closeLast();
                                VideoActivity.startActivity(this, genre != null ? VideoAdManager.getEventAdNames(mPromotion.getEvent(), genre.getParseId(), false) : VideoAdManager.getEventAdNames(mPromotion.getEvent(), "", false), mPromotion.getParseId(), null, VideoType.BONUS, GameType.BONUS_2);
                                Analytics.logEvent("promotionBonusGameForAdAnswer", MapBuilder.of("promotionId", mPromotion.getParseId(), "answer", "yes"));
                            }
                        });
                        Analytics.logEvent("promotionBonusGameForAdQuestion", MapBuilder.of("promotionId", mPromotion.getParseId()));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected void showWatchAdDialogForReplay(GameType gameType) {
        // The prompt is shown at most once per day; after that, taps go straight to the replay
        // video without asking. Either way the game starts only from the video result in
        // onActivityResult.
        if (getContext() != null && !mBlocked) {
            if (!Settings.isReplayWatchAdShownForToday(mPromotion.getParseId())) {
                Settings.saveReplayWatchAdShownForToday(mPromotion.getParseId());
                String message = safeGetString(R.string.watch_early_bird_ad_message);

                Dialogs.custom(getContext(), null, message, safeGetString(R.string.not_now), safeGetString(R.string.watch_ad_watch_video), (dialog, which) -> Analytics.logEvent("promotionBonusGameForAdAnswer", MapBuilder.of("promotionId", mPromotion.getParseId(), "answer", "no")), (dialog, which) -> startReplayGame(gameType));
                Analytics.logEvent("promotionBonusGameForAdQuestion", MapBuilder.of("promotionId", mPromotion.getParseId()));
            } else {
                startReplayGame(gameType);
            }
        }
    }

    protected void startReplayGame(GameType gameType) {
        // Opens the ad video tagged with the game to replay. The "yes" analytics event is also
        // logged when the daily prompt was skipped.
        if (CommonUtil.isContextValid(getContext())) {
            Genre genre = DatabaseHelper.getInstance().getGenre(mGenre);
            DatabaseHelper.closeLast();
            VideoActivity.startActivity(this, genre != null ? VideoAdManager.getEventAdNames(mPromotion.getEvent(), genre.getParseId(), false) : VideoAdManager.getEventAdNames(mPromotion.getEvent(), "", false), mPromotion.getParseId(), null, VideoType.BONUS, gameType);
            Analytics.logEvent("promotionBonusGameForAdAnswer", MapBuilder.of("promotionId", mPromotion.getParseId(), "answer", "yes"));
        }
    }

    protected boolean showBonus1WatchAdDialogIfNeeded(boolean manualCall) {
        // Same rules as the bonus 2 dialog, one step earlier: it needs a game 3 score and no bonus
        // 1 score, and the video result starts BONUS_1.
        if (mLeaderboardRow != null && getContext() != null && !mBlocked) {
            int[] scores = mLeaderboardRow.getScores();
            if (scores != null && scores.length > GameType.GAME_3.ordinal() && scores[GameType.GAME_3.ordinal()] > 0) {
                if (scores.length <= GameType.BONUS_1.ordinal() || scores[GameType.BONUS_1.ordinal()] <= 0) {
                    if (!Settings.isBonus1WatchAdShownForToday(mPromotion.getParseId()) || manualCall) {
                        addBonus1Game();
                        Settings.saveBonus1WatchAdShownForToday(mPromotion.getParseId());
                        int videoBonus = ScoreManager.getInstance().getVideoBonusScore();
                        String message = videoBonus > 0 ? safeGetString(R.string.watch_ad_message_long, videoBonus) : safeGetString(R.string.watch_ad_message);
                        Dialogs.custom(getContext(), null, message, safeGetString(R.string.not_now), safeGetString(R.string.watch_ad_watch_video), (dialog, which) -> Analytics.logEvent("promotionBonusGameForAdAnswer", MapBuilder.of("promotionId", mPromotion.getParseId(), "answer", "no")), (dialog, which) -> {
                            if (CommonUtil.isContextValid(getContext())) {
                                Genre genre = DatabaseHelper.getInstance().getGenre(mGenre);
                                DatabaseHelper.closeLast();
                                VideoActivity.startActivity(this, genre != null ? VideoAdManager.getEventAdNames(mPromotion.getEvent(), genre.getParseId(), false) : VideoAdManager.getEventAdNames(mPromotion.getEvent(), "", false), mPromotion.getParseId(), null, VideoType.BONUS, GameType.BONUS_1);
                                Analytics.logEvent("promotionBonusGameForAdAnswer", MapBuilder.of("promotionId", mPromotion.getParseId(), "answer", "yes"));
                            }
                        });
                        Analytics.logEvent("promotionBonusGameForAdQuestion", MapBuilder.of("promotionId", mPromotion.getParseId()));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected void showPurchaseReminderDialogIfNeeded() {
        // Needs an available, unlocked discount, scores for bonus 1 and happy hour 1, no reminder
        // yet today, and a position more than three places below the winners. For example, with 5
        // winners, position 9 qualifies and position 8 does not. Choosing to buy opens the
        // discount URL through the buy-ticket redirect.
        if (mLeaderboardRow == null) {
            return;
        }
        if (mPromotion.isDiscountAvailable() && mDiscountUnlocked && mLeaderboardRow.getScores() != null
                && mLeaderboardRow.getScores().length > GameType.BONUS_1.ordinal()
                && mLeaderboardRow.getScores()[GameType.BONUS_1.ordinal()] > 0
                && mLeaderboardRow.getScores()[GameType.HAPPY_HOUR_1.ordinal()] > 0
                && !Settings.isPurchaseReminderShownForToday(mPromotion.getParseId())
                && mLeaderboardRow.getPosition() > mPromotion.getWinnerCount() + 3) {
            Settings.savePurchaseReminderShownForToday(mPromotion.getParseId());
            String message = safeGetString(R.string.purchase_reminder_message_custom, mPromotion.getWinnerCount(), mPromotion.getDiscount().getDiscountUnlockedCustomText());
            Dialogs.custom(getContext(), null, message, safeGetString(R.string.purchase_reminder_no_thanks), safeGetString(R.string.purchase_reminder_get_tickets), null, (dialog, which) -> {
                Intent intent = IntentUtil.getBrowserIntent(formatPrizeUrl(mPromotion.getDiscount().getDiscountUrl()));
                if (intent != null) {
                    startActivity(intent);
                    sendTicketBuyEvent(true);
                }
            });
        }
    }

    protected void showDiscountCongratulations(int score) {
        // Shown only while the discount is still available, the score reaches the threshold and
        // the context is valid. The just-unlocked flag is cleared only when the dialog really
        // shows, so a skipped attempt can run again on the next onVisibleAgain.
        if (mPromotion.isDiscountAvailable() && score >= mPromotion.getDiscount().getDiscountScore() && CommonUtil.isContextValid(getContext())) {
            mJustUnlockedDiscount = false;
            String message = safeGetString(R.string.discount_congratulations_custom, score, mPromotion.getDiscount().getDiscountUnlockedCustomText());
            Dialogs.custom(getContext(), null, message, safeGetString(R.string.ok), safeGetString(R.string.home_buy_tickets), null, (dialog, which) -> {
                Intent intent = IntentUtil.getBrowserIntent(formatPrizeUrl(mPromotion.getDiscount().getDiscountUrl()));
                if (intent != null) {
                    startActivity(intent);
                    sendTicketBuyEvent(true);
                }
            });
        }
    }

    protected void showGameMissingDialog() {
        // Offers the first game, in order GAME_1, GAME_2, GAME_3, BONUS_1, that has no score yet.
        // No row means GAME_1, and when all four have scores no dialog is shown. The feedback
        // choice falls back to a toast when no app can handle the intent.
        GameType gameType = null;
        if (mLeaderboardRow != null) {
            for (GameType type : new GameType[]{GameType.GAME_1, GameType.GAME_2, GameType.GAME_3, GameType.BONUS_1}) {
                if (mLeaderboardRow.getScore(type) <= 0) {
                    gameType = type;
                    break;
                }
            }
        } else {
            gameType = GameType.GAME_1;
        }
        if (gameType == null) {
            return;
        }
        GameType selectedType = gameType;
        Dialogs.show(Dialogs.createDefault(getContext())
                .setMessage(safeGetString(R.string.error_game_missing))
                .setPositiveButton(safeGetString(R.string.error_game_missing_play_previous), (dialog, which) -> {
                    start(selectedType);
                })
                .setNegativeButton(safeGetString(R.string.error_game_missing_send_feedback), (dialog, which) -> {
                    try {
                        startActivity(IntentUtil.getFeedbackIntent(getContext()));
                    } catch (Exception e) {
                        L.w(e);
                        Toast.makeText(getContext(), R.string.error_no_activity_found, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNeutralButton(safeGetString(R.string.cancel), null));
    }

    protected void showBlockingHint() {
        Dialogs.message(getContext(), safeGetString(R.string.home_blocking_hint));
    }

    /**
     * Wraps the target URL, URL-encoded, in the buy-ticket redirect together with the player and
     * promotion ids. UTF-8 must be supported on every Java platform, so in practice the raw URL is
     * never used.
     */
    protected String formatPrizeUrl(String url) {
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.e(e);
        }
        return ApiConstants.getBuyTicketUrl(Settings.getPlayer().getParseId(), mPromotion.getParseId(), url);
    }

    protected void handleOpenTicketUrl(String url) {
        // Without an unlocked discount, an event URL on one of the two listed ticket domains whose
        // path has "event/" followed by 15 to 18 hex digits becomes a deep link with that segment.
        // The app is opened when the link resolves or its package is installed, and a failed
        // launch falls through to the browser.
        if (!mDiscountUnlocked || !mPromotion.isDiscountAvailable()) {
            String appUrl = null;
            String appPackage = null;
            String appName = null;
            if (url.contains(".ticketmaster.com/") || url.contains(".livenation.com/")) {
                if (url.contains("/event/")) {
                    Pattern pattern = Pattern.compile("event/[a-fA-F0-9]{15,18}", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(url);
                    if (matcher.find()) {
                        appUrl = "ticketmaster://" + matcher.group();
                        appPackage = "com.ticketmaster.mobile.android.na";
                        appName = "Ticketmaster";
                    }
                }
            }
            if (!TextUtils.isEmpty(appUrl) && (CommonUtil.canOpenUri(appUrl) || CommonUtil.isPackageInstalled(appPackage))) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(appUrl));
                try {
                    startActivity(intent);
                    sendTicketBuyEvent(mDiscountUnlocked, true, appName);
                    return;
                } catch (Exception e) {
                    L.w(e);
                }
            }
        }
        // Discount URLs, non-matching URLs and failed app launches all open in the browser through
        // the redirect.
        Intent intent = IntentUtil.getBrowserIntent(formatPrizeUrl(url));
        if (intent != null) {
            startActivity(intent);
            sendTicketBuyEvent(mDiscountUnlocked);
        }
    }

    protected void sendEventScreen() {
        // The genre id is taken from the same index as the matching genre name, and a later match
        // overwrites an earlier one. Any exception, for example from missing arrays, is swallowed
        // so analytics cannot break screen setup.
        try {
            String genreId = "";
            String[] genres = mPromotion.getGenres();
            for (int i = 0; i < genres.length; i++) {
                if (mGenre.equalsIgnoreCase(genres[i])) {
                    genreId = mPromotion.getGenreIds()[i];
                }
            }
            Analytics.logEvent("promotionScreen", MapBuilder.of("promotionId", mPromotion.getParseId(), "genreId", genreId));
        } catch (Exception ignored) {
        }
    }

    /**
     * Records a browser purchase without an app launch.
     */
    protected void sendTicketBuyEvent(boolean hasDiscount) {
        sendTicketBuyEvent(hasDiscount, false, null);
    }

    /**
     * Saves a StatsBuyButtons row with pointers to the region, player, promotion and event, plus
     * the discount and app-launch flags, in the background. The app name is stored only when one
     * is given.
     */
    protected void sendTicketBuyEvent(boolean hasDiscount, boolean openedApp, String appName) {
        ParseObject object = new ParseObject("StatsBuyButtons");
        object.put("region", ParseObject.createWithoutData("Region", mPromotion.getRegionId()));
        object.put("player", ParseObject.createWithoutData("Player", Settings.getPlayer().getParseId()));
        object.put("promotion", ParseObject.createWithoutData("Promotion", mPromotion.getParseId()));
        object.put("promotionEvent", ParseObject.createWithoutData("Event", mPromotion.getEventId()));
        object.put("discount", hasDiscount);
        object.put("openedApp", openedApp);
        if (!TextUtils.isEmpty(appName)) {
            object.put("appName", appName);
        }
        object.saveInBackground();
        Analytics.logEvent("promotionTicketsAlertBuy", MapBuilder.of("promotionId", mPromotion.getParseId(), "discount", hasDiscount ? "yes" : "no"));
    }

    /**
     * Resolves strings through the application instead of the fragment, so the lookup does not
     * depend on the fragment being attached when async callbacks call it.
     */
    protected String safeGetString(int resId) {
        return BlinkApplication.get().getString(resId);
    }

    protected String safeGetString(int resId, Object... args) {
        return BlinkApplication.get().getString(resId, args);
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            super.startActivity(intent);
        } catch (Exception e) {
            L.e(e);
            try {
                BlinkApplication.get().startActivity(intent);
            } catch (Exception e2) {
                L.e(e2);
            }
        }
    }

    /**
     * On-site promotions, ticket promotions and the early-bird/last-call types get their own
     * subclasses, and any other type uses this class. All three arguments are stored for
     * initOnCreate.
     */
    public static BasePromotionFragment newInstance(Promotion promotion, String genre, boolean onSite) {
        BasePromotionFragment fragment;
        if (promotion.getType() == Promotion.TYPE_OSP) {
            fragment = new OnSitePromotionFragment();
        } else if (promotion.getType() == Promotion.TYPE_TICKET) {
            fragment = new TicketPromotionFragment();
        } else if (promotion.getType() == Promotion.TYPE_EARLY_BIRD || promotion.getType() == Promotion.TYPE_LAST_CALL) {
            fragment = new EarlyBirdPromotionFragment();
        } else {
            fragment = new BasePromotionFragment();
        }
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_PROMOTION, promotion);
        args.putString(EXTRA_GENRE, genre);
        args.putBoolean(EXTRA_ON_SITE_PROMO, onSite);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hook for subclasses to extend the prize dialog text; here it returns the text as it is.
     */
    protected String getFullPrizeString(String prize) {
        return prize;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_promotion_home;
    }
}
