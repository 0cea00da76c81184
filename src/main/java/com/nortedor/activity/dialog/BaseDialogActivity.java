/*
 * Base activity for dialog screens whose views slide in from off-screen and slide back out before
 * the screen closes. onCreate reads extras, inflates the subclass layout, wires the shared views
 * and posts DialogEvent(true). On the first onStart a one-shot layout listener records the parent
 * size and lets the subclass fill mMovingViews. It then places those views at their start
 * positions, fully transparent, and animates them to their end positions. Hiding animates every
 * view back to its start, and when the view with the largest delay finishes, onHideEnd either
 * starts the pending intent or posts DialogEvent(false), then finishes.
 */
package com.nortedor.activity.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.nortedor.R;
import com.nortedor.model.eventbus.DialogEvent;
import com.nortedor.util.Dialogs;
import com.nortedor.util.L;
import com.nortedor.view.Animations;
import com.nortedor.view.LoadingIndicatorView;
import com.nortedor.view.MovingView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Base class of every dialog activity with moving buttons.
 */
public abstract class BaseDialogActivity extends AppCompatActivity {
    /**
     * Durations in milliseconds passed to setDuration for the show and hide animations.
     */
    protected static final int ANIM_SHOW = 300;
    protected static final int ANIM_HIDE = 250;

    /**
     * Tension 1 lets views pass their end point slightly before settling; a subclass may replace
     * this in onCreate, before showButtons reads it.
     */
    protected Interpolator mShowInterpolator = new OvershootInterpolator(1);
    protected Interpolator mHideInterpolator = new DecelerateInterpolator(1.5f);
    protected LoadingIndicatorView mLoadingIndicator;
    protected View mLoadingLayout;
    protected View mParentView;

    /**
     * Filled only by the subclass's onGlobalLayout; list order matters because hideButtons breaks
     * delay ties in favour of the last element.
     */
    protected List<MovingView> mMovingViews;
    /**
     * Added to each view's own delay, so a view with delay 70 starts 400 + 70 = 470 ms after the
     * show begins.
     */
    protected int mInitialDelay = 400;
    /**
     * Parent size in pixels, captured on the first layout pass; it is zero before that, so
     * subclasses should read it only inside onGlobalLayout.
     */
    protected float mFullWidth;
    protected float mFullHeight;
    /**
     * Keeps later onStart calls, such as returning from another activity, from adding a second
     * listener, which would append the moving views again and replay the entrance.
     */
    protected boolean mGlobalLayoutCalled;
    /**
     * Destination started once the hide animation ends; null means the dialog just closes and
     * posts the closed event.
     */
    protected Intent mIntentToStartOnHide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is inflated, so overrides can read the intent but must not touch
        // views.
        initExtras();

        // The layout must contain layoutParent, layoutLoading and loadingIndicator, otherwise the
        // fields below stay null.
        setContentView(getLayoutResId());
        mParentView = findViewById(R.id.layoutParent);
        mLoadingLayout = findViewById(R.id.layoutLoading);
        mLoadingIndicator = findViewById(R.id.loadingIndicator);
        mMovingViews = new ArrayList<>();

        // A tap on the backdrop hides with no destination, which closes the dialog.
        mParentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideButtons();
            }
        });

        // Notify that a dialog is shown.
        EventBus.getDefault().post(new DialogEvent(true));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Wait for being fully measured.
        if (!mGlobalLayoutCalled) {
            mGlobalLayoutCalled = true;
            mParentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first because global layout fires on every layout pass, and this
                    // setup must run once.
                    mParentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mFullWidth = mParentView.getWidth();
                    mFullHeight = mParentView.getHeight();
                    // Qualified call so the activity's abstract hook runs instead of the
                    // listener's own onGlobalLayout.
                    BaseDialogActivity.this.onGlobalLayout();
                    // Order matters here: the subclass must add views before their positions are
                    // applied, and alpha must be 0 before showButtons fades it to 1.
                    setMovingViewInitialPositions();
                    setMovingViewAlphas();
                    showButtons();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // A subclass sets mIntentToStartOnHide before calling super, and that choice decides where
        // the hide leads.
        Dialogs.dismissAll();
        hideButtons(mIntentToStartOnHide);
    }

    /**
     * Set alpha initially of moving views as 0.
     */
    protected void setMovingViewAlphas() {
        for (MovingView movingView : mMovingViews) {
            movingView.view.setAlpha(0f);
        }
    }

    /**
     * Set initial positions and scales of moving views.
     */
    protected void setMovingViewInitialPositions() {
        for (MovingView movingView : mMovingViews) {
            movingView.view.setX(movingView.startX);
            movingView.view.setY(movingView.startY);
            movingView.view.setScaleX(movingView.scaleX);
            movingView.view.setScaleY(movingView.scaleY);
        }
    }

    /**
     * Start showing buttons.
     */
    protected void showButtons() {
        for (int i = 0, size = mMovingViews.size(); i < size; i++) {
            MovingView movingView = mMovingViews.get(i);
            // Each view animates to its end state and fades from 0 to 1, starting at mInitialDelay
            // plus its own delay.
            movingView.animateEnd().setInterpolator(mShowInterpolator)
                    .setDuration(ANIM_SHOW)
                    .setStartDelay(mInitialDelay + movingView.delay)
                    .alpha(1f)
                    .start();
        }
    }

    protected void hideButtons(Intent intentToStart) {
        mIntentToStartOnHide = intentToStart;
        // Find the moving view that finishes hiding last.
        MovingView lastMovingView = mMovingViews.get(mMovingViews.size() - 1);
        int largestDelay = lastMovingView.delay;

        for (MovingView movingView : mMovingViews) {
            if (movingView.delay > largestDelay) {
                lastMovingView = movingView;
                largestDelay = lastMovingView.delay;
            }
        }

        for (int i = 0, size = mMovingViews.size(); i < size; i++) {
            MovingView movingView = mMovingViews.get(i);
            ViewPropertyObjectAnimator animator = movingView.animateStart().setInterpolator(mHideInterpolator).setDuration(ANIM_HIDE);
            // Only the selected view gets the end listener, so onHideEnd runs once per hide.
            if (movingView == lastMovingView) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        onHideEnd();
                    }
                });
            }
            animator.start();
        }
    }

    /**
     * Hides with no destination, so onHideEnd posts the closed event and finishes.
     */
    protected void hideButtons() {
        hideButtons(null);
    }

    protected void onHideEnd() {
        if (mIntentToStartOnHide != null) {
            try {
                // Throws when nothing resolves the intent; the toast is shown, and the activity
                // still finishes below.
                startActivity(mIntentToStartOnHide);
            } catch (Exception e) {
                L.w(e);
                Toast.makeText(this, R.string.error_no_activity_found, Toast.LENGTH_SHORT).show();
            }
            // With CLEAR_TOP set, every activity in the task's affinity is finished; otherwise
            // only this one.
            if ((mIntentToStartOnHide.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
                finishAffinity();
            } else {
                finish();
            }
            // Cleared so a later hide does not reuse the destination; this branch posts no closed
            // event.
            mIntentToStartOnHide = null;
        } else {
            // Notify that the dialog is closed.
            EventBus.getDefault().post(new DialogEvent(false));
            finish();
        }
    }

    /**
     * Called once, after the first layout with mFullWidth and mFullHeight set; implementations add
     * their MovingView entries here.
     */
    protected abstract void onGlobalLayout();

    protected abstract int getLayoutResId();

    protected void initExtras() {
        // Override me
    }

    /**
     * Layout becomes visible at alpha 0 as the fade starts, and the indicator runs only once the
     * fade has finished.
     */
    protected void showLoading() {
        Animations.fadeIn(mLoadingLayout, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mLoadingLayout.setAlpha(0f);
                mLoadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mLoadingIndicator.setRunning(true);
            }
        });
    }

    /**
     * Indicator stops and the layout is removed from layout only after the fade-out ends.
     */
    protected void hideLoading() {
        Animations.fadeOut(mLoadingLayout, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoadingIndicator.setRunning(false);
                mLoadingLayout.setVisibility(View.GONE);
            }
        });
    }
}
