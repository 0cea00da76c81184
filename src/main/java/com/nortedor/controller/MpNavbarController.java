/*
 * Navigation bar variant whose title flip also shrinks the title block to 90% and back, and shows
 * a logo instead of the title text when the title is empty. It relies on the views and the
 * mAnimating flag of NavbarController, adding only its layout, the logo and this animation.
 */
package com.nortedor.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.nortedor.R;

public class MpNavbarController
		extends NavbarController
{

	private ImageView mLogoView;

	public MpNavbarController(ViewGroup parent)
	{
		super(parent);
		mLogoView = parent.findViewById(R.id.imageLogo);
	}

	@Override
	public void animateTitleLayout(final String title, final String subtitle, boolean showProfile)
	{
		if (mAnimating)
		{
			return;
		}

		mAnimating = true;
		ViewPropertyObjectAnimator
				.animate(mTitleLayout)
				.rotationX(90)
				.scales(0.9f)
				.setDuration(HALF_ANIM_DURATION)
				.addListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						// TextUtils.isEmpty treats null and "" alike, so either shows the logo;
						// the subtitle is set in both cases.
						if (TextUtils.isEmpty(title))
						{
							mLogoView.setVisibility(View.VISIBLE);
							mTitleView.setVisibility(View.GONE);
						}
						else
						{
							mLogoView.setVisibility(View.GONE);
							mTitleView.setVisibility(View.VISIBLE);
						}

						mTitleView.setText(title);
						mSubtitleView.setText(subtitle);

						// The second half starts at -90 and rotates to 0 while the block scales
						// back to full size.
						mTitleLayout.setRotationX(-90);

						ViewPropertyObjectAnimator
								.animate(mTitleLayout)
								.rotationXBy(90)
								.scales(1)
								.setDuration(HALF_ANIM_DURATION)
								.addListener(new AnimatorListenerAdapter()
								{
									@Override
									public void onAnimationEnd(Animator animation)
									{
										mAnimating = false;
									}
								}).start();
					}
				}).start();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.mp_nav_bar;
	}
}
