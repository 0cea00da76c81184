/*
 * Builds Player objects from Parse records and keeps a bit-packed copy of the player's preferences
 * in step with the app's local Settings store. fromParseObject copies the record's fields and, for
 * the main player only, unpacks the "settings|version" string into the individual local
 * preferences. refreshFromJsonObject merges changed keys into the player held by Settings and
 * saves it once at the end. The public refreshSettings goes the other way and rebuilds the packed
 * string from the local preferences, while the two image loaders prefer a Facebook picture and
 * fall back to the Parse image.
 */
package com.nortedor.model;

import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nortedor.api.ImageManager;
import com.nortedor.util.L;
import com.nortedor.util.Settings;
import com.google.gson.JsonObject;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class Player {
    /**
     * Each flag is one distinct bit (2^0 to 2^3, 2^14, 2^16, 2^17, 2^19, 2^20), so they can be
     * OR-ed into one int without overlap.
     */
    private static final int MUSIC_ON = 1;
    private static final int SOUND_ON = 2;
    private static final int GAME_MUSIC_ON = 4;
    private static final int VIBRATE_ON = 8;
    private static final int TIMES_UP_ON = 16384;
    private static final int TICKET_REMINDER_ON = 65536;
    private static final int HAPPY_HOUR_REMINDER_ON = 131072;
    private static final int TINDER_GAME_PLAY = 524288;
    private static final int UNSUBSCRIBED_FROM_FAN_LIST = 1048576;

    private String mParseId;
    private String mUsername;
    private String mEmail;
    private String mFacebookId;
    private String mInviteId;
    private Player mReferralPlayer;
    private boolean mReferralTicketsClaimed;
    private Date mApprovedAt;
    /**
     * Bit mask of the flags above; mSettingsValue holds the same mask with a version as
     * "mask|version".
     */
    private int mSettings;
    private String mSettingsValue;
    private String mShareId;
    private int mUnusedInvites;

    public static Player fromParseObject(ParseObject parseObject) {
        return fromParseObject(parseObject, null, true, true);
    }
    /**
     * Only a non-null facebookId overrides the stored one, and isMainPlayer decides whether the
     * record's settings are written into the global Settings store.
     */
    public static Player fromParseObject(ParseObject parseObject, String facebookId, boolean isMainPlayer, boolean includeReferral) {
        if (parseObject == null) {
            return null;
        }
        // fetchIfNeeded is a blocking Parse call, so it runs only off the main thread; a failure
        // is logged and the fields are read from whatever data the object already has.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                parseObject.fetchIfNeeded();
            } catch (Exception e) {
                L.w(e);
            }
        }
        Player player = new Player();
        player.mParseId = parseObject.getObjectId();
        player.mUsername = parseObject.getString("username");
        player.mEmail = parseObject.getString("email");
        player.mApprovedAt = parseObject.getDate("approvedAt");
        player.mSettingsValue = parseObject.getString("settingsValue");
        player.mShareId = parseObject.getString("shareId");
        player.mInviteId = parseObject.getString("inviteId");
        if (isMainPlayer) {
            if (!TextUtils.isEmpty(player.mSettingsValue)) {
                // For example "213007|20" gives settings 213007 and version 20; a value without
                // "|" has one token and applies nothing, leaving mSettings at 0, and a non-numeric
                // token makes Integer.valueOf throw to the caller.
                String[] tokens = player.mSettingsValue.split("\\|");
                if (tokens.length > 1) {
                    int settings = Integer.valueOf(tokens[0]);
                    int version = Integer.valueOf(tokens[1]);
                    player.refreshSettings(settings, version);
                }
            } else {
                // An empty or null value applies the default flag set through refreshSettings(0,
                // 0).
                player.refreshSettings(0, 0);
            }
        }
        if (facebookId != null) {
            player.mFacebookId = facebookId;
        } else {
            player.mFacebookId = parseObject.getString("facebookId");
        }
        // The referral is loaded only when the key exists and its tickets are not yet claimed.
        if (includeReferral && parseObject.has("referalPlayer")
                && !parseObject.getBoolean("referalTicketsClaimed")) {
            player.mReferralTicketsClaimed = parseObject.getBoolean("referalTicketsClaimed");
            // Passing false for both flags keeps the nested load from touching global Settings and
            // stops recursion after one level.
            player.mReferralPlayer = fromParseObject(parseObject.getParseObject("referalPlayer"),
                    null, false, false);
        }
        return player;
    }

    /**
     * Walks only the keys present on the given object and applies each change to the player stored
     * in Settings; nothing happens when either is null.
     */
    public static void refreshFromJsonObject(ParseObject parseObject) {
        Player player = Settings.getPlayer();
        if (parseObject == null || player == null) {
            return;
        }
        boolean isPlayerChanged = false;
        for (String key : parseObject.keySet()) {
            switch (key) {
                case "settingsValue": {
                    String newSettingsValue = parseObject.getString("settingsValue");
                    if (newSettingsValue == null) {
                        break;
                    }
                    String[] tokens = newSettingsValue.split("\\|");
                    if (tokens.length > 1) {
                        int newSettings = Integer.valueOf(tokens[0]);
                        int newSettingsVersion = Integer.valueOf(tokens[1]);
                        // A settings value is accepted only when its version is strictly newer
                        // than the stored one; here only the player's fields change, and the
                        // individual local preferences and stored version are left as they are.
                        if (newSettingsVersion > Settings.getVersion()) {
                            isPlayerChanged = true;
                            player.mSettings = newSettings;
                            player.mSettingsValue = newSettingsValue;
                        }
                    }
                    break;
                }
                case "referalPlayer": {
                    Player referralPlayer = fromParseObject(parseObject.getParseObject("referalPlayer"),
                            null, false, false);
                    // The referral is replaced even when the lookup returns null, but only a
                    // non-null result counts as a change.
                    player.mReferralPlayer = referralPlayer;
                    if (referralPlayer != null) {
                        isPlayerChanged = true;
                    }
                    break;
                }
                case "referalTicketsClaimed": {
                    boolean referralTicketsClaimed = parseObject.getBoolean("referalTicketsClaimed");
                    if (player.mReferralTicketsClaimed != referralTicketsClaimed) {
                        isPlayerChanged = true;
                        player.mReferralTicketsClaimed = referralTicketsClaimed;
                    }
                    break;
                }
                case "inviteId": {
                    String newValue = parseObject.getString("inviteId");
                    if (newValue == null || newValue.equals(player.mInviteId)) {
                        break;
                    }
                    isPlayerChanged = true;
                    player.mInviteId = newValue;
                    break;
                }
                case "shareId": {
                    String newValue = parseObject.getString("shareId");
                    if (newValue == null || newValue.equals(player.mShareId)) {
                        break;
                    }
                    isPlayerChanged = true;
                    player.mShareId = newValue;
                    break;
                }
            }
        }
        // Saving once after the loop persists all merged keys together and skips the write when
        // nothing differed.
        if (isPlayerChanged) {
            Settings.savePlayer(player);
        }
    }

    /**
     * Returns null both when the key is missing (get returns null and the call throws) and when
     * the element cannot be read as a string.
     */
    private static String getJsonString(JsonObject jsonObject, String key) {
        try {
            return jsonObject.get(key).getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pushes every flag into its own local preference and then records the larger of the incoming
     * and stored versions, so the stored version never goes down.
     */
    private void refreshSettings(int settings, int version) {
        int lastSettingsVersion = Settings.getVersion();
        if (settings == 0) {
            // No settings found
            settings = MUSIC_ON | GAME_MUSIC_ON | SOUND_ON | VIBRATE_ON | TIMES_UP_ON
                    | TICKET_REMINDER_ON | HAPPY_HOUR_REMINDER_ON;
        }
        Settings.saveMenuMusicEnabled(checkFlag(settings, MUSIC_ON));
        Settings.saveGameMusicEnabled(checkFlag(settings, GAME_MUSIC_ON));
        Settings.saveSoundEnabled(checkFlag(settings, SOUND_ON));
        Settings.saveTimeUpSoundEnabled(checkFlag(settings, TIMES_UP_ON));
        // The vibrate flag maps inversely onto feedback codes: set means 0, clear means 1.
        Settings.saveWrongAnswerFeedback(checkFlag(settings, VIBRATE_ON) ? 0 : 1);
        Settings.saveTicketReminderEnabled(checkFlag(settings, TICKET_REMINDER_ON));
        Settings.saveHappyHourReminderEnabled(checkFlag(settings, HAPPY_HOUR_REMINDER_ON));
        Settings.saveTinderGamePlayEnabled(checkFlag(settings, TINDER_GAME_PLAY));
        Settings.saveUnsubscribedFromFanList(checkFlag(settings, UNSUBSCRIBED_FROM_FAN_LIST));
        Settings.saveVersion(Math.max(version, lastSettingsVersion));
        mSettings = settings;
    }

    public String getParseId() {
        return mParseId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public Date getApprovedAt() {
        return mApprovedAt;
    }

    public String getSettingsValue() {
        return mSettingsValue;
    }

    public void setParseId(String parseId) {
        mParseId = parseId;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setFacebookId(String facebookId) {
        mFacebookId = facebookId;
    }

    public void setSettings(int settings) {
        mSettings = settings;
    }

    public String getShareId() {
        return mShareId;
    }

    public String getInviteId() {
        return mInviteId;
    }

    public Player getReferralPlayer() {
        return mReferralPlayer;
    }

    public boolean isReferralTicketsClaimed() {
        return mReferralTicketsClaimed;
    }

    /**
     * Unlike loadSafeImage, this loads the Parse image without checking approval.
     */
    public void loadImage(ImageView imageView) {
        if (!TextUtils.isEmpty(mFacebookId)) {
            Picasso.get().load(ImageManager.getFacebookImageUrl(mFacebookId)).into(imageView);
        } else {
            ImageManager.loadParseImage(mParseId, imageView);
        }
    }

    /**
     * Loads the Facebook picture if available, otherwise the Parse image
     * only when approved in the past, else a placeholder
     */
    public void loadSafeImage(ImageView imageView) {
        if (!TextUtils.isEmpty(mFacebookId)) {
            Picasso.get().load(ImageManager.getFacebookImageUrl(mFacebookId)).into(imageView);
        } else if (mApprovedAt != null && mApprovedAt.getTime() >= 0 && mApprovedAt.getTime() <= System.currentTimeMillis()) {
            ImageManager.loadParseImage(mParseId, imageView);
        } else {
            ImageManager.loadPlaceholder(imageView);
        }
    }

    /**
     * Rebuilds the settings value from the local settings
     */
    public void refreshSettings() {
        // Starting from mSettings keeps any bits that no local preference maps to.
        int settings = mSettings;
        settings = Settings.isMenuMusicEnabled() ?
                setFlag(settings, MUSIC_ON) : clearFlag(settings, MUSIC_ON);
        settings = Settings.isSoundEnabled() ?
                setFlag(settings, SOUND_ON) : clearFlag(settings, SOUND_ON);
        settings = Settings.isGameMusicEnabled() ?
                setFlag(settings, GAME_MUSIC_ON) : clearFlag(settings, GAME_MUSIC_ON);
        settings = Settings.getWrongAnswerFeedback() == 0 ?
                setFlag(settings, VIBRATE_ON) : clearFlag(settings, VIBRATE_ON);
        settings = Settings.isTimeUpSoundEnabled() ?
                setFlag(settings, TIMES_UP_ON) : clearFlag(settings, TIMES_UP_ON);
        settings = Settings.isTicketReminderEnabled() ?
                setFlag(settings, TICKET_REMINDER_ON) : clearFlag(settings, TICKET_REMINDER_ON);
        settings = Settings.isHappyHourReminderEnabled() ?
                setFlag(settings, HAPPY_HOUR_REMINDER_ON) : clearFlag(settings, HAPPY_HOUR_REMINDER_ON);
        settings = Settings.isTinderGamePlayEnabled() ?
                setFlag(settings, TINDER_GAME_PLAY) : clearFlag(settings, TINDER_GAME_PLAY);
        settings = Settings.isUnsubscribedFromFanList() ?
                setFlag(settings, UNSUBSCRIBED_FROM_FAN_LIST) : clearFlag(settings, UNSUBSCRIBED_FROM_FAN_LIST);
        // Example: only menu music and sound enabled, feedback code 1, stored version 10 gives
        // "3|16", since the version floor is 16.
        int version = Math.max(Settings.getVersion(), 16);
        mSettingsValue = settings + "|" + version;
    }

    private static boolean checkFlag(int settings, int flag) {
        // Requires every bit of flag to be set; with the single-bit flags above this is a plain
        // bit test.
        return (settings & flag) == flag;
    }

    private static int clearFlag(int settings, int flag) {
        return settings & ~flag;
    }

    private static int setFlag(int settings, int flag) {
        return settings | flag;
    }
}
