/*
 * Collects a password and email for the player already stored in Settings, checks both locally,
 * and submits them through UserService, with the outcome coming back to onFinished because the
 * activity is its own Callback. onCreate binds the views and shows the stored username.
 * onGlobalLayout, which needs measured sizes, registers the views that move with their start
 * offsets and then opens the keyboard on the password field. On success onFinished calls
 * hideButtons; on failure it shows an error dialog, with a dedicated message for a user that
 * already exists. Backing out sets the chooser screen as the intent to start on hide before the
 * base handling runs.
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
import com.nortedor.api.Callback;
import com.nortedor.api.UserAlreadyExistsException;
import com.nortedor.api.serivce.LoginTask;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.Settings;
import com.nortedor.util.Validator;
import com.nortedor.view.Animations;
import com.nortedor.view.LoadingIndicatorView;
import com.nortedor.view.MovingView;

public class SignUpActivity extends BaseDialogActivity implements Callback<Boolean> {
    private TextView mBackView;
    private EditText mPasswordEdit;
    private EditText mEmailEdit;
    private LoadingIndicatorView mLoadingIndicator;
    private View mLoadingLayout;
    private LoginTask mLoginTask;
    private TextView mSignUpView;
    private TextView mUsernameView;
    private View mUsernameLayout;
    private View mPasswordLayout;
    private View mEmailLayout;

    @Override
    protected int getLayoutResId() { return R.layout.activity_sign_up; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the base show interpolator; a factor of 1.5 eases out more sharply than a
        // factor of 1.
        mShowInterpolator = new DecelerateInterpolator(1.5f);
        mUsernameView = findViewById(R.id.textUsername);
        mPasswordEdit = findViewById(R.id.editPassword);
        mUsernameLayout = findViewById(R.id.layoutUsername);
        mPasswordLayout = findViewById(R.id.layoutPassword);
        mEmailLayout = findViewById(R.id.layoutEmail);
        mSignUpView = findViewById(R.id.textSignUp);
        mEmailEdit = findViewById(R.id.editEmail);
        mBackView = findViewById(R.id.textBack);
        mLoadingLayout = findViewById(R.id.layoutLoading);
        mLoadingIndicator = findViewById(R.id.loadingIndicator);
        initClicks();

        // The username is only displayed here; signUp sends just the password and email to the
        // service.
        mUsernameView.setText(Settings.getPlayer().getUsername());
    }

    @Override
    protected void onGlobalLayout() {
        // Sizes are read here rather than in onCreate because views have no measured size before
        // layout. The username and password rows share one X offset, the username row's negative
        // width, so both start to the left by the same amount.
        final float usernameXPos = -mUsernameLayout.getWidth();
        final float signUpYPos = -mSignUpView.getHeight();
        final float emailYPos = mFullHeight;
        final float backYPos = mFullHeight;
        mMovingViews.add(MovingView.createForX(mUsernameLayout, usernameXPos));
        mMovingViews.add(MovingView.createForX(mPasswordLayout, usernameXPos));
        mMovingViews.add(MovingView.createForY(mSignUpView, signUpYPos));
        mMovingViews.add(MovingView.createForY(mEmailLayout, emailYPos));
        mMovingViews.add(MovingView.createForY(mBackView, backYPos));

        // The keyboard opens only after mInitialDelay, not during the layout pass itself.
        mParentView.postDelayed(() -> CommonUtil.showKeyboard(mPasswordEdit), mInitialDelay);
    }

    @Override
    public void onBackPressed() {
        // Assigned before the base handling is called so the intent is already set when that code
        // runs.
        mIntentToStartOnHide = new Intent(this, SignUpChooserActivity.class);
        super.onBackPressed();
    }

    private void initClicks() {
        Animations.setDecreasingAnimatedClickListener(mBackView, () -> onBackPressed());
        Animations.setDecreasingAnimatedClickListener(mSignUpView, () -> signUp());
    }

    private void signUp() {
        final String password = mPasswordEdit.getText().toString();
        final String email = mEmailEdit.getText().toString();
        // The password is checked first, so when both fields are invalid only the password toast
        // shows; nothing is sent until both checks pass.
        if (!Validator.isPasswordValid(password)) {
            Toast.makeText(this, R.string.error_invalid_password, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Validator.isEmailValid(email)) {
            Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }
        // The keyboard is hidden and loading is shown before the call returns; onFinished hides
        // the loading again on every outcome, provided the activity still exists.
        CommonUtil.hideKeyboard(this);
        showLoading();
        UserService.signUpWithEmail(password, email, this);
    }

    @Override
    public void onFinished(Boolean success, Exception e) {
        // The callback can arrive after the activity is gone; returning early avoids touching its
        // views and dialogs, which also leaves the loading state as it was.
        if (!CommonUtil.isActivityExists(this)) { return; }
        hideLoading();
        // Success is decided by e alone and the Boolean is never read, so a false result with no
        // exception still counts as success.
        if (e == null) {
            hideButtons();
        } else {
            if (e instanceof UserAlreadyExistsException) {
                Dialogs.error(this, getString(R.string.error_user_already_exists));
            } else {
                Dialogs.error(this, CommonUtil.getErrorMessage(e));
            }
        }
    }
}
