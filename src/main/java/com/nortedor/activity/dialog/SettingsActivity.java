/*
 * Shows the app's audio, feedback, game-play, theme and video preferences and flips one value per
 * tap. Each row's click handler reads the current value from Settings, animates the label to the
 * new value and saves it. Most rows then push the combined player settings to the current Parse
 * user and log an analytics event. initViews sets the labels once from the stored values, and both
 * the back label and the system back close the dialog toward the menu screen.
 */
package com.nortedor.activity.dialog;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.nortedor.R;
import com.nortedor.model.Player;
import com.nortedor.util.Analytics;
import com.nortedor.util.MapBuilder;
import com.nortedor.util.Settings;
import com.nortedor.util.SoundFx;
import com.nortedor.view.AnimatingTextView;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;
import com.parse.ParseObject;
import com.parse.ParseUser;

public class SettingsActivity extends BaseDialogActivity {

    private View mMenuMusicLayout;
    private View mGameMusicLayout;
    private View mSoundsLayout;
    private View mWrongAnswerLayout;
    private View mTimeUpLayout;
    private View mGamePlayLayout;
    private View mThemeLayout;
    private View mAutoPlayVideoLayout;

    private AnimatingTextView mMenuMusicStateView;
    private AnimatingTextView mGameMusicStateView;
    private AnimatingTextView mSoundStateView;
    private AnimatingTextView mWrongAnswerStateView;
    private AnimatingTextView mTimeUpStateView;
    private AnimatingTextView mGamePlayStateView;
    private AnimatingTextView mThemeStateView;
    private AnimatingTextView mAutoPlayVideoStateView;

    private TextView mBackView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //region views
        mMenuMusicLayout = findViewById(R.id.layoutMenuMusic);
        mGameMusicLayout = findViewById(R.id.layoutGameMusic);
        mSoundsLayout = findViewById(R.id.layoutSounds);
        mWrongAnswerLayout = findViewById(R.id.layoutWrongAnswer);
        mTimeUpLayout = findViewById(R.id.layoutTimeUp);
        mGamePlayLayout = findViewById(R.id.layoutGamePlay);
        mThemeLayout = findViewById(R.id.layoutTheme);
        mAutoPlayVideoLayout = findViewById(R.id.layoutAutoPlayVideo);

        mMenuMusicStateView = findViewById(R.id.textMenuMusicState);
        mGameMusicStateView = findViewById(R.id.textGameMusicState);
        mSoundStateView = findViewById(R.id.textSoundState);
        mWrongAnswerStateView = findViewById(R.id.textWrongAnswerState);
        mTimeUpStateView = findViewById(R.id.textTimeUpState);
        mGamePlayStateView = findViewById(R.id.textGamePlayState);
        mThemeStateView = findViewById(R.id.textThemeState);
        mAutoPlayVideoStateView = findViewById(R.id.textAutoPlayVideoState);

        mBackView = findViewById(R.id.textBack);
        //endregion

        initViews();
        initClicks();
    }

    @Override
    protected void onGlobalLayout() {
        // Sizes come from the laid-out views. Rows enter from alternating sides and the header
        // from above, and delays of 0, 50 and 70 group them into three waves.
        float inMenuMusicY = -mMenuMusicLayout.getHeight();
        float inGameMusicX = mFullWidth;
        float inSoundsX = -mSoundsLayout.getWidth();
        float inAutoPlayVideoX = mAutoPlayVideoLayout.getWidth();
        float inTimeUpX = mFullWidth;
        float inWrongAnswerX = mFullWidth;
        float inThemeX = -mThemeLayout.getWidth();
        float inGamePlayX = -mGamePlayLayout.getWidth();
        // The back label starts one further label height past the full height.
        float inBackY = mFullHeight + mBackView.getHeight();

        mMovingViews.add(MovingView.createForY(mMenuMusicLayout, inMenuMusicY));
        mMovingViews.add(MovingView.createForX(mGameMusicLayout, inGameMusicX));
        mMovingViews.add(MovingView.createForX(mSoundsLayout, inSoundsX).withDelay(50));
        mMovingViews.add(MovingView.createForX(mAutoPlayVideoLayout, inAutoPlayVideoX));
        mMovingViews.add(MovingView.createForX(mTimeUpLayout, inTimeUpX).withDelay(50));
        mMovingViews.add(MovingView.createForX(mWrongAnswerLayout, inWrongAnswerX).withDelay(70));
        mMovingViews.add(MovingView.createForX(mThemeLayout, inThemeX).withDelay(70));
        mMovingViews.add(MovingView.createForX(mGamePlayLayout, inGamePlayX));
        mMovingViews.add(MovingView.createForY(mBackView, inBackY));
    }

    @Override
    public void onBackPressed() {
        // This is set before super.onBackPressed so the base dialog starts the menu screen when it
        // hides; the back label also goes through here.
        mIntentToStartOnHide = new Intent(this, MenuActivity.class);

        super.onBackPressed();
    }

    private void initClicks() {

        //region menu music
        Animations.setDecreasingAnimatedClickListener(mMenuMusicLayout, () -> {
            // The label is picked from the value before it is saved, so it shows the new state.
            // With music on it shows off, then the save turns music off and the check below stops
            // playback.
            mMenuMusicStateView.animateText(Settings.isMenuMusicEnabled() ? R.string.settings_off : R.string.settings_on);

            Settings.saveMenuMusicEnabled(!Settings.isMenuMusicEnabled());

            if (Settings.isMenuMusicEnabled()) {
                SoundFx.getInstance().playBrandedHomeMusic();
            }
            else {
                SoundFx.getInstance().removeStopAndReleaseLock();
                SoundFx.getInstance().removeStopLock();
                SoundFx.getInstance().stopAllSounds();
            }

            // Every toggle except the theme syncs the player settings. A signed-out user or a
            // missing player keeps only the local save.
            refreshPlayerSettings();

            trackEvent("menuMusic");
        });
        //endregion

        //region game music
        Animations.setDecreasingAnimatedClickListener(mGameMusicLayout, () -> {
            mGameMusicStateView.animateText(Settings.isGameMusicEnabled() ? R.string.settings_off : R.string.settings_on);

            Settings.saveGameMusicEnabled(!Settings.isGameMusicEnabled());

            refreshPlayerSettings();

            trackEvent("gameMusic");
        });
        //endregion

        //region sounds
        Animations.setDecreasingAnimatedClickListener(mSoundsLayout, () -> {
            mSoundStateView.animateText(Settings.isSoundEnabled() ? R.string.settings_off : R.string.settings_on);

            Settings.saveSoundEnabled(!Settings.isSoundEnabled());

            refreshPlayerSettings();

            trackEvent("sounds");
        });
        //endregion

        //region time up
        Animations.setDecreasingAnimatedClickListener(mTimeUpLayout, () -> {
            mTimeUpStateView.animateText(Settings.isTimeUpSoundEnabled() ? R.string.settings_off : R.string.settings_on);

            Settings.saveTimeUpSoundEnabled(!Settings.isTimeUpSoundEnabled());

            refreshPlayerSettings();

            trackEvent("timesUpSounds");
        });
        //endregion

        //region auto play video
        Animations.setDecreasingAnimatedClickListener(mAutoPlayVideoLayout, () -> {
            mAutoPlayVideoStateView.animateText(Settings.shouldAutoPlayFeaturedVideos() ? R.string.settings_off : R.string.settings_on);

            Settings.saveAutoPlayFeaturedVideos(!Settings.shouldAutoPlayFeaturedVideos());

            refreshPlayerSettings();

            trackEvent("autoPlayFeaturedVideos");
        });
        //endregion

        //region wrong answer
        Animations.setDecreasingAnimatedClickListener(mWrongAnswerLayout, () -> {

            // Any other value changes nothing, but it is still synced and logged.
            switch (Settings.getWrongAnswerFeedback()) {
                // Vibration switches to flash and flash switches back to vibration; the label
                // shows the value being saved.
                case Settings.TYPE_VIBRATION:
                    mWrongAnswerStateView.animateText(R.string.settings_flash);
                    Settings.saveWrongAnswerFeedback(Settings.TYPE_FLASH);
                    break;
                case Settings.TYPE_FLASH:
                    mWrongAnswerStateView.animateText(R.string.settings_vibrate);
                    Settings.saveWrongAnswerFeedback(Settings.TYPE_VIBRATION);
                    break;
            }

            refreshPlayerSettings();

            trackEvent("vibrate");
        });
        //endregion

        //region game play
        Animations.setDecreasingAnimatedClickListener(mGamePlayLayout, () -> {
            // When swipe mode is on, the tap label is shown, because the save below turns swipe
            // mode off.
            mGamePlayStateView.animateText(Settings.isTinderGamePlayEnabled() ? R.string.settings_tap_swipe : R.string.settings_swipe_left_right);

            Settings.saveTinderGamePlayEnabled(!Settings.isTinderGamePlayEnabled());

            refreshPlayerSettings();

            trackEvent("tinderGamePlay");
        });
        //endregion

        //region theme
        Animations.setDecreasingAnimatedClickListener(mThemeLayout, () -> {
            int newTheme;

            // cycles light -> dark -> auto -> light
            switch (Settings.getTheme()) {
                case AppCompatDelegate.MODE_NIGHT_NO:
                    mThemeStateView.animateText(R.string.settings_theme_dark);
                    newTheme = AppCompatDelegate.MODE_NIGHT_YES;
                    break;
                case AppCompatDelegate.MODE_NIGHT_YES:
                    mThemeStateView.animateText(R.string.settings_theme_auto);
                    // Auto follows the system setting from Android 9 (API 28) on, and battery
                    // saver on earlier versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        newTheme = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                    }
                    else {
                        newTheme = AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
                    }
                    break;
                // Any stored value other than light or dark, including either auto mode, moves to
                // light.
                default:
                    mThemeStateView.animateText(R.string.settings_theme_light);
                    newTheme = AppCompatDelegate.MODE_NIGHT_NO;
                    break;
            }

            // The theme is saved locally and applied app-wide through AppCompatDelegate; it is not
            // synced to the player or logged.
            Settings.saveTheme(newTheme);

            AppCompatDelegate.setDefaultNightMode(newTheme);
        });
        //endregion

        //region back
        Animations.setDecreasingAnimatedClickListener(mBackView, () -> {
            onBackPressed();
        });
        //endregion
    }

    private void initViews() {
        // Labels here show the stored state directly, unlike the click handlers, which show the
        // value about to be saved.
        mMenuMusicStateView.setText(Settings.isMenuMusicEnabled() ? R.string.settings_on : R.string.settings_off);
        mGameMusicStateView.setText(Settings.isGameMusicEnabled() ? R.string.settings_on : R.string.settings_off);
        mSoundStateView.setText(Settings.isSoundEnabled() ? R.string.settings_on : R.string.settings_off);
        mTimeUpStateView.setText(Settings.isTimeUpSoundEnabled() ? R.string.settings_on : R.string.settings_off);
        mGamePlayStateView.animateText(Settings.isTinderGamePlayEnabled() ? R.string.settings_swipe_left_right : R.string.settings_tap_swipe);
        mAutoPlayVideoStateView.animateText(Settings.shouldAutoPlayFeaturedVideos() ? R.string.settings_on : R.string.settings_off);

        // A wrong-answer value that is neither vibration nor flash leaves the label as the layout
        // sets it.
        switch (Settings.getWrongAnswerFeedback()) {
            case Settings.TYPE_VIBRATION:
                mWrongAnswerStateView.setText(R.string.settings_vibrate);
                break;
            case Settings.TYPE_FLASH:
                mWrongAnswerStateView.setText(R.string.settings_flash);
                break;
        }

        switch (Settings.getTheme()) {
            case AppCompatDelegate.MODE_NIGHT_NO:
                mThemeStateView.setText(R.string.settings_theme_light);
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                mThemeStateView.setText(R.string.settings_theme_dark);
                break;
            // Any value other than light or dark shows auto, which matches how the click handler
            // treats it.
            default:
                mThemeStateView.setText(R.string.settings_theme_auto);
                break;
        }
    }

    private void trackEvent(String setting) {
        // All toggles share one event name and differ only by the setting key.
        Analytics.logEvent("settingsChanged", MapBuilder.of("setting", setting));
    }

    private void refreshPlayerSettings() {
        // Nothing is synced unless both a local player and a signed-in Parse user exist.
        Player player = Settings.getPlayer();
        ParseUser user = ParseUser.getCurrentUser();

        if (player != null && user != null) {
            // refreshSettings is called on the player before its settings value is read and copied
            // into the user's player object.
            player.refreshSettings();

            ParseObject playerObject = user.getParseObject("player");

            playerObject.put("settingsValue", player.getSettingsValue());

            user.put("player", playerObject);
            // The save runs in the background and its result is not checked here, so a failed sync
            // changes only the local values.
            user.saveInBackground();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_settings;
    }
}
