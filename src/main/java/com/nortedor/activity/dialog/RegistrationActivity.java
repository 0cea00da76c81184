/*
 * Asks a new user for a username and runs a chain of asynchronous checks before creating the
 * account, for both a plain onboarding flow and a Facebook-connected one. Pressing done validates
 * the name locally, then runs a bad-word check, then a server check on whether new users may still
 * be created, then the sign-up task. Each step's callback starts the next one, and loading stays
 * shown until a failure or onSignUpFinished. Which variant is used is fixed in onCreate from the
 * Facebook id extra, and it decides both the registration call and the next screen.
 */
package com.nortedor.activity.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortedor.R;
import com.nortedor.activity.LnSplashActivity;
import com.nortedor.api.UserAlreadyExistsException;
import com.nortedor.api.serivce.SignUpTask;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.Analytics;
import com.nortedor.util.BadWordValidator;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.MapBuilder;
import com.nortedor.util.Validator;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;
import com.parse.ParseUser;

public class RegistrationActivity extends BaseDialogActivity implements BadWordValidator.Listener, SignUpTask.Listener {

    private static final int ANIM_LINE = 500;

    public static final String EXTRA_FACEBOOK_ID = "facebook_id";
    public static final String EXTRA_FACEBOOK_EMAIL = "facebook_email";

    private SignUpTask mSignUpTask;

    private TextView mDoneView;

    private TextView mDescriptionLine1;
    private TextView mDescriptionLine2;

    private EditText mUsernameEdit;
    private View mUsernameLayout;

    private String mFacebookId;
    private String mFacebookEmail;
    private boolean mFacebook;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFacebookId = getIntent().getStringExtra(EXTRA_FACEBOOK_ID);
        mFacebookEmail = getIntent().getStringExtra(EXTRA_FACEBOOK_EMAIL);
        // Only a non-empty id selects the Facebook flow; the email extra is used only by that
        // flow.
        mFacebook = !TextUtils.isEmpty(mFacebookId);

        mShowInterpolator = new DecelerateInterpolator(1.5f);
        mInitialDelay = 3000;

        //region views
        mDescriptionLine1 = findViewById(R.id.textDescriptionLine1);
        mDescriptionLine2 = findViewById(R.id.textDescriptionLine2);

        mUsernameEdit = findViewById(R.id.editUsername);
        mUsernameLayout = findViewById(R.id.layoutUsername);

        mDoneView = findViewById(R.id.textDone);
        //endregion

        setEditTextWatcher();

        initClicks();

        mDescriptionLine1.setAlpha(0);
        mDescriptionLine2.setAlpha(0);

        animateInLine1();

        Analytics.logEvent("selectUsernameScreen", MapBuilder.of("origin", mFacebook ? "facebookConnect" : "onboarding"));
    }

    @Override
    public void onBackPressed() {
        // Only the Facebook flow reacts to back: a signed-in Parse user is logged out before the
        // dialog closes. In the plain flow the press is consumed and the dialog stays.
        if (mFacebook) {
            if (ParseUser.getCurrentUser() != null) {
                ParseUser.logOutInBackground();
            }

            super.onBackPressed();
        }
    }

    @Override
    protected void onGlobalLayout() {
        float inDoneX = mFullWidth;
        float inUsernameX = -mUsernameLayout.getWidth();

        mMovingViews.add(MovingView.createForX(mDoneView, inDoneX));
        mMovingViews.add(MovingView.createForX(mUsernameLayout, inUsernameX));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mSignUpTask != null) {
            // Cancels a sign-up that is still running when the dialog goes away.
            mSignUpTask.cancel(true);
        }
    }

    private void initClicks() {

        // Clears any click handler on the parent view, so taps on the backdrop do nothing in this
        // dialog.
        mParentView.setOnClickListener(null);

        //region done
        Animations.setDecreasingAnimatedClickListener(mDoneView, () -> {
            register();
        });
        //endregion
    }

    private void animateInLine1() {
        mDescriptionLine1.animate().alpha(1).setDuration(ANIM_LINE).setStartDelay(ANIM_LINE).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animateInLine2();
            }
        }).start();
    }

    private void animateInLine2() {
        mDescriptionLine2.animate().alpha(1).setDuration(ANIM_LINE).setStartDelay(ANIM_LINE).start();
    }

    private void register() {
        String username = mUsernameEdit.getText().toString();

        // An invalid name returns quietly, before the keyboard is hidden or loading is shown.
        if (!Validator.isUsernameValid(username)) {
            return;
        }

        CommonUtil.hideKeyboard(this);

        showLoading();
        // The bad-word check runs on the thread pool executor and not on the default serial one;
        // its result arrives in onBadWordCheckFinished.
        new BadWordValidator(username, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setEditTextWatcher() {
        mUsernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher detaches itself while it rewrites the text, because setText would
                // otherwise call afterTextChanged again and loop.
                mUsernameEdit.removeTextChangedListener(this);

                // keep only whitelisted character ranges, then drop all whitespace
                String sanitizedInput = s.toString().replaceAll("[^\\u0020-\\u007E\\u00A0-\\u00BE\\u2E80-\\uA4CF\\uF900-\\uFAFF\\uFE30-\\uFE4F\\uFF00-\\uFFEF\\u0080-\\u009F\\u2000-\\u201f\r\n]", "");

                // Whitespace that the first pass keeps, such as a plain space, is removed here, so
                // "ab cd" becomes "abcd".
                sanitizedInput = sanitizedInput.replaceAll("\\s+","");

                mUsernameEdit.setText(sanitizedInput);
                // setText moves the cursor, so it is put back at the end of the cleaned text.
                mUsernameEdit.setSelection(sanitizedInput.length());

                mUsernameEdit.addTextChangedListener(this);
            }
        });
    }

    //region BadWordValidator.Listener
    @Override
    public void onBadWordCheckFinished(boolean hasBadWord) {
        if (!hasBadWord) {

            UserService.canCreateUser((canCreate, e) -> {
                // Once the user has left the dialog, no sign-up starts and nothing is shown.
                if (!CommonUtil.isActivityExists(this)) {
                    return;
                }
                // A null canCreate is treated as a failed check and shows the unknown error. False
                // shows the user-limit dialog, whose OK returns to the splash screen with the
                // activities above it cleared.
                if (canCreate != null) {
                    if (canCreate) {
                        if (mFacebook) {
                            mSignUpTask = UserService.startFacebookRegistration(mUsernameEdit.getText().toString(), mFacebookId, mFacebookEmail, this);
                        }
                        else {
                            mSignUpTask = UserService.startRegistration(mUsernameEdit.getText().toString(), this);
                        }
                    } else if (CommonUtil.isActivityExists(this)) {
                        hideLoading();
                        Dialogs.custom(this, getString(R.string.error_title), getString(R.string.error_user_limit), null, getString(R.string.ok), null, (dialog, which) -> {
                            Intent i = new Intent(this, LnSplashActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            hideButtons(i);
                        });
                    }
                }
                else {
                    hideLoading();
                    Dialogs.error(this, getString(R.string.error_unknown));
                }
            });
        }
        else {
            hideLoading();
            Toast.makeText(this, R.string.error_bad_word, Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

    //region SignUpTask.Listener
    @Override
    public void onSignUpFinished(Exception e) {
        // Loading is hidden on both outcomes. On success the next screen is the profile image
        // step, chosen by flow, and hideButtons receives it as the intent to start.
        hideLoading();

        if (e == null) {
            Intent i;
            if (mFacebook) {
                i = ProfileImageActivity.getStartIntentForFacebook(this);
            }
            else {
                i = ProfileImageActivity.getStartIntent(this, true);
            }

            hideButtons(i);
            // The created-user counter is incremented only after a successful sign-up.
            UserService.incrementCreatedUserCounter();

            Analytics.logEvent("usernameSelected", MapBuilder.of("origin", mFacebook ? "facebookConnect" : "onboarding"));
        }
        else {
            String errorMessage = CommonUtil.getErrorMessage(e);
            // An existing username gets its own message in place of the generic one from
            // CommonUtil.getErrorMessage.
            if (e instanceof UserAlreadyExistsException) {
                errorMessage = getString(R.string.error_user_already_exists);
            }

            Dialogs.error(this, errorMessage);
        }
    }
    //endregion

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_register;
    }
}
