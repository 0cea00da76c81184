/*
 * Signs a user in with a username and password. Input is checked with Validator before UserService
 * starts a LoginTask whose listener is this activity. onLoginFinished then opens MainActivity on
 * success or shows an error dialog. The fromSignUp flag, read in initExtras, decides which chooser
 * screen back navigation returns to and is passed on to the forgot-password screen. The running
 * task is kept so that onDestroy can cancel it.
 */
package com.nortedor.activity.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortedor.R;
import com.nortedor.activity.MainActivity;
import com.nortedor.api.serivce.LoginTask;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.SoundFx;
import com.nortedor.util.Validator;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;

public class LoginActivity extends BaseDialogActivity implements LoginTask.Listener {
    public static final String EXTRA_FROM_SIGN_UP = "from_sign_up";

    /**
     * True when the activity is opened from the sign-up flow; false when the extra is absent.
     */
    private boolean mFromSignUp;

    private View mUsernameLayout;
    private View mPasswordLayout;

    private EditText mUsernameEdit;
    private EditText mPasswordEdit;

    private TextView mLoginView;
    private TextView mForgotPasswordView;
    private TextView mBackView;

    private LoginTask mLoginTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the inherited show interpolator. A factor of 1.5 slows the end of the motion
        // more strongly than the default of 1.
        mShowInterpolator = new DecelerateInterpolator(1.5f);

        mUsernameEdit = findViewById(R.id.editUsername);
        mPasswordEdit = findViewById(R.id.editPassword);
        mUsernameLayout = findViewById(R.id.layoutUsername);
        mPasswordLayout = findViewById(R.id.layoutPassword);
        mLoginView = findViewById(R.id.textLogin);
        mForgotPasswordView = findViewById(R.id.textForgotPassword);
        mBackView = findViewById(R.id.textBack);

        initClicks();
    }

    @Override
    protected void initExtras() {
        super.initExtras();
        mFromSignUp = getIntent().getBooleanExtra(EXTRA_FROM_SIGN_UP, false);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onGlobalLayout() {
        float usernameLayoutOffsetX = -mUsernameLayout.getWidth();
        // The password row starts at the same X offset as the username row. Its Y offset is its
        // own top plus a third of its height: a row at y 400 that is 90 tall gets 430.
        float passwordLayoutOffsetY = mPasswordLayout.getY() + mPasswordLayout.getHeight() / 3f;
        float loginViewOffscreenY = -mLoginView.getHeight();
        float forgotPasswordOffscreenY = mFullHeight;
        float backOffscreenX = mFullWidth;
        float backViewOffscreenY =  mFullHeight - mBackView.getHeight();

        // Puts the pivot at the top edge, so the 1.25 vertical scale of the username row grows
        // downward instead of from its center.
        mUsernameLayout.setPivotY(0);
        mMovingViews.add(MovingView.createForX(mUsernameLayout, usernameLayoutOffsetX).withScale(1f, 1.25f));
        mMovingViews.add(MovingView.create(mPasswordLayout, usernameLayoutOffsetX, passwordLayoutOffsetY)
                .withScale(1f, 1.25f));
        mMovingViews.add(MovingView.createForY(mLoginView, loginViewOffscreenY));
        mMovingViews.add(MovingView.createForY(mForgotPasswordView, forgotPasswordOffscreenY));
        // The back text starts one full width to the right and one full height minus its own
        // height down, with its vertical scale doubled.
        mMovingViews.add(MovingView.create(mBackView, backOffscreenX, backViewOffscreenY).withScale(1f, 2f));

        mParentView.postDelayed(() -> CommonUtil.showKeyboard(mUsernameEdit), mInitialDelay);
    }

    @Override
    public void onBackPressed() {
        // Returns to the chooser the user came from.
        if (mFromSignUp) {
            mIntentToStartOnHide = new Intent(this, SignUpChooserActivity.class);
        } else {
            mIntentToStartOnHide = new Intent(this, LoginChooserActivity.class);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A login still in flight is canceled, with interruption allowed.
        if (mLoginTask != null) mLoginTask.cancel(true);
    }

    private void initClicks() {
        Animations.setDecreasingAnimatedClickListener(mBackView, () -> onBackPressed());

        Animations.setDecreasingAnimatedClickListener(mForgotPasswordView, () -> {
            Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
            // The sign-up flag is forwarded under the same extra key.
            intent.putExtra(EXTRA_FROM_SIGN_UP, mFromSignUp);
            hideButtons(intent);
        });

        Animations.setDecreasingAnimatedClickListener(mLoginView, () -> login());
    }

    private void login() {
        String username = mUsernameEdit.getText().toString();
        String password = mPasswordEdit.getText().toString();

        // The username is checked first, so when both fields are invalid only the username message
        // shows. Any failure returns before the keyboard hides or loading starts.
        if (!Validator.isUsernameValid(username)) {
            Toast.makeText(this, R.string.error_invalid_username, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Validator.isPasswordValid(password)) {
            Toast.makeText(this, R.string.error_invalid_password, Toast.LENGTH_SHORT).show();
            return;
        }

        CommonUtil.hideKeyboard(this);

        showLoading();
        // The returned task is kept so that onDestroy can cancel it.
        mLoginTask = UserService.startLogin(username, password, this);
    }

    @Override
    public void onLoginFinished(Exception e) {
        hideLoading();

        // A null exception means the login succeeded.
        if (e == null) {
            // Both SoundFx calls run before MainActivity is opened.
            SoundFx.getInstance().lockStopAndRelease();
            SoundFx.getInstance().lockStop();

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // MainActivity is opened with CLEAR_TOP and a true check_clipboard extra, and
            // hideButtons receives the intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("check_clipboard", true);

            hideButtons(intent);
        } else {
            Dialogs.error(this, CommonUtil.getErrorMessage(e));
        }
    }

    /**
     * Static builder for an intent to this activity that carries the fromSignUp extra. It
     * overloads Activity.getIntent rather than overriding it, because the parameters differ.
     */
    public static Intent getIntent(Context context, boolean fromSignUp) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_FROM_SIGN_UP, fromSignUp);

        return intent;
    }
}
