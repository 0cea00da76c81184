/*
 * Runs the home screen: a list of genre and venue filters, a horizontal promotion list with sticky
 * headers that fade as they scroll, and a paging featured carousel that mixes promotions, video
 * ads and an occasional tutorial ad. Every filter change goes through setFilter, either from
 * setInitialData at startup or on a broadcast, or from onSelect on a tap. setFilter reloads the
 * promotion list, rebuilds mFeaturedList and positions the carousel through showFeatured, whose
 * posted callback ends in onPageSelected. Taps and swipes on a gesture overlay become carousel
 * scrolls, throttled by a short block. Location results decide on-site promotions: a clicked live
 * one waits in mOnSitePromotion until a Locate callback settles it, while any other location fix
 * starts a background search that can offer an on-site dialog at most once a day.
 */
package com.nortedor.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arasthel.asyncjob.AsyncJob;
import com.nortedor.R;
import com.nortedor.activity.dialog.GenreSelectorActivity;
import com.nortedor.adapter.FeaturedAdapter;
import com.nortedor.adapter.FilterAdapter;
import com.nortedor.adapter.PromotionAdapter;
import com.nortedor.api.LeaderboardManager;
import com.nortedor.api.PromotionManager;
import com.nortedor.api.VideoAdManager;
import com.nortedor.api.serivce.UserService;
import com.nortedor.controller.LnNavbarController;
import com.nortedor.db.DatabaseHelper;
import com.nortedor.fragment.promotion.BasePromotionFragment;
import com.nortedor.model.Featured;
import com.nortedor.model.Filter;
import com.nortedor.model.Genre;
import com.nortedor.model.TutorialAd;
import com.nortedor.model.VideoAd;
import com.nortedor.model.event.Promotion;
import com.nortedor.model.event.Region;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.Locate;
import com.nortedor.util.MapBuilder;
import com.nortedor.util.ObservablePagerSnapHelper;
import com.nortedor.util.PlayerCache;
import com.nortedor.util.Settings;
import com.nortedor.util.Size;
import com.nortedor.util.SoundFx;
import com.nortedor.util.SwipeDetector;
import com.nortedor.util.ViewUtil;
import com.nortedor.view.ComingSoonLayout;
import com.nortedor.view.FakeCircleIndicator;
import com.nortedor.view.FeaturedItemView;
import com.nortedor.view.SimpleGestureView;
import com.brandongogetap.stickyheaders.StickyLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends BaseReceiverFragment implements FilterAdapter.OnSelectListener,
        PromotionAdapter.OnClickListener, Locate.OnLocatedListener, FeaturedItemView.FeaturedItemCallback, SimpleGestureView.GestureListener {

    /**
     * Milliseconds after a swipe during which further swipes are ignored; each swipe that gets
     * through restarts this timer.
     */
    private static final long SWIPE_BLOCK_TIME = 500;

    /**
     * Saved layout-manager state of the promotion list, keyed by filter value. onSelect and
     * onPromotionClicked write the current filter's entry before leaving it, and
     * restorePromotionRecyclerState reads it back when that filter is applied again.
     */
    private HashMap<String, Parcelable> mContentOffsets = new HashMap<>();

    /**
     * The clicked live on-site promotion that is waiting for a location result. The Locate
     * callbacks read it and clear it. While it is null, a location fix starts a general search for
     * nearby on-site promotions instead.
     */
    private Promotion mOnSitePromotion;
    private View mOnSiteBadgeLayout;
    private TextView mOnSiteBadgeTextView;
    private RecyclerView mGenreRecycler;
    private RecyclerView mPromotionRecycler;
    private RecyclerView mFeaturedRecycler;
    private FilterAdapter mFilterAdapter;
    private FeaturedAdapter mFeaturedAdapter;
    private PromotionAdapter mPromotionAdapter;
    private ObservablePagerSnapHelper mPagerSnapHelper;
    private FakeCircleIndicator mCircleIndicator;
    /**
     * Adapter position, not list index, of the last page the carousel snapped to. onStart passes
     * it back through showFeatured(false) so the carousel returns to the same page.
     */
    private int mLastFeaturedAdapterPosition;
    /**
     * True for SWIPE_BLOCK_TIME after a swipe; onSwipe returns at once while it is set.
     */
    private boolean mSwipingBlocked;
    /**
     * Clears the swipe block; posted with a delay by onSwipe.
     */
    private Runnable mSwipeBlockRunnable = new Runnable() {
        @Override
        public void run() {
            mSwipingBlocked = false;
        }
    };
    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * fragment.
     */
    private Handler mSwipeBlockHandler = new Handler();
    private SimpleGestureView mGestureView;
    /**
     * Carousel items in display order; real positions from the adapter index into this list.
     * Created once in onCreate, then cleared and refilled by setFilter.
     */
    private List<Featured> mFeaturedList;
    private Locate mLocate;
    /**
     * The filter that is applied now. setFilter compares against it by reference to skip repeat
     * selections. onSelect and onPromotionClicked read its value without a null check, so a filter
     * must already have been applied.
     */
    private Filter mLastFilter;
    /**
     * Set after setInitialData picks a filter and reset in onStop.
     */
    private boolean mFiltersInitialized;

    /**
     * Header width in pixels: arrows fade out over this distance and titles over half of it (see
     * refreshHeaderAlpha).
     */
    private float mHeaderWidth;
    private float mHalfHeaderWidth;
    /**
     * Width of the promotion list, taken on its first scroll. Until then it is 0, so only headers
     * whose x lies between -mHeaderWidth and 0 count as on screen.
     */
    private float mPromotionRecyclerWidth;
    private ComingSoonLayout mComingSoonLayout;
    /**
     * The item at the carousel's current real position, or null when the carousel is hidden. Used
     * for the analytics "feature" flag and to center the current item.
     */
    private Featured mCurrentFeatured;
    private View mPromotionRecyclerSeparatorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited intent filter to the two actions handled by onBroadcastReceived,
        // which rebuilds the screen.
        mIntentFilter = new IntentFilter("promo_loaded");
        mIntentFilter.addAction("update_ui");
        // Created in onCreate rather than onCreateView, so the same adapter is kept when the view
        // is rebuilt.
        mFeaturedAdapter = new FeaturedAdapter(this);
        // Starts a promotion load only when none are available yet.
        if (PromotionManager.getPromotions() == null) {
            PromotionManager.loadPromotions(false);
        }
        mFeaturedList = new ArrayList<>();
        // getDimension returns pixels; the half width sets where titles finish fading.
        mHeaderWidth = getResources().getDimension(R.dimen.header_width);
        mHalfHeaderWidth = mHeaderWidth / 2f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mGenreRecycler = view.findViewById(R.id.recyclerGenres);
        mPromotionRecycler = view.findViewById(R.id.recyclerPromotions);
        mFeaturedRecycler = view.findViewById(R.id.recyclerFeatured);
        mOnSiteBadgeLayout = view.findViewById(R.id.layoutOnSiteBadge);
        mOnSiteBadgeTextView = view.findViewById(R.id.textOnSiteBadge);
        mGestureView = view.findViewById(R.id.viewGesture);
        mPromotionRecyclerSeparatorView = view.findViewById(R.id.viewSeparatorPromotionRecycler);
        mComingSoonLayout = new ComingSoonLayout(view.findViewById(R.id.layoutComingSoon), mPromotionRecycler);
        mGestureView.setListener(this);
        // The indicator is owned by the activity's navbar controller, so the cast assumes the
        // navbar is an LnNavbarController.
        mCircleIndicator = ((LnNavbarController) getNavbarController()).getCircleIndicator();
        // These set up the adapters that setInitialData needs in onViewCreated; it returns early
        // if either adapter is still null.
        initFeaturedRecycler();
        initGenreRecycler();
        initPromotionRecycler();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Does nothing while no promotions are loaded; a later broadcast runs it again.
        setInitialData();
        mComingSoonLayout.refresh(mPromotionAdapter.getItemCount());

        // Hides the shared indicator for now; setFilter shows it again when there is more than one
        // featured item.
        if (getActivity() != null) {
            ((LnNavbarController) getMainActivity().getNavbarController()).getCircleIndicator().setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the carousel's item resources, cancels any location request and marks the
        // filters as no longer set up.
        if (mFeaturedAdapter != null) {
            mFeaturedAdapter.release(mFeaturedRecycler);
        }
        stopLocate();
        mFiltersInitialized = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the carousel at the last adapter position instead of resetting it to the first
        // item.
        if (CommonUtil.isEmpty(mFeaturedList)) {
            hideFeatured();
        } else {
            showFeatured(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes permission results to the Locate instance so a location request waiting for
        // permission can go on.
        if (mLocate != null) {
            mLocate.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is swallowed while the fragment cannot close. A running location request is
        // cancelled in place of leaving, and its loading indicator is hidden.
        if (!canCloseFragment()) {
            return true;
        }
        // stop a running location request
        if (mLocate != null && mLocate.isRunning()) {
            mLocate.onStop();
            hideLoading();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    private void initFeaturedRecycler() {
        mFeaturedRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mFeaturedRecycler.setAdapter(mFeaturedAdapter);
        // The snap helper reports each page the carousel settles on to onPageSelected.
        mPagerSnapHelper = new ObservablePagerSnapHelper(this::onPageSelected);
        mPagerSnapHelper.attachToRecyclerView(mFeaturedRecycler);
    }

    /**
     * Adapter positions cover a large range (see showFeatured), so getRealPosition maps each one
     * to an index in mFeaturedList. That index drives the indicator and mCurrentFeatured.
     */
    private void onPageSelected(int position) {
        mLastFeaturedAdapterPosition = position;
        int realPosition = mFeaturedAdapter.getRealPosition(position);
        mFeaturedAdapter.setCurrentPosition(mFeaturedRecycler, position);
        mCurrentFeatured = mFeaturedList.get(realPosition);
        // Clears the animating flag that onSwipe set, now that a page has settled.
        mGestureView.setAnimatingFeature(false);
        mCircleIndicator.setSelected(realPosition);

        // A shown tutorial ad counts toward the daily limit kept by trackTutorialAdDisplay.
        if (mCurrentFeatured instanceof TutorialAd) {
            trackTutorialAdDisplay();
        }
    }

    private void initGenreRecycler() {
        // Starts with no filters; setInitialData fills them in once promotions are loaded.
        mFilterAdapter = new FilterAdapter(null, this);
        mGenreRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mGenreRecycler.setAdapter(mFilterAdapter);
        // The list width depends on whether the screen counts as wide.
        ViewUtil.setWidth(mGenreRecycler, getResources().getDimensionPixelSize(Settings.isWideScreen() ? R.dimen.genre_width_wide_screen : R.dimen.genre_width));
    }

    private void initPromotionRecycler() {
        mPromotionAdapter = new PromotionAdapter(this);
        // The sticky layout manager takes the adapter so it can pin its header items.
        mPromotionRecycler.setLayoutManager(new StickyLayoutManager(getContext(), RecyclerView.HORIZONTAL, false, mPromotionAdapter));
        mPromotionRecycler.setAdapter(mPromotionAdapter);
        mPromotionRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The width is read on the first scroll, after layout has measured the list, and
                // kept from then on.
                if (mPromotionRecyclerWidth == 0) {
                    mPromotionRecyclerWidth = mPromotionRecycler.getWidth();
                }
                refreshHeaders();
            }
        });
    }

    /**
     * Updates the fade of the toolbar header and of every view whose content description contains
     * "header". findViewsWithText matches that text without regard to case.
     */
    private void refreshHeaders() {
        if (getView() != null) {
            View headerToolbar = getView().findViewById(R.id.viewHeader);
            refreshHeaderAlpha(headerToolbar);
            // findViewsWithText adds to the list it is given, so the reused list must be emptied
            // first.
            mFoundHeaderViews.clear();
            getView().findViewsWithText(mFoundHeaderViews, "header", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            for (View header : mFoundHeaderViews) {
                refreshHeaderAlpha(header);
            }
        }

    }

    /**
     * Reused on every scroll so that refreshHeaders does not create a new list each time.
     */
    private ArrayList<View> mFoundHeaderViews = new ArrayList<>();

    /**
     * Arrows fade in step with x from mHeaderWidth down to 0, and the title fades from 0 down to
     * -mHalfHeaderWidth. So a header sliding off to the left loses its arrows first and then its
     * title.
     */
    private void refreshHeaderAlpha(View header) {
        if (isHeaderOnScreen(header)) {
            ImageView imageArrowTop = header.findViewById(R.id.imageArrowTop);
            ImageView imageArrowBottom = header.findViewById(R.id.imageArrowBottom);
            TextView textTitle = header.findViewById(R.id.textHeaderTitle);
            float headerX = header.getX();

            float alpha;
            if (headerX >= mHeaderWidth) {
                alpha = 1.0f;
            } else if (headerX <= 0) {
                alpha = 0;
            } else {
                // With a header width of 100, x = 50 gives arrow alpha 0.5.
                alpha = headerX / mHeaderWidth;
            }

            float titleAlpha;
            if (headerX >= 0) {
                titleAlpha = 1.0f;
            } else if (headerX <= -mHalfHeaderWidth) {
                titleAlpha = 0;
            } else {
                // With a half width of 50, x = -25 gives 1 + (-25 / 50) = 0.5.
                titleAlpha = 1.0f + (headerX / mHalfHeaderWidth);
            }

            // Each child is checked for null because a matched header may not contain all three
            // views.
            if (imageArrowTop != null) {
                imageArrowTop.setAlpha(alpha);
            }

            if (imageArrowBottom != null) {
                imageArrowBottom.setAlpha(alpha);
            }

            if (textTitle != null) {
                textTitle.setAlpha(titleAlpha);
            }
        }
    }

    /**
     * Counts a header as on screen from one header width left of the list to the list's right
     * edge.
     */
    private boolean isHeaderOnScreen(View header) {
        return header != null && header.getX() > -mHeaderWidth && header.getX() < mPromotionRecyclerWidth;
    }

    /**
     * Returns without changes until both adapters exist and promotions are loaded. The filter to
     * select is chosen in this order: the last saved filter, matched by parse id ignoring case;
     * else the default genre, matched by filter value; else the first filter.
     */
    private void setInitialData() {
        if (mFilterAdapter == null
                || mPromotionAdapter == null
                || CommonUtil.isEmpty(PromotionManager.getPromotions())) {
            return;
        }
        List<Filter> filterList = PromotionManager.getFilters();
        mFilterAdapter.setFilters(filterList);

        if (!filterList.isEmpty()) {
            // select last selected filter
            Filter lastSelectedFilter = Settings.getLastSelectedFilter();
            int position = 0;
            boolean genreNeedsSound = true;
            boolean filterFound = false;
            if (lastSelectedFilter != null) {
                for (int i = 0; i < filterList.size(); i++) {
                    Filter filter = filterList.get(i);
                    if (lastSelectedFilter.getParseId().equalsIgnoreCase(filter.getParseId())) {
                        // No sound is played when the restored filter's value equals the default
                        // genre; this check is case-sensitive.
                        genreNeedsSound = !lastSelectedFilter.getFilterValue().equals(Settings.getDefaultGenre());
                        position = i;
                        filterFound = true;
                        break;
                    }
                }
            }
            // If neither search matches, position stays 0 and the sound stays on.
            if (!filterFound) {
                for (int i = 0; i < filterList.size(); i++) {
                    Filter filter = filterList.get(i);
                    if (Settings.getDefaultGenre().equalsIgnoreCase(filter.getFilterValue())) {
                        position = i;
                        genreNeedsSound = false;
                        break;
                    }
                }
            }
            Filter selectedFilter = filterList.get(position);
            mFilterAdapter.setSelectedFilter(selectedFilter);
            // init = true gets past setFilter's same-filter check, so a rebuild after a broadcast
            // applies the current filter again.
            setFilter(selectedFilter, true, genreNeedsSound);
            mFiltersInitialized = true;
        } else {
            // With no filters at all, the carousel is emptied, but the on-site check below still
            // runs.
            hideFeatured();
        }
        checkOpenOnSitePromotions();
    }

    /**
     * Rebuilds the promotion list and the carousel for one filter. If the same filter instance is
     * selected again after init, it returns at once. init only changes the analytics event name
     * and lets a repeat through.
     */
    private void setFilter(Filter filter, boolean init, boolean playSound) {
        if (filter == mLastFilter && !init) {
            return;
        }
        String value = filter.getFilterValue();
        boolean isGenre = filter instanceof Genre;

        // Only genre filters are logged; venue filters send no event.
        if (isGenre) {
            if (init) {
                Analytics.logEvent("homeScreen", MapBuilder.of("genre", filter.getParseId()));
            } else {
                Analytics.logEvent("homeScreenDidChangeGenre",
                        MapBuilder.of("genre", filter.getParseId()));
            }
        }

        // Sound plays only on a real change of filter, so applying the same filter again with init
        // set is silent.
        if (playSound && filter != mLastFilter) {
            SoundFx.getInstance().setGenre(filter.getFilterValue());
            SoundFx.getInstance().playGenreHome();
        }
        // mLastFilter is updated before the restore so that the restore reads the new filter's
        // saved scroll state.
        mLastFilter = filter;
        restorePromotionRecyclerState();

        List<Promotion> promotionList;
        List<VideoAd> videoAdList;
        Featured tutorialAd = null;

        // Genre filters match video ads by the genre's parse id; venue filters match them by the
        // venue value. Both are limited to the filtered regions.
        if (isGenre) {
            promotionList = PromotionManager.getPromotionsByGenre(value);
            videoAdList = VideoAdManager.getFilteredVideoAds(0, null, Collections.singletonList(filter.getParseId()), null, PromotionManager.getFilteredRegions());
        } else {
            promotionList = PromotionManager.getPromotionsByVenue(value);
            videoAdList = VideoAdManager.getFilteredVideoAds(0, null, null, value, PromotionManager.getFilteredRegions());
        }

        mPromotionAdapter.setPromotions(promotionList);
        mComingSoonLayout.refresh(Size.of(promotionList));
        // Re-fades the headers and schedules a small scroll so they are fixed again after the new
        // items are laid out.
        resetPromotionRecycler();

        mFeaturedList.clear();
        // The old carousel content and indicator count are cleared before the list is rebuilt.
        mCircleIndicator.setCount(0);

        List<Promotion> featuredPromotions = PromotionManager.getFeaturedPromotionsByFilter(value);

        if (promotionList != null) {
            // Fills the featured list up to 5: open promotions first, then future ones that have a
            // video, then any future ones. For example, 2 featured plus 4 open promotions with
            // different events adds the first 3 open ones and stops at 5.
            if (featuredPromotions == null || featuredPromotions.size() < 5) {
                if (featuredPromotions == null) {
                    featuredPromotions = new ArrayList<>();
                }
                addPromotions(featuredPromotions, mPromotionAdapter.getOpenPromotions(), false, 5);
                List<Promotion> futurePromotions = mPromotionAdapter.getFuturePromotions();
                addPromotions(featuredPromotions, futurePromotions, true, 5);
                addPromotions(featuredPromotions, futurePromotions, false, 5);
            }

            if (!CommonUtil.isEmpty(featuredPromotions)) {
                mFeaturedList.addAll(featuredPromotions);
            }

            // A random tutorial ad is added only if team-up ads are not hidden, the player has no
            // referrals and the filter has an open team-up promotion.
            if (!UserService.shouldHideTeamUpAds()
                    && !PlayerCache.getInstance().hasReferrals()
                    && PromotionManager.hasOpenTeamUpPromotion(filter)) {
                tutorialAd = TutorialAd.newRandom();
            }

            // Ads go into odd indexes 1, 3, 5… between promotions, or at the end once the list is
            // too short. The tutorial ad takes the second ad slot, or the only slot if it is the
            // only ad. With P0–P2, V0, V1 and a tutorial ad T, the result is P0 V0 P1 T P2 V1.
            if (!CommonUtil.isEmpty(videoAdList) || tutorialAd != null) {
                int videoAdCount = Size.of(videoAdList);
                int totalAdCount = videoAdCount + (tutorialAd == null ? 0 : 1);
                int videoAdIndex = 0;
                int featuredAdIndex = 1;
                for (int i = 0; i < totalAdCount; i++) {
                    Featured featured;
                    if (tutorialAd != null && (totalAdCount == 1 || i == 1)) {
                        featured = tutorialAd;
                    } else {
                        // show VideoAds if there are any available.
                        featured = videoAdList.get(videoAdIndex++);
                    }
                    if (featuredAdIndex < Size.of(mFeaturedList)) {
                        mFeaturedList.add(featuredAdIndex, featured);
                    } else {
                        mFeaturedList.add(featured);
                    }
                    featuredAdIndex += 2;
                }
            }

            // The promotion list and its separator are shown whenever the filter gave a promotion
            // list, even an empty one.
            mPromotionRecycler.setVisibility(View.VISIBLE);
            mPromotionRecyclerSeparatorView.setVisibility(View.VISIBLE);

            if (!mFeaturedList.isEmpty()) {
                // The indicator appears only when there is more than one item to page through.
                mCircleIndicator.setVisibility(mFeaturedList.size() > 1 ? View.VISIBLE : View.GONE);
                mCircleIndicator.setCount(mFeaturedList.size());
                showFeatured(true);
            } else {
                hideFeatured();
            }
        } else {
            hideFeatured();
        }
        // Saved so that setInitialData selects this filter again on the next start.
        Settings.saveLastSelectedFilter(filter);
        showGenreSelectorDialogIfNeeded();
        // Refreshes the navbar only while the activity still exists.
        if (CommonUtil.isActivityExists(getMainActivity())) {
            getMainActivity().getNavbarController().onResume();
        }
    }

    /**
     * Adds promotions from source to resultList until it holds limit items. A promotion is skipped
     * if resultList already has the same promotion id or the same event id, both compared ignoring
     * case. With checkVideoUrl, only promotions that have a video are added. If resultList is
     * already full, nothing happens.
     */
    private void addPromotions(@NonNull List<Promotion> resultList, @Nullable List<Promotion> source, boolean checkVideoUrl, int limit) {
        if (resultList.size() < limit && !CommonUtil.isEmpty(source)) {
            search:
            for (Promotion sourcePromotion : source) {
                for (Promotion resultPromotion : resultList) {
                    if (sourcePromotion.getParseId().equalsIgnoreCase(resultPromotion.getParseId())
                            || resultPromotion.getEvent().getParseId().equalsIgnoreCase(sourcePromotion.getEvent().getParseId())) {
                        continue search;
                    }
                }

                if (!checkVideoUrl || sourcePromotion.hasVideo()) {
                    resultList.add(sourcePromotion);

                    if (resultList.size() >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Counts at most one display per local calendar day. A stored date of 0 means never displayed.
     * When the count goes past 14, for example from 14 to 15, team-up ads are set to hidden, and
     * setFilter then stops adding the tutorial ad.
     */
    private void trackTutorialAdDisplay() {
        if (!UserService.shouldHideTeamUpAds()) {
            long lastDisplayDate = Settings.getTeamUpDisplayDate();
            if (lastDisplayDate == 0 || !DateUtils.isToday(lastDisplayDate)) {
                int displayCounter = Settings.getTeamUpCounter();
                Settings.saveTeamUpDisplayDate(System.currentTimeMillis());
                Settings.saveTeamUpCounter(++displayCounter);
                if (displayCounter > 14) {
                    UserService.setHideTeamUpAds(true);
                }
            }
        }
    }

    /**
     * With refresh, the carousel starts at a multiple of the list size near Integer.MAX_VALUE / 2,
     * so it can be paged backwards. For 4 items, 1073741823 % 4 = 3, giving 1073741820. Without
     * refresh, it starts at the last adapter position. The scroll and the page callback are both
     * posted.
     */
    private void showFeatured(boolean refresh) {
        if (mCircleIndicator != null && mFeaturedRecycler != null) {
            int position;
            if (refresh) {
                // With one item, or none, no large offset is needed and the carousel starts at 0.
                if (mFeaturedList.size() < 2) {
                    position = 0;
                } else {
                    // start from a large multiple of the list size so the real position is the first item
                    position = Integer.MAX_VALUE / 2;
                    position = position - (position % mFeaturedList.size());
                }
            } else {
                position = mLastFeaturedAdapterPosition;
            }

            mFeaturedAdapter.setItems(mFeaturedRecycler, mFeaturedList);
            int realPosition = mFeaturedAdapter.getRealPosition(position);
            mCircleIndicator.setSelected(realPosition);
            mCurrentFeatured = mFeaturedList.get(realPosition);
            // Old child views are dropped before the deferred scroll lays the new items out.
            mFeaturedRecycler.removeAllViews();
            int finalPosition = position;
            // Deferred so that the scroll and the centering offset use the recycler's width after
            // the new items are set.
            mFeaturedRecycler.post(() -> {
                ((LinearLayoutManager) mFeaturedRecycler.getLayoutManager()).scrollToPositionWithOffset(finalPosition, getCurrentFeaturedOffset());
                // update the snap position after scrolling
                mPagerSnapHelper.setSnapPosition(finalPosition);
                // scrolling directly doesn't trigger the onPageSelected callback, so it is called in a post
                mFeaturedRecycler.post(() -> onPageSelected(finalPosition));
            });
        }
    }

    /**
     * Clears the current item, the carousel items and the indicator count together, so nothing
     * points at a removed item.
     */
    private void hideFeatured() {
        mCurrentFeatured = null;
        mFeaturedAdapter.setItems(mFeaturedRecycler, null);
        mCircleIndicator.setCount(0);
    }

    private void resetPromotionRecycler() {
        refreshHeaders();
        // After 150 ms, a 1-pixel scroll fires onScrolled, which records the list width and fades
        // the headers again once the new items are laid out.
        mPromotionRecycler.postDelayed(() -> mPromotionRecycler.scrollBy(1, 0), 150);
    }

    @Override
    public void onVisibleAgain() {
        checkOpenOnSitePromotions();
        showGenreSelectorDialogIfNeeded();
        if (mComingSoonLayout != null) {
            mComingSoonLayout.refresh(mPromotionAdapter.getItemCount());
        }
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        setInitialData();
    }

    @Override
    public void onSelect(Filter filter) {
        // Saves the outgoing filter's list position under its value before setFilter loads the new
        // filter's saved state.
        mContentOffsets.put(mLastFilter.getFilterValue(), mPromotionRecycler.getLayoutManager().onSaveInstanceState());
        setFilter(filter, false, true);
    }

    @Override
    public void onPromotionClicked(Promotion promotion) {
        // "feature" is "yes" only when the clicked promotion is the same instance as the
        // carousel's current item.
        Analytics.logEvent("homeScreenDidSelectEvent",
                MapBuilder.of("promotionId", promotion.getParseId(),
                        "feature", promotion == mCurrentFeatured ? "yes" : "no"));
        // Saves the list position so that coming back to this filter restores it.
        mContentOffsets.put(mLastFilter.getFilterValue(), mPromotionRecycler.getLayoutManager().onSaveInstanceState());

        // Closed on-site promotions, and other closed ones without a discount, go to the winners
        // check. Live on-site promotions need a location fix first; everything else opens
        // directly.
        if ((promotion.getType() == Promotion.TYPE_OSP && promotion.isClosed())
                || (promotion.getType() != Promotion.TYPE_OSP && promotion.isClosed() && !promotion.isDiscountAvailable())) {
            // leaderboard or old winner fragment
            checkWinners(promotion);
        } else if (promotion.isOnSitePromotionLive()) {
            mOnSitePromotion = promotion;
            requestLocation();
        } else {
            openPromotion(promotion, mLastFilter, false);
        }
    }

    @Override
    public void onFeaturedEnded() {
        // Moves the carousel one page past the current snap position.
        mFeaturedRecycler.smoothScrollToPosition(mPagerSnapHelper.getSnapPosition() + 1);
    }

    /**
     * With location permission, a fix leads through onLocationChanged to a nearby search. Without
     * it, the search matches by the user's region instead.
     */
    private void checkOpenOnSitePromotions() {
        if (Locate.hasPermission(getContext())) {
            requestLocation();
        } else {
            searchForOnSitePromotions(null);
        }
    }

    private void openPromotion(Promotion promotion, Filter filter, boolean isOnSite) {
        // A genre filter gives its own value; a venue filter falls back to the event's first
        // genre.
        String genre = filter instanceof Genre ? filter.getFilterValue() : promotion.getEvent().getGenres()[0];
        BasePromotionFragment fragment = BasePromotionFragment.newInstance(promotion, genre, isOnSite);
        getMainActivity().addFragment(fragment);

        // The navbar title is animated at the same time as the promotion fragment is added.
        getNavbarController().animateTitleLayout(getString(R.string.home_promotion_title, promotion.getTitle(), promotion.getLocation()), promotion.getDateForNavbar(), false);
    }

    private void checkWinners(Promotion promotion) {
        // The database query and close happen off the main thread. Navigation runs back on the
        // main thread and only when winners exist and the home is still shown, so a click with no
        // winners does nothing.
        AsyncJob.doInBackground(() -> {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            List<?> winners = databaseHelper.getWinnersByPromotion(promotion.getParseId());
            // The helper is closed right after the single query, still on the background thread.
            databaseHelper.close();
            AsyncJob.doOnMainThread(() -> {
                if (!CommonUtil.isEmpty(winners) && getActivity() != null) {
                    if (promotion.getType() == Promotion.TYPE_OSP) {
                        showLoading();
                        // The leaderboard cache is refreshed first, under a loading indicator. The
                        // callback checks the activity again because it may arrive after the
                        // screen has gone.
                        LeaderboardManager.invalidateLeaderboardCacheIfNeeded(promotion, (result, e) -> {
                            if (getActivity() != null) {
                                hideLoading();
                                getNavbarController().animateTitleLayout(promotion.getTitle(), getString(R.string.home_leaderboard), false);
                                getMainActivity().addFragment(LeaderboardFragment.newInstance(promotion, true));
                            }
                        });
                    } else {
                        getMainActivity().addFragment(WinnerFragment.newInstance(promotion));
                    }
                }
            });
        });
    }

    /**
     * Stops any earlier request so only one Locate is active at a time. The loading indicator
     * shown here is hidden by the Locate callbacks or by the on-site search.
     */
    private void requestLocation() {
        stopLocate();
        mLocate = new Locate(this);
        mLocate.setOnLocatedListener(this);
        mLocate.requestLocation();
        showLoading();
    }

    private void stopLocate() {
        if (mLocate != null) {
            mLocate.onStop();
        }
    }

    private void restorePromotionRecyclerState() {
        // A filter with no saved state starts at the beginning of the list.
        Parcelable parcelable = mContentOffsets.get(mLastFilter.getFilterValue());
        if (parcelable != null) {
            mPromotionRecycler.getLayoutManager().onRestoreInstanceState(parcelable);
        } else {
            mPromotionRecycler.scrollToPosition(0);
        }
    }

    /**
     * Finds live on-site promotions off the main thread. With a location, it keeps those within
     * one mile; without one, it keeps those in the user's region. The promotions and genres lists
     * are filled in step, so index i of one matches index i of the other. The loop holds
     * PromotionManager.SYNC_LOCK while it reads the shared map.
     */
    private void searchForOnSitePromotions(@Nullable Location currentLocation) {
        AsyncJob.doInBackground(() -> {
            Map<String, List<Promotion>> map = PromotionManager.getAllPromotionsByGenre();
            final List<Promotion> promotions = new ArrayList<>();
            final List<String> genres = new ArrayList<>();
            synchronized (PromotionManager.SYNC_LOCK) {
                if (map != null) {
                    for (String genre : map.keySet()) {
                        List<Promotion> list = map.get(genre);
                        Region region = UserService.getUserRegion();
                        if (!CommonUtil.isEmpty(list)) {
                            for (Promotion promotion : list) {
                                if (promotion.isOnSitePromotionLive()) {
                                    if (currentLocation != null) {
                                        // The same one-mile radius is used when checking a clicked
                                        // promotion in onLocationChanged. Without a location,
                                        // matching falls back to the user's region id.
                                        if (promotion.getEvent().distanceTo(currentLocation) < CommonUtil.ONE_MILE) {
                                            promotions.add(promotion);
                                            genres.add(genre);
                                        }
                                    } else if (region != null && region.getParseId().equals(promotion.getRegionId())) {
                                        promotions.add(promotion);
                                        genres.add(genre);
                                    }
                                }
                            }
                        }
                    }
                }

                // With any matches, it shows the dialog, which hides the loading indicator itself.
                // With none, it hides the indicator only if the activity still exists.
                AsyncJob.doOnMainThread(() -> {
                    if (!promotions.isEmpty()) {
                        showOnSitePromotionDialog(promotions, genres, currentLocation != null);
                    } else if (CommonUtil.isActivityExists(getMainActivity())) {
                        hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Hides loading, then shows the dialog at most once per day. It holds a message and one bold,
     * single-line row per promotion, shortened in the middle if too long. isOnSitePromotion is
     * true when the matches came from a location rather than a region.
     */
    private void showOnSitePromotionDialog(List<Promotion> promotions, List<String> genres, boolean isOnSitePromotion) {
        if (CommonUtil.isActivityExists(getActivity())) {
            hideLoading();
        }
        // show the dialog at most once a day
        if (Settings.isOspDialogShownToday() || !isAdded() || !CommonUtil.isActivityExists(getActivity())) {
            return;
        }
        Settings.saveOspDialogShown();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        // 8 dp of side padding and 16 dp of top and bottom padding for every row.
        int smallPadding = (int) CommonUtil.dpToPx(8);
        int bigPadding = (int) CommonUtil.dpToPx(16);
        TextView messageTextView = new TextView(getContext());
        messageTextView.setLayoutParams(getOspDialogEventLayoutParams());
        messageTextView.setText(getString(R.string.on_site_play_event_message));
        messageTextView.setTextColor(Color.WHITE);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageTextView.setPadding(smallPadding, bigPadding, smallPadding, bigPadding);
        layout.addView(messageTextView);

        int promotionCount = promotions.size();
        for (int i = 0; i < promotionCount; i++) {
            final Promotion promotion = promotions.get(i);
            final String genre = genres.get(i);
            TextView eventTextView = new TextView(getContext());

            eventTextView.setLayoutParams(getOspDialogEventLayoutParams());
            eventTextView.setText(getString(R.string.on_site_play_event, promotion.getTitle()));
            eventTextView.setTextColor(Color.WHITE);
            eventTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            eventTextView.setMaxLines(1);
            eventTextView.setSingleLine();
            eventTextView.setTypeface(eventTextView.getTypeface(), Typeface.BOLD);
            eventTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            eventTextView.setPadding(smallPadding, bigPadding, smallPadding, bigPadding);
            // A row tap closes the dialogs, selects and applies that genre's filter, then waits
            // 200 ms. Location matches open the promotion as on-site; region matches first ask for
            // a location to check the one-mile distance.
            eventTextView.setOnClickListener(v -> {
                Dialogs.dismissAll();
                Filter filter = PromotionManager.getFilterByValue(genre);
                int position = mFilterAdapter.setSelectedFilter(filter);
                mGenreRecycler.scrollToPosition(position);
                setFilter(filter, false, true);
                new Handler().postDelayed(() -> {
                    if (isOnSitePromotion) {
                        openPromotion(promotion, filter, true);
                    } else {
                        mOnSitePromotion = promotion;
                        requestLocation();
                    }
                }, 200);
            });
            layout.addView(eventTextView);
        }
        Dialogs.custom(getContext(), null, null, null, getString(R.string.not_now), null, null, layout);

    }

    private LinearLayout.LayoutParams getOspDialogEventLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        return params;
    }

    /**
     * Only for genre filters. Once the user's count in the genre reaches 5 and the question has
     * not been asked, it shows a prompt. Either button records the question as asked; the second
     * also opens the genre selector if the context is still valid.
     */
    private void showGenreSelectorDialogIfNeeded() {
        if (!(mLastFilter instanceof Genre)) {
            return;
        }
        if (UserService.getCountInGenre(mLastFilter.getParseId()) >= 5
                && !UserService.didAskGenreInterest()) {
            Dialogs.custom(getContext(),
                    null,
                    getString(R.string.genre_notification_message, mLastFilter.getAdapterTitle()),
                    getString(R.string.genre_notification_no_thanks),
                    getString(R.string.genre_notification_sure),
                    (dialog, which) -> UserService.genreInterestAsked(),
                    (dialog, which) -> {
                        if (CommonUtil.isContextValid(getContext())) {
                            UserService.genreInterestAsked();
                            startActivity(new Intent(getContext(), GenreSelectorActivity.class));
                        }
                    });
        }
    }

    /**
     * Offset that centers the current item, whose width depends on its type. A 1080-pixel recycler
     * with an 800-pixel item gives (1080 - 800) / 2 = 140.
     */
    private int getCurrentFeaturedOffset() {
        int itemWidth;
        if (mCurrentFeatured instanceof TutorialAd) {
            itemWidth = mFeaturedAdapter.getTutorialAdWidth();
        } else {
            itemWidth = mFeaturedAdapter.getDefaultWidth();
        }
        return (mFeaturedRecycler.getWidth() - itemWidth) / 2;
    }

    //region Locate Callbacks
    @Override
    public void onLocationFailed() {
        // Acts only when a clicked promotion is waiting and still live. It shows the error and
        // opens the promotion normally when it is not an on-site promotion. Then the pending
        // promotion is cleared.
        hideLoading();
        if (mOnSitePromotion != null && mOnSitePromotion.isOnSitePromotionLive()) {
            Dialogs.message(getContext(), getString(R.string.error_location_unavailable));
            if (!mOnSitePromotion.isOnSitePromotion()) {
                openPromotion(mOnSitePromotion, mLastFilter, false);
            }
            mOnSitePromotion = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        UserService.updateUserLocationAfterMove(location);
        if (mOnSitePromotion != null) {
            hideLoading();
            if (mOnSitePromotion.getEvent().distanceTo(location) < CommonUtil.ONE_MILE) {
                openPromotion(mOnSitePromotion, mLastFilter, true);
            } else {
                Dialogs.message(getContext(), getString(R.string.on_site_not_in_distance));
            }
            mOnSitePromotion = null;
        } else {
            searchForOnSitePromotions(location);
        }
    }

    @Override
    public void onLocationPermissionDenied() {
        // The pending promotion gets an error and is cleared; the loading indicator is hidden in
        // every case.
        hideLoading();
        if (mOnSitePromotion != null && mOnSitePromotion.isOnSitePromotionLive()) {
            Dialogs.message(getContext(), getString(R.string.error_location_disabled));
            mOnSitePromotion = null;
        }
    }

    @Override
    public void onGooglePlayServicesNotFound() {
        // Same handling as a denied permission, with a Play Services message.
        hideLoading();
        if (mOnSitePromotion != null && mOnSitePromotion.isOnSitePromotionLive()) {
            Dialogs.message(getContext(), getString(R.string.error_google_play_services_not_available));
            mOnSitePromotion = null;
        }
    }

    //endregion

    //region Gesture

    // taps on the side areas switch the featured item, other taps are forwarded to the featured recycler
    @Override
    public void onClick(MotionEvent event) {
        // The tap zones are the side gaps around the centered item, and they work only with more
        // than one item. With width 1080 and offset 140, x ≤ 140 goes to the previous item and x ≥
        // 940 to the next.
        float x = event.getX();
        if (mFeaturedList != null && mFeaturedList.size() > 1) {
            int controlWidth = mFeaturedRecycler.getWidth();
            int offset = getCurrentFeaturedOffset();
            if (x >= 0 && x <= offset) {
                onSwipe(SwipeDetector.Direction.RIGHT);
                return;
            } else if (x >= controlWidth - offset) {
                onSwipe(SwipeDetector.Direction.LEFT);
                return;
            }
        }
        // A copy marked ACTION_DOWN is sent first, so the recycler sees a press start before the
        // original event. The copy is then recycled.
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setAction(MotionEvent.ACTION_DOWN);
        mFeaturedRecycler.dispatchTouchEvent(copy);
        mFeaturedRecycler.dispatchTouchEvent(event);
        copy.recycle();
    }

    @Override
    public void onSwipe(SwipeDetector.Direction direction) {
        if (mSwipingBlocked) {
            return;
        }
        if (direction == SwipeDetector.Direction.RIGHT && mPagerSnapHelper.getSnapPosition() - 1 >= 0) {
            mFeaturedRecycler.smoothScrollToPosition(mPagerSnapHelper.getSnapPosition() - 1);
            mGestureView.setAnimatingFeature(true);
        } else if (direction == SwipeDetector.Direction.LEFT && mPagerSnapHelper.getSnapPosition() + 1 < mFeaturedAdapter.getItemCount()) {
            mFeaturedRecycler.smoothScrollToPosition(mPagerSnapHelper.getSnapPosition() + 1);
            mGestureView.setAnimatingFeature(true);
        }
        mSwipingBlocked = true;
        mSwipeBlockHandler.removeCallbacks(mSwipeBlockRunnable);
        mSwipeBlockHandler.postDelayed(mSwipeBlockRunnable, SWIPE_BLOCK_TIME);
    }

    //endregion
}
