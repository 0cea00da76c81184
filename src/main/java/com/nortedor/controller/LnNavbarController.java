/*
 * Drives a navigation bar that, besides the shared title and menu, shows the stored player's
 * image, username and referral team count, plus a region filter panel. The constructor finds these
 * views, resizes them on wide screens, fills them through initData and wires their clicks.
 * onResume repeats initData, so the texts are refreshed each time the screen resumes.
 * animateTitleLayout flips the title in two half-turns while scaling the profile block in or out
 * and toggling the location panel at the midpoint.
 */
package com.nortedor.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.nortedor.R;
import com.nortedor.activity.dialog.ProfileActivity;
import com.nortedor.activity.dialog.RegionSelectorActivity;
import com.nortedor.model.Player;
import com.nortedor.model.event.Region;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.PlayerCache;
import com.nortedor.util.Settings;
import com.nortedor.util.ViewUtil;
import com.nortedor.view.Animations;
import com.nortedor.view.FakeCircleIndicator;

import java.util.List;

public class LnNavbarController
		extends NavbarController
{

	private ImageView mProfileImage;
	private TextView mUsernameView;
	private TextView mOnTeamView;
	private TextView mTeamNumberView;
	private TextView mLocationDescriptionView;
	private TextView mLocationTitleView;
	private View mProfileLayout;
	private View mLocationLayout;
	private View mLocationBackground;
	private FakeCircleIndicator mCircleIndicator;
	/**
	 * Set at the start of animateTitleLayout, before any animation runs, so profile and location
	 * taps stop at once.
	 */
	private boolean mProfileLayoutHidden;


	public LnNavbarController(ViewGroup parent)
	{
		super(parent);
		mProfileImage = parent.findViewById(R.id.imageNavbarProfile);
		mUsernameView = parent.findViewById(R.id.textNavbarProfile);
		mProfileLayout = parent.findViewById(R.id.layoutNavbarProfile);
		mLocationLayout = parent.findViewById(R.id.layoutNavbarLocation);
		mLocationDescriptionView = parent.findViewById(R.id.textNavbarLocationDescription);
		mLocationTitleView = parent.findViewById(R.id.textNavbarLocationTitle);
		mOnTeamView = parent.findViewById(R.id.textNavbarOnTeam);
		mTeamNumberView = parent.findViewById(R.id.textNavbarTeamNumber);
		mLocationBackground = parent.findViewById(R.id.viewNavbarLocationBackground);
		mCircleIndicator = parent.findViewById(R.id.indicator);

		// On wide screens the container takes the wide navbar height and the profile image becomes
		// a square of that size; the menu icon gets 14 dp padding on every side.
		if (Settings.isWideScreen())
		{
			int containerHeight = parent.getResources().getDimensionPixelSize(R.dimen.navbar_height_wide_screen);
			ViewUtil.setHeight(mContainer, containerHeight);
			ViewUtil.setWidth(mProfileImage, containerHeight);
			ViewUtil.setHeight(mProfileImage, containerHeight);

			int padding = (int) CommonUtil.dpToPx(14f);
			mMenuView.setPadding(padding, padding, padding, padding);
		}

		initData();
		initClicks();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.ln_nav_bar;
	}

	@Override
	protected void initClicks()
	{
		super.initClicks();

		Animations.setDecreasingAnimatedClickListener(mProfileLayout, () ->
		{
			// Taps do nothing while the profile block is hidden or the whole bar is folded away.
			if (!mProfileLayoutHidden && !mContainerHidden)
			{
				Context context = mProfileLayout.getContext();
				context.startActivity(new Intent(context, ProfileActivity.class));
			}
		});
		Animations.setDecreasingAnimatedClickListener(mLocationLayout, () ->
		{
			if (!mProfileLayoutHidden && !mContainerHidden)
			{
				// The cast requires this navbar to be inflated with an Activity context, since the
				// result is delivered to that activity.
				Activity activity = (Activity) mProfileLayout.getContext();
				RegionSelectorActivity.startActivityForResult(activity, RegionSelectorActivity.TYPE_FILTER);
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		initData();
	}

	@Override
	public void animateTitleLayout(final String title, final String subtitle, final boolean showProfile)
	{
		// Calls made while a flip runs are dropped, not queued.
		if (mAnimating)
		{
			return;
		}

		mAnimating = true;
		mProfileLayoutHidden = !showProfile;

		// Target right margin for the title: the profile block's width when shown, so the title
		// ends beside it, or 0 when hidden. getWidth ignores scaleX, so this is the full width
		// even while the block is scaled to 0; e.g. a 160 px block gives a margin of 160.
		int end = 0;
		if (showProfile)
		{
			end = mProfileLayout.getWidth();
		}
		animateProfileLayout(showProfile);

		// The first half-turn leaves the title edge-on at 90°, where it cannot be seen, so texts
		// and the location panel are swapped unseen.
		ViewPropertyObjectAnimator
				.animate(mTitleLayout)
				.rotationX(90)
				.setDuration(HALF_ANIM_DURATION)
				.addListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						if (showProfile)
						{
							mCircleIndicator.setVisibility(View.VISIBLE);
							showLocation();
						}
						else
						{
							mCircleIndicator.setVisibility(View.GONE);
							hideLocation();
						}
						mTitleView.setText(title);
						mSubtitleView.setText(subtitle);

						// Starting from -90 and rotating by +90 ends at 0, so the new text swings
						// in from the other side instead of reversing.
						mTitleLayout.setRotationX(-90);

						ViewPropertyObjectAnimator
								.animate(mTitleLayout)
								.rotationXBy(90)
								.setDuration(HALF_ANIM_DURATION)
								.addListener(new AnimatorListenerAdapter()
								{
									@Override
									public void onAnimationEnd(Animator animation)
									{
										// Only the end of the second half-turn clears the flag, so
										// the whole flip (2 × 120 ms) blocks new calls.
										mAnimating = false;
									}
								}).start();

					}
				}).start();
		// Runs alongside the flip; 240 ms equals its two halves.
		ViewPropertyObjectAnimator
				.animate(mTitleLayout)
				.rightMargin(end)
				.setDuration(240)
				.start();
	}

	public FakeCircleIndicator getCircleIndicator()
	{
		return mCircleIndicator;
	}

	private void animateProfileLayout(boolean show)
	{
		// Scale and alpha share one value: 1 shows the block, 0 collapses it horizontally and
		// fades it out.
		float scale = show ? 1 : 0;
		ViewPropertyObjectAnimator
				.animate(mProfileLayout)
				.scaleX(scale)
				.alpha(scale)
				.setDuration(HALF_ANIM_DURATION)
				.start();
	}

	private void initData()
	{
		// findViewById returns null when the inflated layout lacks these ids; then nothing is
		// filled in.
		if (mProfileImage == null || mUsernameView == null)
		{
			return;
		}

		if (Settings.getPlayer() != null)
		{
			// With no stored player, e.g. before login, no image is loaded and the name stays empty.
			Settings.getPlayer().loadImage(mProfileImage);
		}
		refreshUsername();

		refreshFilterTexts();
	}

	private void refreshUsername()
	{
		mUsernameView.setText(Settings.getPlayer() != null ? Settings.getPlayer().getUsername() : null);
		List<Player> referrals = PlayerCache.getInstance().getReferrals();
		if (CommonUtil.isEmpty(referrals))
		{
			mOnTeamView.setVisibility(View.GONE);
			mTeamNumberView.setVisibility(View.GONE);
		}
		else
		{
			mOnTeamView.setVisibility(View.VISIBLE);
			mTeamNumberView.setVisibility(View.VISIBLE);

			int size = referrals.size();
			// The plural string is used for more than one referral: 1 gives home_team with 1, 3
			// gives home_teams with 3.
			mTeamNumberView.setText(CommonUtil.getString(size > 1 ? R.string.home_teams : R.string.home_team, size));
		}
	}

	private void showLocation()
	{
		mLocationLayout.setVisibility(View.VISIBLE);
		mLocationBackground.setVisibility(View.VISIBLE);
	}

	private void hideLocation()
	{
		mLocationLayout.setVisibility(View.GONE);
		mLocationBackground.setVisibility(View.GONE);
	}

	/**
	 * Only exactly 200, 100 or 50 show the around-text with that number and the stored location
	 * string; any other distance, such as 0 or 75, falls back to the all-events texts.
	 */
	private void refreshLocationTexts()
	{
		String description = "";
		String title = "";
		int filterDistance = Settings.getFilterDistance();
		switch (filterDistance)
		{
			case 200:
				description = CommonUtil.getString(R.string.location_filter_showing_around, 200);
				title = Settings.getFilterLocationString();
				break;
			case 100:
				description = CommonUtil.getString(R.string.location_filter_showing_around, 100);
				title = Settings.getFilterLocationString();
				break;
			case 50:
				description = CommonUtil.getString(R.string.location_filter_showing_around, 50);
				title = Settings.getFilterLocationString();
				break;
			default:
				description = CommonUtil.getString(R.string.location_filter_showing);
				title = CommonUtil.getString(R.string.location_all_events);
				break;
		}

		mLocationDescriptionView.setText(description);
		mLocationTitleView.setText(title);
	}

	private void refreshRegionTexts()
	{
		// The description is the region filter title whether or not a region is set; the title
		// stays empty when Settings has no filter region.
		String description = CommonUtil.getString(R.string.region_filter_title);
		String title = "";

		Region region = Settings.getFilterRegion();
		if (region != null)
		{
			description = CommonUtil.getString(R.string.region_filter_title);
			title = region.getTitle();
		}

		mLocationDescriptionView.setText(description);
		mLocationTitleView.setText(title);
	}

	public void refreshFilterTexts()
	{
		// Skips the refresh when the layout lacks the location views.
		if (mLocationDescriptionView == null)
		{
			return;
		}

		refreshRegionTexts();
	}
}
