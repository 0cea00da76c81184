/*
 * Password reset screen where the user enters an email and requests a reset mail through Parse in
 * the background. This activity is the callback, so done hides loading, then either closes the
 * dialog or shows an error dialog. Back returns to LoginActivity and passes on the from_sign_up
 * flag. The keyboard opens once the initial show delay has passed.
 */
package com.nortedor.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortedor.R;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.Validator;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

/**
 * Screen where user enters its email address to get a link to reset his password.
 */
public class ForgotPasswordActivity extends BaseDialogActivity implements RequestPasswordResetCallback {
    private EditText mEmailEdit;
    private View mEmailLayout;
    private TextView mSendView;
    private TextView mBackView;
    private TextView mDescriptionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the overshoot before onStart's layout listener runs showButtons, so these views
        // decelerate instead of overshooting.
        mShowInterpolator = new DecelerateInterpolator(1.5f);

        mDescriptionView = findViewById(R.id.textForgotDescription);
        mEmailEdit = findViewById(R.id.editEmail);
        mEmailLayout = findViewById(R.id.layoutEmail);
        mSendView = findViewById(R.id.textSend);
        mBackView = findViewById(R.id.textBack);

        initClicks();
    }

    @Override
    protected void onGlobalLayout() {
        // Description enters from the left and up by half its height, send from above by its
        // height, and the email field from the bottom edge.
        float midX = -mDescriptionView.getWidth();
        float upperY = -mDescriptionView.getHeight() / 2;
        float halfMidY = -mSendView.getHeight();
        float lowerY = mFullHeight; // Bottom of the screen.
        float rightX = mFullWidth; // Right of the screen.
        float bottomY = mFullHeight - mBackView.getHeight(); // Bottom of the screen.

        mMovingViews.add(MovingView.create(mDescriptionView, midX, upperY));
        mMovingViews.add(MovingView.createForY(mSendView, halfMidY));
        mMovingViews.add(MovingView.createForY(mEmailLayout, lowerY));
        // Back enters from the right edge at its own height above the bottom, with a scale set
        // through withScale.
        mMovingViews.add(MovingView.create(mBackView, rightX, bottomY).withScale(1f, 2f));

        // Show keyboard automatically.
        mParentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtil.showKeyboard(mEmailEdit);
            }
        }, mInitialDelay);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_forgot_password;
    }

    @Override
    public void onBackPressed() {
        // Show login dialog on back.
        mIntentToStartOnHide = new Intent(this, LoginActivity.class);
        // Forwards the from_sign_up flag, default false, so the login screen gets the value this
        // screen was opened with.
        mIntentToStartOnHide.putExtra("from_sign_up", getIntent().getBooleanExtra("from_sign_up", false));
        super.onBackPressed();
    }

    private void initClicks() {
        // Back to login dialog.
        Animations.setDecreasingAnimatedClickListener(mBackView, new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });

        // Send password reset mail.
        Animations.setDecreasingAnimatedClickListener(mSendView, new Runnable() {
            @Override
            public void run() {
                resetPassword();
            }
        });
    }

    /**
     * Request a password reset for the given email.
     * If email is invalid, show error message.
     */
    private void resetPassword() {
        String email = mEmailEdit.getText().toString();
        if (!Validator.isEmailValid(email)) {
            Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading();
        // Outcome is delivered to done on this activity.
        ParseUser.requestPasswordResetInBackground(email, this);
    }

    @Override
    public void done(ParseException e) {
        hideLoading();

        if (e == null) {
            // Hide and close the screen.
            hideButtons();
        } else {
            // Show error dialog when error occurs.
            Dialogs.error(this, CommonUtil.getErrorMessage(e));
        }
    }
}
