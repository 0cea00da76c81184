/*
 * Shows and edits notification preferences on a dialog-style screen. onCreate binds the views,
 * then initViews fills in each current state from Settings and the current Parse user, and
 * initClicks wires the rows. Each of the three toggle rows flips a Settings flag, pushes the
 * recomputed player settings value to the Parse user through refreshPlayerSettings, and logs an
 * analytics event. The genre, location and back rows leave through hideButtons or onBackPressed
 * with an intent for the next screen. onGlobalLayout pairs each row with an off-screen position
 * once sizes are measured.
 */
package com.nortedor.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortedor.R;
import com.nortedor.api.PromotionManager;
import com.nortedor.api.serivce.UserService;
import com.nortedor.job.Scheduler;
import com.nortedor.model.Player;
import com.nortedor.model.event.Region;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.MapBuilder;
import com.nortedor.util.Settings;
import com.nortedor.view.AnimatingTextView;
import com.nortedor.view.Animations;
import com.nortedor.view.MovingView;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

public class NotificationSettingsActivity extends BaseDialogActivity {

    private View mTicketReminderLayout;
    private View mHappyHourReminderLayout;
    private View mGenreLayout;
    private View mLocationLayout;
    private View mFanMailLayout;
    private TextView mLocationStateView;
    private TextView mBackView;
    private TextView mGenreStateView;
    private AnimatingTextView mFanMailStateView;
    private AnimatingTextView mTicketReminderStateView;
    private AnimatingTextView mHappyHourReminderStateView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTicketReminderLayout = findViewById(R.id.layoutTicketReminder);
        mHappyHourReminderLayout = findViewById(R.id.layoutHappyHourReminder);
        mGenreLayout = findViewById(R.id.layoutGenres);
        mLocationLayout = findViewById(R.id.layoutLocation);
        mFanMailLayout = findViewById(R.id.layoutFanMails);
        mLocationStateView = findViewById(R.id.textLocationState);
        mTicketReminderStateView = findViewById(R.id.textTicketReminderState);
        mHappyHourReminderStateView = findViewById(R.id.textHappyHourReminderState);
        mFanMailStateView = findViewById(R.id.textFanMailState);
        mGenreStateView = findViewById(R.id.textGenreState);
        mBackView = findViewById(R.id.textBack);

        // initViews and initClicks both read the fields bound above, so they must run after the
        // findViewById calls.
        initViews();
        initClicks();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_notification_settings;
    }

    @Override
    protected void onGlobalLayout() {
        // This runs after layout because the offsets use measured widths and heights, which are
        // zero before the first layout pass. Each value lies just beyond an edge: with mFullWidth
        // 1920 and a happy-hour row 600 wide, that row is paired with x = 2520, fully right of the
        // screen.
        float yOutside = -mTicketReminderLayout.getHeight();
        float xOutsideRight = mFullWidth + mHappyHourReminderLayout.getWidth();
        float xOutsideRight2 = mFullWidth;
        float xOutsideLeft = -mFanMailLayout.getWidth();
        float xOutsideLeft2 = -mLocationLayout.getWidth();
        float yOutsideBottom = mFullHeight + mBackView.getHeight();

        // Ticket reminder and back move vertically, past the top and the bottom. The other four
        // rows move horizontally: fan mail and location to the left, happy hour and genres to the
        // right.
        mMovingViews.add(MovingView.createForY(mTicketReminderLayout, yOutside));
        mMovingViews.add(MovingView.createForX(mHappyHourReminderLayout, xOutsideRight));
        mMovingViews.add(MovingView.createForX(mGenreLayout, xOutsideRight2));
        mMovingViews.add(MovingView.createForX(mFanMailLayout, xOutsideLeft));
        mMovingViews.add(MovingView.createForX(mLocationLayout, xOutsideLeft2));
        mMovingViews.add(MovingView.createForY(mBackView, yOutsideBottom));
    }

    @Override
    public void onBackPressed() {
        // The menu intent is stored before delegating, so it is already in place while the
        // inherited back handling runs. The back row reuses this same path.
        mIntentToStartOnHide = new Intent(this, MenuActivity.class);
        super.onBackPressed();
    }

    private void initClicks() {
        Animations.setDecreasingAnimatedClickListener(mTicketReminderLayout, () -> {
            // The label is picked from the state before the toggle, so it shows the new value: a
            // reminder that is enabled now will read off.
            mTicketReminderStateView.animateText(Settings.isTicketReminderEnabled() ? R.string.settings_off : R.string.settings_on);
            Settings.saveTicketReminderEnabled(!Settings.isTicketReminderEnabled());
            // This must follow the save so that player.refreshSettings() runs after the flag has
            // changed.
            refreshPlayerSettings();
            // The flag is read after saving, so this is the new state: turning reminders off also
            // cancels those already scheduled.
            if (!Settings.isTicketReminderEnabled()) {
                Scheduler.cancelTicketReminders();
            }
            // The same setting name is logged whether the toggle went on or off.
            trackEvent("ticketsRemindersOn");
        });

        Animations.setDecreasingAnimatedClickListener(mHappyHourReminderLayout, () -> {
            mHappyHourReminderStateView.animateText(Settings.isHappyHourReminderEnabled() ? R.string.settings_off : R.string.settings_on);
            Settings.saveHappyHourReminderEnabled(!Settings.isHappyHourReminderEnabled());
            refreshPlayerSettings();
            if (!Settings.isHappyHourReminderEnabled()) {
                Scheduler.cancelHappyHourReminders();
            }
            trackEvent("happyHourRemindersOn");
        });

        Animations.setDecreasingAnimatedClickListener(mFanMailLayout, () -> {
            // Fan mail is stored inverted, as an unsubscribed flag: a user who is currently
            // unsubscribed sees the row flip to on.
            mFanMailStateView.animateText(Settings.isUnsubscribedFromFanList() ? R.string.settings_on : R.string.settings_off);
            Settings.saveUnsubscribedFromFanList(!Settings.isUnsubscribedFromFanList());
            refreshPlayerSettings();
            trackEvent("unsubscribedFromFanList");
        });

        // The genre and location rows start their screens through hideButtons, passing the intent,
        // rather than starting them directly.
        Animations.setDecreasingAnimatedClickListener(mGenreLayout, () -> hideButtons(new Intent(this, GenreSelectorActivity.class)));
        Animations.setDecreasingAnimatedClickListener(mLocationLayout, () -> {
            Intent intent = new Intent(this, RegionSelectorActivity.class);
            // Opens the region picker for the user's own region.
            intent.putExtra("type", RegionSelectorActivity.TYPE_USER);
            hideButtons(intent);
        });

        Animations.setDecreasingAnimatedClickListener(mBackView, this::onBackPressed);
    }

    private void initViews() {
        mTicketReminderStateView.setText(Settings.isTicketReminderEnabled() ? R.string.settings_on : R.string.settings_off);
        mHappyHourReminderStateView.setText(Settings.isHappyHourReminderEnabled() ? R.string.settings_on : R.string.settings_off);
        mFanMailStateView.setText(Settings.isUnsubscribedFromFanList() ? R.string.settings_off : R.string.settings_on);

        // The genre summary depends on the count. An empty list gives none, one to three genres
        // list their names, and a list as long as every available genre gives everything. Any
        // other count shows two names plus the rest as a number, so five genres show the first two
        // and 3.
        List<String> genres = ParseUser.getCurrentUser().getList("newEventGenres");
        if (CommonUtil.isEmpty(genres)) {
            mGenreStateView.setText(R.string.notif_settings_none);
        } else if (genres.size() == 1) {
            mGenreStateView.setText(genres.get(0));
        } else if (genres.size() == 2) {
            String text = getString(R.string.notif_settings_2_selected, genres.get(0), genres.get(1));
            mGenreStateView.setText(text);
        } else if (genres.size() == 3) {
            String text = getString(R.string.notif_settings_3_selected, genres.get(0), genres.get(1), genres.get(2));
            mGenreStateView.setText(text);
        } else if (genres.size() == PromotionManager.getAllAvailableGenres().size()){
            mGenreStateView.setText(R.string.notif_settings_everything);
        } else {
            String text = getString(R.string.notif_settings_more_selected, genres.get(0), genres.get(1), genres.size() - 2);
            mGenreStateView.setText(text);
        }

        Region region = UserService.getUserRegion();
        // A user with no region sees an empty label.
        mLocationStateView.setText(region == null ? "" : region.getTitle());
    }

    private void trackEvent(String setting) {
        Analytics.logEvent("settingsChanged", MapBuilder.of("setting", setting));
    }

    private void refreshPlayerSettings() {
        // The push runs only when both a local player and a logged-in Parse user exist; otherwise
        // the change stays in Settings. The player's settings value is copied into the user's
        // player object and saved in the background, so the click handler does not wait on the
        // network.
        Player player = Settings.getPlayer();
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (player != null && parseUser != null) {
            player.refreshSettings();
            ParseObject playerObj = parseUser.getParseObject("player");
            playerObj.put("settingsValue", player.getSettingsValue());
            parseUser.put("player", playerObj);
            parseUser.saveInBackground();
        }
    }
}
