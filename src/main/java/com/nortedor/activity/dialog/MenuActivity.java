/*
 * Runs the main menu dialog, whose labels each slide in from an edge and, when tapped, open a
 * browser page, a settings screen, feedback, notifications or the tutorial. Every choice builds an
 * Intent and hands it to hideButtons, while the back label calls onBackPressed.
 */
package com.nortedor.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.nortedor.R;
import com.nortedor.activity.LnSplashActivity;
import com.nortedor.api.ApiConstants;
import com.nortedor.util.IntentUtil;
import com.nortedor.util.SoundFx;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;

public class MenuActivity extends BaseDialogActivity {

	private TextView mMoreView;
	private TextView mSettingsView;
	private TextView mFeedbackView;
	private TextView mBackView;
	private TextView mTutorialView;
	private TextView mPrivacyView;
	private TextView mNotificationView;
	private TextView mRulesView;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_menu;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMoreView = findViewById(R.id.textMoreBy20Go);
		mSettingsView = findViewById(R.id.textSettings);
		mFeedbackView = findViewById(R.id.textFeedback);
		mBackView = findViewById(R.id.textBack);
		mTutorialView = findViewById(R.id.textTutorial);
		mPrivacyView = findViewById(R.id.textPrivacy);
		mNotificationView = findViewById(R.id.textNotifications);
		mRulesView = findViewById(R.id.textRules);

		initClicks();
	}

	/**
	 * Left-column labels start off-screen by their own negative width, right-column labels by the
	 * full width, and the back label by the full height below.
	 */
	@Override
	protected void onGlobalLayout() {
		float topOffset = mMoreView.getHeight();
		float leftOffsetX = -mSettingsView.getWidth();
		float leftTutorial = -mTutorialView.getWidth();
		float rightFeedback = mFullWidth;
		float rightNotification = mFullWidth;
		float leftPrivacy = -mPrivacyView.getWidth();
		float rightRules = mFullWidth;
		float downOffsetY = mFullHeight;

		mMovingViews.add(MovingView.createForX(mSettingsView, leftOffsetX));
		mMovingViews.add(MovingView.createForX(mNotificationView, rightNotification));
		// The tutorial and feedback labels get a delay of 70, so they trail the other labels.
		mMovingViews.add(MovingView.createForX(mTutorialView, leftTutorial).withDelay(70));
		mMovingViews.add(MovingView.createForX(mFeedbackView, rightFeedback).withDelay(70));
		mMovingViews.add(MovingView.createForX(mPrivacyView, leftPrivacy));
		mMovingViews.add(MovingView.createForX(mRulesView, rightRules));
		mMovingViews.add(MovingView.createForY(mBackView, downOffsetY));
	}

	private void initClicks() {
		Animations.setDecreasingAnimatedClickListener(mMoreView, () ->
		{
			// The store page opens through the same browser-intent helper as the privacy and rules
			// links.
			String url = "https://store.example/app/sample-game";
			Intent intent = IntentUtil.getBrowserIntent(url);
			hideButtons(intent);
		});
		Animations.setDecreasingAnimatedClickListener(mPrivacyView, () ->
		{
			String url = ApiConstants.getTermsAndPrivacyUrl();
			Intent intent = IntentUtil.getBrowserIntent(url);
			hideButtons(intent);
		});
		Animations.setDecreasingAnimatedClickListener(mRulesView, () ->
		{
			String url = ApiConstants.getRulesUrl();
			Intent intent = IntentUtil.getBrowserIntent(url);
			hideButtons(intent);
		});
		Animations.setDecreasingAnimatedClickListener(mSettingsView, () ->
		{
			Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
			hideButtons(intent);
		});
		Animations.setDecreasingAnimatedClickListener(mFeedbackView, () ->
		{
			Intent intent = IntentUtil.getFeedbackIntent(MenuActivity.this);
			hideButtons(intent);
		});
		Animations.setDecreasingAnimatedClickListener(mTutorialView, () ->
		{
			// Sound is stopped before the splash screen is reused to replay the tutorial; the
			// "onboarding" extra is set to false for this tutorial launch.
			SoundFx.getInstance().lockStop();
			Intent intent = new Intent(MenuActivity.this, LnSplashActivity.class);
			intent.putExtra("onboarding", false);
			hideButtons(intent);
		});
		Animations.setDecreasingAnimatedClickListener(mNotificationView, () ->
		{
			Intent intent = new Intent(MenuActivity.this, NotificationSettingsActivity.class);
			hideButtons(intent);
		});
		Animations.setDecreasingAnimatedClickListener(mBackView, this::onBackPressed);
	}
}
