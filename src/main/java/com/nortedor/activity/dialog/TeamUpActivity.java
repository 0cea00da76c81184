/*
 * Shows the player's referrals from PlayerCache in a horizontal list, or the empty-state text
 * lines when there are none. It also offers two outward actions: opening the team-up page in a
 * browser and sharing an invite text through a chooser. onCreate binds the views and fills the
 * list once, and nothing here refreshes it while the screen is open. onGlobalLayout registers the
 * moving views with their offsets, giving the back button an extra delay. Backing out sets the
 * profile screen as the intent to start on hide.
 */
package com.nortedor.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedor.R;
import com.nortedor.adapter.TeamMemberAdapter;
import com.nortedor.api.ApiConstants;
import com.nortedor.model.Player;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.IntentUtil;
import com.nortedor.util.PlayerCache;
import com.nortedor.util.Settings;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;

import java.util.List;

public class TeamUpActivity extends BaseDialogActivity {
    private TextView mBackView;
    private TextView mBenefitView;
    private TextView mEmptyLine1;
    private TextView mEmptyLine2;
    private TextView mGrowTeamView;
    private View mMemberLayout;
    private RecyclerView mRecyclerView;
    private TextView mTeamMembersLabel;

    @Override
    protected int getLayoutResId() { return R.layout.activity_team_up; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRecyclerView = findViewById(R.id.recyclerView);
        mMemberLayout = findViewById(R.id.layoutMembers);
        mEmptyLine1 = findViewById(R.id.textEmptyLine1);
        mEmptyLine2 = findViewById(R.id.textEmptyLine2);
        mBenefitView = findViewById(R.id.textBenefits);
        mGrowTeamView = findViewById(R.id.textGrowTeam);
        mTeamMembersLabel = findViewById(R.id.textTeamMembers);
        mBackView = findViewById(R.id.textBack);
        initClicks();
        initRecycler();
    }

    @Override
    protected void onGlobalLayout() {
        // The label and the member layout start above their places by their own heights; the
        // benefits text starts a full height below, and the back button a full width to the right.
        final float teamMembersLabelYPos = -mTeamMembersLabel.getHeight();
        final float teamMembersYPos = -mMemberLayout.getHeight();
        final float benefitsYPos = mFullHeight;
        final float backXPos = mFullWidth;
        // The grow-team view starts one own width to the left.
        final float growTeamXPos = -mGrowTeamView.getWidth();
        mMovingViews.add(MovingView.createForY(mMemberLayout, teamMembersYPos));
        mMovingViews.add(MovingView.createForY(mTeamMembersLabel, teamMembersLabelYPos));
        mMovingViews.add(MovingView.createForY(mBenefitView, benefitsYPos));
        mMovingViews.add(MovingView.createForX(mGrowTeamView, growTeamXPos));
        // Only the back button gets the added delay of 70, so its movement starts after the
        // others.
        mMovingViews.add(MovingView.createForX(mBackView, backXPos).withDelay(70));
    }

    @Override
    public void onBackPressed() {
        mIntentToStartOnHide = new Intent(this, ProfileActivity.class);
        super.onBackPressed();
    }

    private void initClicks() {
        Animations.setDecreasingAnimatedClickListener(mBackView, this::onBackPressed);
        Animations.setDecreasingAnimatedClickListener(mBenefitView, () ->
                startActivity(Intent.createChooser(IntentUtil.getBrowserIntent(ApiConstants.getTeamUpUrl()), getString(R.string.team_up_benefit))));
        Animations.setDecreasingAnimatedClickListener(mGrowTeamView,
                () -> startActivity(Intent.createChooser(IntentUtil.getShareIntent(getString(R.string.share_game_text, "TixGo")
                        + "\nhttps://game.example/invite/" + Settings.getPlayer().getShareId()), getString(R.string.team_up_grow_team))));
    }

    private void initRecycler() {
        final List<Player> referrals = PlayerCache.getInstance().getReferrals();
        // When there are no referrals, only the recycler is hidden and the two empty lines keep
        // their layout visibility; otherwise the empty lines are hidden and the list is filled.
        if (CommonUtil.isEmpty(referrals)) {
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyLine1.setVisibility(View.GONE);
            mEmptyLine2.setVisibility(View.GONE);
            // Horizontal and not reversed, so the first referral sits at the start edge.
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            mRecyclerView.setAdapter(new TeamMemberAdapter(referrals));
        }
    }
}
