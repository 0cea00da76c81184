/*
 * Share screen showing the player's share id, with a share image, an invite option and a back
 * button. The invite option is hidden once the player already has an invite id, and tapping it
 * hides the buttons, then opens InviteActivity. Back closes the dialog, or goes to ProfileActivity
 * when EXTRA_CLOSE_ON_BACK is true. Three views slide in from the right, the top and the bottom.
 */
package com.nortedor.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortedor.R;
import com.nortedor.util.Analytics;
import com.nortedor.util.IntentUtil;
import com.nortedor.util.Settings;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;

/**
 * Share screen.
 */
public class BonusActivity extends BaseDialogActivity {
    /**
     * Boolean extra, default false; when true, back opens ProfileActivity after the hide instead
     * of just closing.
     */
    public static final String EXTRA_CLOSE_ON_BACK = "close_on_back";
    private TextView mShareIdView;
    private ImageView mShareImageView;
    private TextView mBackView;
    private TextView mInviteView;
    private View mExtraGameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShareIdView = findViewById(R.id.textShareId);
        mShareImageView = findViewById(R.id.imageShare);
        mBackView = findViewById(R.id.textBack);
        mInviteView = findViewById(R.id.textInvite);
        mExtraGameView = findViewById(R.id.layoutExtraGame);

        mShareIdView.setText(Settings.getPlayer().getShareId());
        // Invite is offered only while the player's invite id is null or empty.
        if (!TextUtils.isEmpty(Settings.getPlayer().getInviteId())) {
            mInviteView.setVisibility(View.GONE);
        }

        initClicks();

        Analytics.logEvent("profileShowShareScreen");
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(EXTRA_CLOSE_ON_BACK, false)) {
            // Set before super so the base hideButtons call carries this destination.
            mIntentToStartOnHide = new Intent(this, ProfileActivity.class);
        }

        super.onBackPressed();
    }

    @Override
    protected void onGlobalLayout() {
        // Invite enters from the right edge, the extra game layout from above by its own height,
        // and back from the bottom edge.
        float midX = mFullWidth;
        float midY = mFullHeight;
        float gameY = -mExtraGameView.getHeight();

        mMovingViews.add(MovingView.createForX(mInviteView, midX));
        mMovingViews.add(MovingView.createForY(mExtraGameView, gameY));
        mMovingViews.add(MovingView.createForY(mBackView, midY));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_bonus;
    }

    private void initClicks() {
        Animations.setDecreasingAnimatedClickListener(mBackView, new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });

        Animations.setDecreasingAnimatedClickListener(mInviteView, new Runnable() {
            @Override
            public void run() {
                // Plays the hide first, and InviteActivity starts only when it ends.
                hideButtons(new Intent(BonusActivity.this, InviteActivity.class));
            }
        });

        mShareImageView.setOnClickListener(new View.OnClickListener() {
            // Share starts at once without hiding, so the dialog stays open behind the chooser.
            @Override
            public void onClick(View v) {
                Analytics.logEvent("profileShareScreenCodeShareCompleted");

                // Share text comes from the bonus_share string formatted with the player's share
                // id.
                startActivity(IntentUtil.getShareIntent(getString(R.string.bonus_share, Settings.getPlayer().getShareId())));
            }
        });
    }
}
