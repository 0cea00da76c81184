/*
 * Collects an invite code, sends it through UserService and handles the outcome in onFinished,
 * because this activity is its own callback. Views are found in onCreate and registered as moving
 * views once layout sizes are known. The send button leads through sendCode, which shows loading,
 * to onFinished, which clears loading before it acts on the result.
 */
package com.nortedor.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortedor.R;
import com.nortedor.api.Callback;
import com.nortedor.api.InviteResult;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Dialogs;
import com.nortedor.util.MapBuilder;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;

public class InviteActivity extends BaseDialogActivity implements Callback<InviteResult> {
    /**
     * Action of the local broadcast, which is sent only when the result is SUCCESS.
     */
    public static final String ACTION_REFRESH_COUNT = "refresh_count";

    private TextView mBackView;
    private TextView mSendView;

    private EditText mCodeEdit;
    private View mCodeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCodeEdit = findViewById(R.id.editCode);
        mCodeLayout = findViewById(R.id.layoutCode);
        mSendView = findViewById(R.id.textSend);
        mBackView = findViewById(R.id.textBack);

        initClicks();
        Analytics.logEvent("profileEnterShareCodeScreen");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_invite;
    }

    @Override
    protected void onGlobalLayout() {
        // Sizes are read here rather than in onCreate because views report zero width and height
        // until laid out. The code box is paired with its negative height, the send text with the
        // full width and the back text with its negative width.
        float codeLayoutOffscreenY = -mCodeLayout.getHeight();
        float sendViewOffscreenX = mFullWidth;
        float backViewOffscreenX = -mBackView.getWidth();

        mMovingViews.add(MovingView.createForY(mCodeLayout, codeLayoutOffscreenY));
        mMovingViews.add(MovingView.createForX(mSendView, sendViewOffscreenX));
        mMovingViews.add(MovingView.createForX(mBackView, backViewOffscreenX));

        // The keyboard opens only after the inherited initial delay, not at once.
        mParentView.postDelayed(() -> CommonUtil.showKeyboard(mCodeEdit), mInitialDelay);
    }

    @Override
    public void onBackPressed() {
        // Assigned before calling super so that the field already names BonusActivity when the
        // base back handling runs.
        mIntentToStartOnHide = new Intent(this, BonusActivity.class);
        super.onBackPressed();
    }

    private void initClicks() {
        Animations.setDecreasingAnimatedClickListener(mBackView, () -> onBackPressed());

        Animations.setDecreasingAnimatedClickListener(mSendView, () -> sendCode());
    }

    private void sendCode() {
        String code = mCodeEdit.getText().toString();
        // An empty field does nothing: no loading indicator and no request.
        if (TextUtils.isEmpty(code)) return;
        showLoading();
        UserService.sendInviteCode(code, this);
    }

    @Override
    public void onFinished(InviteResult result, Exception e) {
        hideLoading();

        // Only SUCCESS shows a toast, broadcasts, hides the buttons and logs a successful result.
        // The other three cases go through showError, which shows a dialog and logs a failed
        // result.
        switch (result) {
            case SUCCESS:
                Toast.makeText(this, R.string.invite_code_success, Toast.LENGTH_LONG).show();

                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_REFRESH_COUNT));
                hideButtons();
                Analytics.logEvent("profileEnterShareCodeResult", MapBuilder.of("result", "successful"));
                break;

            case NOT_FOUND:
                showError(R.string.invite_code_not_found);
                break;

            case OWN_CODE:
                showError(R.string.invite_code_own);
                break;

            case ERROR:
                showError(R.string.error_unknown);
                break;
        }
    }

    /**
     * Takes a string resource id and resolves it for the dialog, so every error case also records
     * the same failed analytics entry.
     */
    private void showError(int message) {
        Dialogs.error(this, getString(message));
        Analytics.logEvent("profileEnterShareCodeResult", MapBuilder.of("result", "failed"));
    }
}
