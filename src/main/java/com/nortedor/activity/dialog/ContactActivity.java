/*
 * Contact screen that shows the current Parse user's email and phone and lets the user save a
 * phone number, open feedback or return to the profile. Editing the phone field switches the
 * bottom button between Back and Save through mIsSave. In save mode the number is validated and
 * sent through UserService.savePhone, with the result arriving in onSavePhoneFinished. Back and
 * the check-info tap both hide the buttons and open ProfileActivity.
 */
package com.nortedor.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nortedor.R;
import com.nortedor.api.UserAlreadyExistsException;
import com.nortedor.api.serivce.SavePhoneTask;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.IntentUtil;
import com.nortedor.util.Validator;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;
import com.parse.ParseUser;

/**
 * Contact information of user and report screen.
 */
public class ContactActivity extends BaseDialogActivity implements SavePhoneTask.Listener {
    private View mCheckInfoLayout;
    private View mEmailLayout;
    private View mPhoneLayout;
    private EditText mEmailEditText;
    private EditText mPhoneEditText;
    private TextView mReportView;
    private TextView mBackView;
    /**
     * True while the phone field is non-empty after an edit; decides what the back button does.
     */
    private boolean mIsSave;
    /**
     * Kept so onDestroy can cancel a save still in flight.
     */
    private SavePhoneTask mSavePhoneTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCheckInfoLayout = findViewById(R.id.layoutCheckInfo);
        mEmailLayout = findViewById(R.id.layoutEmail);
        mPhoneLayout = findViewById(R.id.layoutPhone);
        mEmailEditText = findViewById(R.id.editEmail);
        mPhoneEditText = findViewById(R.id.editPhone);
        mReportView = findViewById(R.id.textReport);
        mBackView = findViewById(R.id.textBack);

        initValues();
        initClicks();
    }

    @Override
    protected void onGlobalLayout() {
        // Check info enters from above, email from the left, phone from the right, report from the
        // left and back from the bottom.
        float checkY = -mCheckInfoLayout.getHeight();
        float emailX = -mEmailLayout.getWidth();
        float phoneX = mFullWidth;
        float reportX = -mReportView.getWidth();
        float backY = mFullHeight;

        mMovingViews.add(MovingView.createForY(mCheckInfoLayout, checkY));
        mMovingViews.add(MovingView.createForX(mEmailLayout, emailX));
        mMovingViews.add(MovingView.createForX(mPhoneLayout, phoneX));
        mMovingViews.add(MovingView.createForX(mReportView, reportX));
        mMovingViews.add(MovingView.createForY(mBackView, backY));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_contact;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop save phone if its task is running.
        if (mSavePhoneTask != null) {
            // Passing true also interrupts the task if it is already running.
            mSavePhoneTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Return to profile screen.
        mIntentToStartOnHide = new Intent(this, ProfileActivity.class);
        super.onBackPressed();
    }

    private void initValues() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        mEmailEditText.setText(currentUser.getString("email"));
        mPhoneEditText.setText(currentUser.getString("phoneNumber"));
        // Attached after the initial setText, so a prefilled number does not call refreshBackText;
        // mIsSave stays false until the first edit.
        mPhoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Back view text becomes "Save" when phone number is not empty.
                refreshBackText(s.length() > 0);
            }
        });
    }

    /**
     * If true, change "Back" text of view in left bottom side to "Save".
     *
     * @param isSave True if phone number is not empty.
     */
    private void refreshBackText(boolean isSave) {
        mIsSave = isSave;
        if (isSave) {
            mBackView.setText(R.string.save);
        } else {
            mBackView.setText(R.string.back);
        }
    }

    private void initClicks() {
        // Save phone number or back to profile.
        Animations.setDecreasingAnimatedClickListener(mBackView, new Runnable() {
            @Override
            public void run() {
                // Saves only when the field was non-empty at the last edit; otherwise it behaves
                // as back.
                if (mIsSave) {
                    savePhoneNumber();
                } else {
                    onBackPressed();
                }
            }
        });

        // Open feedback.
        Animations.setDecreasingAnimatedClickListener(mReportView, new Runnable() {
            @Override
            public void run() {
                // Feedback opens after the hide; if no app handles it, onHideEnd shows a toast.
                hideButtons(IntentUtil.getFeedbackIntent(ContactActivity.this));
            }
        });

        // Return to profile.
        Animations.setDecreasingAnimatedClickListener(mCheckInfoLayout, new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });
    }

    /**
     * Save phone number.
     */
    private void savePhoneNumber() {
        String phone = mPhoneEditText.getText().toString();
        // An invalid number is ignored with no message.
        if (!Validator.isPhoneValid(phone)) {
            return;
        }

        CommonUtil.hideKeyboard(this);
        showLoading();

        // Result is delivered to onSavePhoneFinished on this activity.
        mSavePhoneTask = UserService.savePhone(phone, this);
    }

    @Override
    public void onSavePhoneFinished(Exception e) {
        hideLoading();

        if (e == null) {
            // Success hides with no destination, so the screen closes without opening
            // ProfileActivity, unlike back.
            hideButtons();
        } else {
            String errorMessage = CommonUtil.getErrorMessage(e);
            // An existing-user error gets a phone-specific message; all other errors use
            // CommonUtil's message.
            if (e instanceof UserAlreadyExistsException) {
                errorMessage = getString(R.string.error_phone_already_exists);
            }
            Dialogs.error(this, errorMessage);
        }
    }

}
