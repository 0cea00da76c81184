/*
 * Screen for entering a new email, prefilled from the current Parse user. Use email validates the
 * address, hides the keyboard, shows loading and calls UserService.verifyEmail. Success closes the
 * dialog, and failure shows a toast. Back has no override here, so it closes the dialog and posts
 * the closed event.
 */
package com.nortedor.activity.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortedor.R;
import com.nortedor.api.UserAlreadyExistsException;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Validator;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;
import com.parse.ParseUser;

/**
 * The screen to ask user for a new email and verify it.
 */
public class EmailVerificationActivity extends BaseDialogActivity {
    private View mCheckInfoLayout;
    private View mEmailLayout;
    private EditText mEmailEditText;
    private TextView mUseEmailView;
    private TextView mBackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCheckInfoLayout = findViewById(R.id.layoutCheckInfo);
        mEmailLayout = findViewById(R.id.layoutEmail);
        mEmailEditText = findViewById(R.id.editEmail);
        mUseEmailView = findViewById(R.id.textUseEmail);
        mBackView = findViewById(R.id.textBack);

        initValues();
        initClicks();
    }

    @Override
    protected void onGlobalLayout() {
        // Check info enters from above, email from the left, the use button from the bottom and
        // back from the left.
        float checkY = -mCheckInfoLayout.getHeight();
        float midX = -mEmailLayout.getWidth();
        float bottomY = mFullHeight;
        float sideX = -mBackView.getWidth();

        mMovingViews.add(MovingView.createForY(mCheckInfoLayout, checkY));
        // Gives the email row a delay of 70 ms, so with the default mInitialDelay it starts 470 ms
        // into the show.
        mMovingViews.add(MovingView.createForX(mEmailLayout, midX).withDelay(70));
        mMovingViews.add(MovingView.createForY(mUseEmailView, bottomY));
        mMovingViews.add(MovingView.createForX(mBackView, sideX));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_email_verification;
    }


    private void initValues() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        mEmailEditText.setText(currentUser.getString("email"));
    }

    private void initClicks() {
        // Close screen.
        Animations.setDecreasingAnimatedClickListener(mBackView, new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });

        // Save new email address.
        Animations.setDecreasingAnimatedClickListener(mUseEmailView, new Runnable() {
            @Override
            public void run() {
                saveEmail();
            }
        });
    }

    /**
     * Check validity of user's email address and call its verification method if passes.
     */
    private void saveEmail() {
        String email = mEmailEditText.getText().toString();
        // An invalid address shows a toast and sends nothing.
        if (!Validator.isEmailValid(email)) {
            Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }

        CommonUtil.hideKeyboard(this);
        showLoading();

        // Verify email and show corresponding messages.
        UserService.verifyEmail(email, new UserService.VerifyEmailListener() {
            @Override
            public void onVerificationFinished(Boolean isSuccess, Exception e) {
                // Stop loading indicator.
                hideLoading();

                // A null result counts as failure.
                if (isSuccess != null && isSuccess) {
                    hideButtons();
                } else {
                    // Show error message of verification.
                    if (e instanceof UserAlreadyExistsException) {
                        Toast.makeText(EmailVerificationActivity.this, R.string.error_email_already_exists, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(EmailVerificationActivity.this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
