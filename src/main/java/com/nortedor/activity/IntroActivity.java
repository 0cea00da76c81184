package com.nortedor.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.nortedor.R;
import com.nortedor.view.IntroBackground;

/**
 * Plays the intro grid of scrolling concert rows once and closes when the last row has faded.
 */
public class IntroActivity extends AppCompatActivity implements IntroBackground.EndListener {

    private IntroBackground mIntroBackground;
    private boolean mEnded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // The rows start scrolling by themselves once they are laid out.
        mIntroBackground = new IntroBackground(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every exit, whether the grid ended or not.
        mIntroBackground.clear();
    }

    @Override
    public void onGridAnimationEnd() {
        // Every hidden row reports in, so the end can arrive more than once.
        if (mEnded) return;
        // Set before finishing, so later row reports return at once.
        mEnded = true;
        finish();
        // After finish, so the fade applies to closing this screen.
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }
}
