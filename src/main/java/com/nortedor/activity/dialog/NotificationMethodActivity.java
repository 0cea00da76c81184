/*
 * Asks a promotion winner how to be notified, either by text message to a phone number or by the
 * email on the current Parse user. A background image and the promotion id come in as intent
 * extras, set by startActivity. A valid phone number is saved through a SavePhoneTask whose result
 * comes back through onSavePhoneFinished, while choosing email is handled the same way as pressing
 * back. Both answers are logged to analytics with the promotion id.
 */
package com.nortedor.activity.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nortedor.R;
import com.nortedor.api.UserAlreadyExistsException;
import com.nortedor.api.serivce.SavePhoneTask;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.MapBuilder;
import com.nortedor.util.Rq;
import com.nortedor.util.Settings;
import com.nortedor.util.Validator;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;
import com.nortedor.util.imageloader.GlideImageLoader;
import com.github.piasy.biv.view.BigImageView;
import com.parse.ParseUser;

public class NotificationMethodActivity extends BaseDialogActivity implements SavePhoneTask.Listener {

	/**
	 * Used as both the fade duration and the start delay of the description, so the description
	 * becomes fully visible 1000 after the animation starts.
	 */
	private static final int ANIM_LINE = 500;
	private static final String EXTRA_IMAGE = "image";
	private static final String EXTRA_PROMOTION_ID = "promotionId";

	private TextView mDescription;
	private EditText mPhoneEdit;
	private View mPhoneLayout;
	private TextView mSendTextView;
	private TextView mSendEmailView;

	private String mPromotionId;

	private SavePhoneTask mSavePhoneTask;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_notification_method;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saves the shown flag in Settings as soon as the dialog is created, before the user
		// answers.
		Settings.savePhoneDialogShown(true);

		mPromotionId = getIntent().getStringExtra(EXTRA_PROMOTION_ID);
		// These inherited show settings are assigned after super.onCreate, and the initial delay
		// is set to 1000.
		mShowInterpolator = new DecelerateInterpolator(1.5f);
		mInitialDelay = 1000;

		mDescription = findViewById(R.id.textDescription);
		mPhoneEdit = findViewById(R.id.editPhone);
		mPhoneLayout = findViewById(R.id.layoutPhone);
		mSendTextView = findViewById(R.id.textSendText);
		mSendEmailView = findViewById(R.id.textSendEmail);

		initClicks();
		initBackground();
		mDescription.setAlpha(0f);
		animateInDescription();

		ParseUser user = ParseUser.getCurrentUser();
		// The email button shows the current Parse user's address inside its label.
		mSendEmailView.setText(getString(R.string.notif_method_send_mail, user.getEmail()));

		Analytics.logEvent("promotionWinnerNotificationMethodQuestion", MapBuilder.of("promotionId", mPromotionId));
	}

	@Override
	protected void onGlobalLayout() {
		float rightText = mFullWidth;
		float leftPhone = -mPhoneLayout.getWidth();
		float downEmail = mFullHeight + mSendEmailView.getHeight();

		mMovingViews.add(MovingView.createForX(mSendTextView, rightText));
		mMovingViews.add(MovingView.createForX(mPhoneLayout, leftPhone));
		mMovingViews.add(MovingView.createForY(mSendEmailView, downEmail));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A save still running when the activity is destroyed is cancelled, so its listener does
		// not act on a closed screen.
		if (mSavePhoneTask != null) {
			mSavePhoneTask.cancel(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Backing out counts as choosing email, and the email button calls this same method.
		Analytics.logEvent("promotionWinnerNotificationMethodAnswer", MapBuilder.of("promotionId", mPromotionId, "answer", "email"));
		hideLoading();
		super.onBackPressed();
	}

	private void initClicks() {
		// Clears any click listener on the parent view, so tapping the background does not act.
		mParentView.setOnClickListener(null);
		Animations.setDecreasingAnimatedClickListener(mSendTextView, this::sendPhoneNumber);
		Animations.setDecreasingAnimatedClickListener(mSendEmailView, this::onBackPressed);
	}

	private void initBackground() {
		String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE);
		BigImageView biv = findViewById(R.id.imageBackground);
		biv.showImage(Uri.parse(imageUrl));
		biv.setImageViewFactory(GlideImageLoader.FIXED_IMAGE_FACTORY);
	}

	private void animateInDescription() {
		mDescription.animate()
				.alpha(1f)
				.setDuration(ANIM_LINE)
				.setStartDelay(ANIM_LINE)
				.start();
	}

	private void sendPhoneNumber() {
		String phone = mPhoneEdit.getText().toString();
		// An invalid number returns quietly, without showing an error.
		if (!Validator.isPhoneValid(phone)) {
			return;
		}
		CommonUtil.hideKeyboard(this);
		showLoading();
		// The task is kept so that onDestroy can cancel it.
		mSavePhoneTask = UserService.savePhone(phone, this);
	}

	@Override
	public void onSavePhoneFinished(Exception e) {
		hideLoading();
		if (e == null) {
			Analytics.logEvent("promotionWinnerNotificationMethodAnswer", MapBuilder.of(
					"promotionId", mPromotionId,
					"answer", "phone"
			));
			// Success calls hideButtons without an Intent, unlike the login and menu dialogs.
			hideButtons();
		} else {
			String message = CommonUtil.getErrorMessage(e);
			// An already-registered phone gets its own message instead of the generic error text.
			if (e instanceof UserAlreadyExistsException) {
				message = getString(R.string.error_phone_already_exists);
			}
			Dialogs.error(this, message);
		}
	}

	/**
	 * Launches this dialog for a result on behalf of the given fragment, so the result is
	 * delivered to that fragment rather than to its activity.
	 */
	public static void startActivity(Fragment fragment, String imageUrl, String promotionId) {
		Intent intent = new Intent(fragment.getContext(), NotificationMethodActivity.class);
		intent.putExtra(EXTRA_IMAGE, imageUrl);
		intent.putExtra(EXTRA_PROMOTION_ID, promotionId);
		// The caller fragment checks Rq.ACTIVITY_NOTIF_METHOD in onActivityResult.
		fragment.startActivityForResult(intent, Rq.ACTIVITY_NOTIF_METHOD);
	}
}
