/*
 * Profile menu screen that leads to the avatar editor, contact, team-up, sign-up or sign-out
 * flows. onCreate binds the views and picks the sign label. initClicks wires each row to
 * hideButtons with the next screen's intent. onGlobalLayout gives each row its off-screen position
 * once sizes are measured.
 */
package com.nortedor.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.nortedor.R;
import com.nortedor.activity.LnSplashActivity;
import com.nortedor.util.Dialogs;
import com.nortedor.util.Settings;
import com.nortedor.util.SoundFx;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;
import com.parse.ParseUser;

public class ProfileActivity extends BaseDialogActivity {

    private TextView mChangeImageView;
    private TextView mBackView;
    private TextView mSignUpView;
    private TextView mContactView;
    private TextView mTeamUpView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mChangeImageView = findViewById(R.id.textChangeProfileImage);
        mBackView = findViewById(R.id.textBack);
        mSignUpView = findViewById(R.id.textSignUp);
        mContactView = findViewById(R.id.textContact);
        mTeamUpView = findViewById(R.id.textTeamUp);

        // A current user with an email counts as signed up, so the same row offers sign-out
        // instead; the click handler checks the email again at tap time.
        if (ParseUser.getCurrentUser().getEmail() != null) {
            mSignUpView.setText(R.string.sign_out);
        }

        initClicks();
    }

    @Override
    protected void onGlobalLayout() {
        float yOutside = -mChangeImageView.getHeight();
        float xOutsideRight = mFullWidth;
        float xOutsideLeft = -mSignUpView.getWidth();
        float xOutsideRight2 = mFullWidth;
        float yOutsideBottom = mFullHeight;

        mMovingViews.add(MovingView.createForY(mChangeImageView, yOutside));
        mMovingViews.add(MovingView.createForX(mContactView, xOutsideRight));
        mMovingViews.add(MovingView.createForX(mSignUpView, xOutsideLeft));
        // Only the team-up row gets a delay, of 30, on its movement.
        mMovingViews.add(MovingView.createForX(mTeamUpView, xOutsideRight2).withDelay(30));
        mMovingViews.add(MovingView.createForY(mBackView, yOutsideBottom));
    }


    private void initClicks() {
        // Passing false marks a start that is not part of onboarding, so the avatar screen shows
        // cancel and returns here after saving.
        Animations.setDecreasingAnimatedClickListener(mChangeImageView, () -> hideButtons(ProfileImageActivity.getStartIntent(this, false)));

        Animations.setDecreasingAnimatedClickListener(mSignUpView, () -> {
            if (ParseUser.getCurrentUser().getEmail() != null) {
                // Sign-out happens only after confirmation. Settings is cleared, and sound goes
                // back to the default genre and is then stopped and released. The splash screen
                // opens with CLEAR_TOP, so if it is already in the task, the screens above it are
                // dropped.
                Dialogs.confirm(this, getString(R.string.sign_out_confirm), (dialogInterface, i) -> {
                    Settings.logout();
                    SoundFx.getInstance().setDefaultGenre();
                    SoundFx.getInstance().playBrandedHomeMusic();
                    SoundFx.getInstance().lockStop();
                    SoundFx.getInstance().lockStopAndRelease();
                    Intent intent = new Intent(this, LnSplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    hideButtons(intent);
                });
            } else {
                // A user without an email is sent to choose a sign-up method instead.
                hideButtons(new Intent(this, SignUpChooserActivity.class));
            }
        });

        Animations.setDecreasingAnimatedClickListener(mBackView, this::onBackPressed);

        Animations.setDecreasingAnimatedClickListener(mContactView, () -> hideButtons(new Intent(this, ContactActivity.class)));

        Animations.setDecreasingAnimatedClickListener(mTeamUpView, () -> hideButtons(new Intent(this, TeamUpActivity.class)));
    }
}
