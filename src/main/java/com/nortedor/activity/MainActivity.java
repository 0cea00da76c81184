package com.nortedor.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.nortedor.R;
import com.nortedor.activity.dialog.LocationFilterActivity;
import com.nortedor.api.PromotionManager;
import com.nortedor.controller.LnNavbarController;
import com.nortedor.controller.NavbarController;
import com.nortedor.fragment.BaseReceiverFragment;
import com.nortedor.fragment.HomeFragment;
import com.nortedor.fragment.promotion.BasePromotionFragment;
import com.nortedor.job.Scheduler;
import com.nortedor.model.event.Promotion;
import com.nortedor.util.NavigationManager;
import com.nortedor.util.PermissionRequest;
import com.nortedor.util.Rq;
import com.nortedor.util.Settings;
import com.nortedor.util.SimpleNavigationManager;
import com.nortedor.view.Animations;
import com.nortedor.view.LoadingIndicatorView;

import java.util.regex.Pattern;

/**
 * Home screen: the navbar on top and a stack of fragments below it, starting with HomeFragment.
 */
public class MainActivity extends AppCompatActivity implements NavigationManager.OnChangeListener {

    public static final String EXTRA_PROMOTION_ID = "promotionId";
    public static final String EXTRA_CHECK_CLIPBOARD = "check_clipboard";

    /**
     * A stat id copied to the clipboard is one word of letters and digits.
     */
    private static final Pattern STAT_ID_PATTERN = Pattern.compile("[A-Za-z0-9]{4,64}");

    private NavbarController mNavbarController;
    private SimpleNavigationManager mNavigationManager;
    private View mContentLayout;
    private View mLoadingLayout;
    private LoadingIndicatorView mLoadingIndicator;

    /**
     * Read again when a fade ends, so a hide that starts during the show's fade keeps the
     * indicator from starting.
     */
    private boolean mLoading;
    private boolean mCheckClipboard;
    /**
     * Set by popFragment and cleared when that fragment is reported as shown.
     */
    private Fragment mRevealedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContentLayout = findViewById(R.id.layoutContent);
        mLoadingLayout = findViewById(R.id.layoutLoading);
        mLoadingIndicator = findViewById(R.id.loadingIndicator);

        // The navbar exists before any fragment, since the fragments reach it in onCreateView.
        mNavbarController = new LnNavbarController(findViewById(R.id.layoutNavbar));

        mNavigationManager = new SimpleNavigationManager(getSupportFragmentManager(), R.id.layoutContent);
        mNavigationManager.setListener(this);

        // Checked at most once per activity, on the first focus.
        mCheckClipboard = getIntent().getBooleanExtra(EXTRA_CHECK_CLIPBOARD, false);

        // Fragments size their content from layoutContent, so the home is added once it is
        // measured.
        mContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so the home is pushed only once although layout passes repeat.
                mContentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mNavigationManager.push(new HomeFragment(), NavigationManager.Animation.NONE);
                // A promotion that opens sets the navbar title itself; the home title is only
                // animated when none opens.
                if (!openPromotion(getIntent().getStringExtra(EXTRA_PROMOTION_ID))) {
                    mNavbarController.animateTitleLayout(getString(R.string.ln_home), null, true);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The clipboard can only be read while the window has focus.
        if (hasFocus && mCheckClipboard) {
            // Cleared before reading, so later focus changes don't read the clipboard again.
            mCheckClipboard = false;
            checkClipboard();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = mNavigationManager.getLast();
        // The top fragment handles back first; true means it was consumed.
        if (fragment instanceof BaseReceiverFragment && ((BaseReceiverFragment) fragment).onBackPressed()) {
            return;
        }

        // The home at the bottom is never popped; back with only the home left leaves the
        // activity.
        if (mNavigationManager.getSize() > 1) {
            popFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A changed region or location filter changes which promotions are listed.
        if (resultCode == Activity.RESULT_OK && (requestCode == Rq.ACTIVITY_REGION_FILTER
                || requestCode == Rq.ACTIVITY_LOCATION_FILTER && data != null
                && data.getBooleanExtra(LocationFilterActivity.EXTRA_LOCATION_CHANGED, false))) {
            ((LnNavbarController) mNavbarController).refreshFilterTexts();
            PromotionManager.loadPromotions(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reminders scheduled without the permission were kept back until now.
        if (requestCode == Rq.PERMISSION_NOTIFICATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Scheduler.checkPendingWorkers();
        }
    }

    @Override
    public void onFragmentReplaced(Fragment fragment) {
        // The fragment revealed by popFragment is told once it is shown again.
        if (fragment == mRevealedFragment) {
            mRevealedFragment = null;
            // It may have been removed meanwhile; only an added fragment is told.
            if (fragment instanceof BaseReceiverFragment && fragment.isAdded()) {
                ((BaseReceiverFragment) fragment).onVisibleAgain();
            }
        }
    }

    public NavbarController getNavbarController() {
        return mNavbarController;
    }

    public void addFragment(Fragment fragment) {
        mNavigationManager.push(fragment, NavigationManager.Animation.FADE);
    }

    /**
     * Shows the fragment below the top one; the home at the bottom is never popped.
     */
    public void popFragment() {
        if (mNavigationManager.getSize() > 1) {
            // Kept until onFragmentReplaced reports the same instance.
            mRevealedFragment = mNavigationManager.pop(true, NavigationManager.Animation.FADE);
        }
    }

    public void checkNotificationPermission() {
        // Asked again at most every few days while the permission is missing.
        if (PermissionRequest.shouldShowNotificationDialog()) {
            // Stored before asking, so the interval counts from the request whatever the answer.
            Settings.saveLastNotificationDialogTimestamp(System.currentTimeMillis());
            PermissionRequest.requestNotificationPermission(this);
        }
    }

    public void showLoading() {
        mLoading = true;
        Animations.fadeIn(mLoadingLayout, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mLoadingLayout.setAlpha(0f);
                mLoadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A hide that began during this fade wins.
                if (mLoading) {
                    mLoadingIndicator.setRunning(true);
                }
            }
        });
    }

    public void hideLoading() {
        mLoading = false;
        Animations.fadeOut(mLoadingLayout, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A show that began during this fade wins; the layout stays visible.
                if (!mLoading) {
                    mLoadingIndicator.setRunning(false);
                    mLoadingLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Opens the promotion of a notification or deep link on top of the home; false when there is
     * none to open.
     */
    private boolean openPromotion(String promotionId) {
        if (TextUtils.isEmpty(promotionId)) return false;

        Promotion promotion = PromotionManager.getPromotion(promotionId);
        if (promotion == null) return false;

        String[] genres = promotion.getGenres();
        // The first genre listed, or the default genre when the promotion has none.
        String genre = genres != null && genres.length > 0 ? genres[0] : Settings.getDefaultGenre();
        addFragment(BasePromotionFragment.newInstance(promotion, genre, false));
        mNavbarController.animateTitleLayout(getString(R.string.home_promotion_title, promotion.getTitle(), promotion.getLocation()), promotion.getDateForNavbar(), false);
        return true;
    }

    /**
     * After sign-in, reports the stat id of the link the app was installed from: one kept from
     * before sign-in, or one the link's page copied to the clipboard.
     */
    private void checkClipboard() {
        // A stat id kept in settings wins over the clipboard.
        String statId = Settings.getStatId();
        if (TextUtils.isEmpty(statId)) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = clipboard != null ? clipboard.getPrimaryClip() : null;
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                // Only the first item's text, trimmed, is read.
                statId = clip.getItemAt(0).getText().toString().trim();
            }
        }

        // Both sources must match the pattern before being reported.
        if (!TextUtils.isEmpty(statId) && STAT_ID_PATTERN.matcher(statId).matches()) {
            Settings.reportStatId(statId, null);
        }
    }
}
