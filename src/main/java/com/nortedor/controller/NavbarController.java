/*
 * Base for navigation bar controllers: inflates the subclass's layout into the given parent, finds
 * the shared title, subtitle and menu views, and folds the whole bar in or out. Subclasses supply
 * getLayoutId and the title flip, sharing mAnimating to keep flips from overlapping.
 */
package com.nortedor.controller;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortedor.R;
import com.nortedor.activity.dialog.MenuActivity;
import com.nortedor.view.AnimatingTextView;
import com.nortedor.view.Animations;

public abstract class NavbarController
{

	/**
	 * Length in milliseconds of each half of a two-part flip or of a fold.
	 */
	protected static final int HALF_ANIM_DURATION = 120;

	protected View mTitleLayout;
	protected AnimatingTextView mTitleView;
	protected AnimatingTextView mSubtitleView;
	protected ImageView mMenuView;
	protected boolean mContainerHidden;
	protected View mContainer;
	protected boolean mAnimating;

	public NavbarController(ViewGroup parent)
	{
		Context context = parent.getContext();
		// getLayoutId runs before the subclass constructor body, so it must not rely on subclass
		// fields. With attachToRoot true, inflate returns the parent itself, so mContainer is the
		// parent.
		mContainer = LayoutInflater.from(context).inflate(getLayoutId(), parent, true);
		mTitleView = parent.findViewById(R.id.textTitle);
		mSubtitleView = parent.findViewById(R.id.textSubtitle);
		mMenuView = parent.findViewById(R.id.imageMenu);
		mTitleLayout = parent.findViewById(R.id.layoutNavbarTitle);
		initClicks();
	}

	public void onResume() {}

	protected abstract int getLayoutId();

	protected void initClicks()
	{
		Animations.setDecreasingAnimatedClickListener(mMenuView, () ->
		{
			Context context = mContainer.getContext();
			context.startActivity(new Intent(context, MenuActivity.class));
		});
	}

	public void show()
	{
		animateVisibility(true);
	}

	public void hide()
	{
		animateVisibility(false);
	}

	public void animateSubtitle(final String subtitle)
	{
		mSubtitleView.animateText(subtitle);
	}

	public void animateTitle(final String title)
	{
		mTitleView.animateText(title);
	}

	public abstract void animateTitleLayout(final String title, final String subtitle, final boolean showProfile);

	public void resetTitles()
	{
		mTitleView.reset();
		mSubtitleView.reset();
	}

	protected void animateVisibility(boolean show)
	{
		// The hidden flag is set at once, before the fold ends; with the pivot at top centre the
		// bar folds up about its top edge to -90.
		mContainerHidden = !show;
		mContainer.setPivotY(0);
		mContainer.setPivotX(mContainer.getWidth() / 2f);

		mContainer
				.animate()
				.rotationX(show ? 0 : -90)
				.setDuration(HALF_ANIM_DURATION)
				.start();
	}
}
