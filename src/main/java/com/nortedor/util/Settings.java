/*
 * Stores app settings and per-user state in the default SharedPreferences through one shared
 * Settings instance, exposing static typed getters and savers per key. Scalar values go through
 * saveString, saveInt, saveBoolean and saveLong, which write synchronously with commit. Objects
 * are serialized to JSON with one shared Gson, and a null object is stored as an empty string,
 * which getObject reads back as null. init must run before any preference accessor, since they all
 * dereference sInstance. Several once-a-day flags keep a JSON object mapping a caller-given name
 * to the yyyy-MM-dd date it was last recorded, and logout resets the user-specific keys.
 */
package com.nortedor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatDelegate;

import com.nortedor.BlinkApplication;
import com.nortedor.api.Callback;
import com.nortedor.api.serivce.ContentService;
import com.nortedor.api.serivce.UserService;
import com.nortedor.job.Scheduler;
import com.nortedor.job.WorkerStorage;
import com.nortedor.model.Filter;
import com.nortedor.model.Genre;
import com.nortedor.model.Player;
import com.nortedor.model.PlayerBlockingData;
import com.nortedor.model.event.LastKnownLocation;
import com.nortedor.model.event.Region;
import com.nortedor.model.event.Venue;
import com.nortedor.model.getty.AssetUsages;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Settings {

	/**
	 * Preference keys; renaming one makes values already stored on devices under the old key
	 * unreachable, so getters fall back to their defaults.
	 */
	private static final String KEY_VERSION = "version";
	private static final String KEY_PLAYER = "player";
	private static final String KEY_LAST_CONTENT_UPDATE_TIMESTAMP = "last_content_update_timestamp";
	private static final String KEY_LAST_STAT_UPDATE_TIMESTAMP = "last_stat_update_timestamp";
	private static final String KEY_MENU_MUSIC_ENABLED = "menu_music_enabled";
	private static final String KEY_GAME_MUSIC_ENABLED = "game_music_enabled";
	private static final String KEY_TIME_UP_SOUND_ENABLED = "time_up_enabled";
	private static final String KEY_SOUNDS_ENABLED = "sounds_enabled";
	private static final String KEY_NOTIFICATION_ENABLED = "notification_enabled";
	private static final String KEY_WRONG_ANSWER_FEEDBACK = "wrong_answer_feedback";
	private static final String KEY_NOTIF_TICKET_REMINDER_ENABLED = "notif_ticket_reminder_enabled";
	private static final String KEY_NOTIF_HAPPY_REMINDER_ENABLED = "notif_happy_reminder_enabled";
	private static final String KEY_UNSUBSCRIBED_FROM_FAN_LIST = "unsubscribed_from_fan_list";
	private static final String KEY_WATCH_AD_DATES = "watch_ad_dates";
	private static final String KEY_BONUS_2_WATCH_AD_DATES = "bonus_2_watch_ad_dates";
	private static final String KEY_REPLAY_WATCH_AD_DATES = "replay_watch_ad_dates";
	private static final String KEY_USERS_ASKED_RATING = "users_asked_rating";
	private static final String KEY_IS_GENRE_DB_SYNCED = "genre_db_synced";
	private static final String KEY_FIRST_UPDATE_CHANNEL_DONE = "first_update_channel_done";
	private static final String KEY_LAST_SELECTED_FILTER = "last_selected_filter";
	private static final String KEY_PURCHASE_REMINDER_DATES = "purchase_reminder_dates";
	private static final String KEY_LOCATION_STRING = "location_string";
    private static final String KEY_FILTER_LOCATION_STRING = "filter_location_string";
    private static final String KEY_FILTER_COORDINATES = "filter_coordinates";
    private static final String KEY_FILTER_DISTANCE = "filter_distance";
    private static final String KEY_FILTER_REGION = "filter_region";
    private static final String KEY_BLOCKING_DATA = "blocking_data";
    private static final String KEY_FEATURED_AD_FIX_APPLIED = "featured_ad_fix_applied";
    private static final String KEY_OSP_DIALOG_LAST_SHOWN = "osp_dialog_last_shown";
    private static final String KEY_PHONE_DIALOG_SHOWN = "phone_dialog_shown";
    private static final String KEY_IMAGE_CACHE_EXPIRATION = "image_cache_expiration";
    private static final String KEY_REGION_FIX_APPLIED = "region_fix_applied";
    private static final String KEY_ASSET_USAGES = "asset_usages";
    private static final String KEY_GETTY_USAGES = "getty_usages";
    private static final String KEY_SERVER_SCORE_STRING = "server_score_string";
    private static final String KEY_LAST_KNOWN_LOCATION = "last_known_location";
    private static final String KEY_SHOWED_EARLY_BIRD_INFO = "showed_early_bird_info";
    private static final String KEY_SHOWED_EARLY_BIRD_LAST_CALL = "showed_early_bird_last_call";
    private static final String KEY_NOTIFICATIONS_CLEARED = "notifications_cleared";
    private static final String KEY_THEME = "theme";
    private static final String KEY_STAT_ID = "stat_id";
    private static final String KEY_PLAY_REFERRER_CONSUMED = "play_referrer_consumed";
    private static final String KEY_TEAM_UP_COUNTER = "team_up_counter";
    private static final String KEY_TEAM_UP_DISPLAY_DATE = "team_up_display_date";
    private static final String KEY_SHOWED_TEAM_UP_INFO = "showed_team_up_info";
    private static final String KEY_AUTO_PLAY_FEATURED_VIDEOS = "auto_play_featured_videos";
	private static final String KEY_WORKERS = "workers";
	private static final String KEY_TINDER_GAME_PLAY_ENABLED = "tinder_game_play_enabled";
	private static final String KEY_LAST_SELECTED_GENRE = "last_selected_genre";
	private static final String KEY_LAST_NOTIFICATION_DIALOG_TIMESTAMP = "last_notification_dialog_timestamp";
	private static final String KEY_LAST_READ_PHONE_STATE_DIALOG_TIMESTAMP = "last_read_phone_state_dialog_timestamp";

	/**
	 * Values for the wrong-answer feedback setting; TYPE_VIBRATION is returned when nothing was
	 * saved.
	 */
	public static final int TYPE_VIBRATION = 0;
	public static final int TYPE_FLASH = 1;

	public static final long MIN_TIMESTAMP = 1667340000000L;

	public static final boolean LOCATION_FEATURES_ENABLED = false;

	/**
	 * Set by init; every preference getter and saver dereferences it, so calling them before init
	 * throws a NullPointerException.
	 */
	private static Settings sInstance;
	private SharedPreferences mPreferences;
	/**
	 * One editor shared by all savers; each saver puts a single value and commits right away, so
	 * no write waits for a later call.
	 */
	private SharedPreferences.Editor mEditor;
	/**
	 * Shared serializer for every object key, so stored JSON uses Gson's default field naming and
	 * date format.
	 */
	private static Gson sGson = new Gson();
	/**
	 * In-memory copy of the player, kept in step by savePlayer so repeated getPlayer calls skip
	 * JSON parsing.
	 */
	private static Player sPlayerCache;

	/**
	 * Computed once in init from the display size; it is not recomputed on rotation or later
	 * calls.
	 */
	private static boolean sWideScreen;

	/**
	 * Not persisted; it resets to this value whenever the process starts.
	 */
	private static String sDefaultGenre = "Country";
	/**
	 * Multiplier applied by getAnimationDuration; 1.0 leaves durations unchanged.
	 */
	private static float sHardwareCoefficient = 1.0f;

	/**
	 * Plain in-memory flag with no preference key behind it, so it does not survive a process
	 * restart.
	 */
	public static boolean sMuteVideos;

	/**
	 * Only init calls this; the editor is created once and reused by every saver.
	 */
	private Settings(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mPreferences.edit();
	}

	/**
	 * Creates the shared instance and detects wide screens (aspect ratio above 2)
	 *
	 * @param context context
	 */
	public static Settings init(final Context context) {
		// Only the first call builds the instance, so the context passed later is ignored. The
		// ratio is always long side over short side, so orientation does not matter: 2400x1080
		// gives 2.22 and is wide, 1920x1080 gives 1.78 and is not.
		if (sInstance == null) {
			synchronized (Settings.class) {
				sInstance = new Settings(context);
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();

				if (metrics.widthPixels > metrics.heightPixels) {
					sWideScreen = (float) metrics.widthPixels / metrics.heightPixels > 2;
				} else {
					sWideScreen = (float) metrics.heightPixels / metrics.widthPixels > 2;
				}
			}
		}

		return sInstance;
	}

	public static boolean isWideScreen() {
		return sWideScreen;
	}

	/**
	 * The cache is updated before persisting; passing null clears the cache and stores an empty
	 * string, which getPlayer reads as null.
	 */
	public static void savePlayer(Player player) {
		sPlayerCache = player;
		saveObject(KEY_PLAYER, player);
	}

	/**
	 * Loads lazily; when nothing is stored getObject returns null, so the cache stays empty and
	 * each call re-reads preferences until a player is saved.
	 */
	public static Player getPlayer() {
		if (sPlayerCache == null) {
			sPlayerCache = getObject(KEY_PLAYER, Player.class);
		}
		return sPlayerCache;
	}

	public static void saveLastContentUpdateTimestamp(long timestamp) {
		saveLong(KEY_LAST_CONTENT_UPDATE_TIMESTAMP, timestamp);
	}

	/**
	 * Returns 0 when no update was ever recorded, so any timestamp comparison treats that as the
	 * oldest possible time.
	 */
	public static long getLastContentUpdateTimestamp() {
		return getLong(KEY_LAST_CONTENT_UPDATE_TIMESTAMP, 0);
	}

	public static void saveLastStatUpdateTimestamp(long timestamp) {
		saveLong(KEY_LAST_STAT_UPDATE_TIMESTAMP, timestamp);
	}

	public static long getLastStatUpdateTimestamp() {
		return getLong(KEY_LAST_STAT_UPDATE_TIMESTAMP, 0);
	}

	public static void saveMenuMusicEnabled(boolean enabled) {
		saveBoolean(KEY_MENU_MUSIC_ENABLED, enabled);
	}

	/**
	 * Music, sound and notification switches all default to enabled when never saved.
	 */
	public static boolean isMenuMusicEnabled() {
		return getBoolean(KEY_MENU_MUSIC_ENABLED, true);
	}

	public static void saveGameMusicEnabled(boolean enabled) {
		saveBoolean(KEY_GAME_MUSIC_ENABLED, enabled);
	}

	public static boolean isGameMusicEnabled() {
		return getBoolean(KEY_GAME_MUSIC_ENABLED, true);
	}

	public static void saveSoundEnabled(boolean enabled) {
		saveBoolean(KEY_SOUNDS_ENABLED, enabled);
	}

	public static boolean isSoundEnabled() {
		return getBoolean(KEY_SOUNDS_ENABLED, true);
	}

	public static void saveTimeUpSoundEnabled(boolean enabled) {
		saveBoolean(KEY_TIME_UP_SOUND_ENABLED, enabled);
	}

	public static boolean isTimeUpSoundEnabled() {
		return getBoolean(KEY_TIME_UP_SOUND_ENABLED, true);
	}

	public static void saveNotificationEnabled(boolean enabled) {
		saveBoolean(KEY_NOTIFICATION_ENABLED, enabled);
	}

	public static boolean isNotificationEnabled() {
		return getBoolean(KEY_NOTIFICATION_ENABLED, true);
	}

	public static void saveWrongAnswerFeedback(int type) {
		saveInt(KEY_WRONG_ANSWER_FEEDBACK, type);
	}

	public static int getWrongAnswerFeedback() {
		return getInt(KEY_WRONG_ANSWER_FEEDBACK, TYPE_VIBRATION);
	}

	/**
	 * Defaults to off, unlike the sound and notification switches above.
	 */
	public static boolean isTinderGamePlayEnabled() {
		return getBoolean(KEY_TINDER_GAME_PLAY_ENABLED, false);
	}

	public static void saveTinderGamePlayEnabled(boolean enabled) {
		saveBoolean(KEY_TINDER_GAME_PLAY_ENABLED, enabled);
	}

	public static boolean isTicketReminderEnabled() {
		return getBoolean(KEY_NOTIF_TICKET_REMINDER_ENABLED, true);
	}

	public static void saveUnsubscribedFromFanList(boolean unsubscribed) {
		saveBoolean(KEY_UNSUBSCRIBED_FROM_FAN_LIST, unsubscribed);
	}

	public static boolean isUnsubscribedFromFanList() {
		return getBoolean(KEY_UNSUBSCRIBED_FROM_FAN_LIST, false);
	}

	public static void saveTicketReminderEnabled(boolean enabled) {
		saveBoolean(KEY_NOTIF_TICKET_REMINDER_ENABLED, enabled);
	}

	public static boolean isHappyHourReminderEnabled() {
		return getBoolean(KEY_NOTIF_HAPPY_REMINDER_ENABLED, true);
	}

	public static void saveHappyHourReminderEnabled(boolean enabled) {
		saveBoolean(KEY_NOTIF_HAPPY_REMINDER_ENABLED, enabled);
	}

	public static void saveVersion(int version) {
		saveInt(KEY_VERSION, version);
	}

	public static int getVersion() {
		return getInt(KEY_VERSION, 0);
	}

	/**
	 * Each ad kind keeps its own JSON date map under its own key; bonus 1 uses KEY_WATCH_AD_DATES.
	 */
	public static void saveBonus1WatchAdShownForToday(final String time) {
		saveWatchAdShownForToday(KEY_WATCH_AD_DATES, time);
	}

	public static boolean isBonus1WatchAdShownForToday(final String time) {
		return isWatchAdShownForToday(KEY_WATCH_AD_DATES, time);
	}

	public static void saveBonus2WatchAdShownForToday(final String time) {
		saveWatchAdShownForToday(KEY_BONUS_2_WATCH_AD_DATES, time);
	}

	public static boolean isBonus2DialogShownForToday(final String time) {
		return isWatchAdShownForToday(KEY_BONUS_2_WATCH_AD_DATES, time);
	}

	public static void saveReplayWatchAdShownForToday(final String time) {
		saveWatchAdShownForToday(KEY_REPLAY_WATCH_AD_DATES, time);
	}

	public static boolean isReplayWatchAdShownForToday(final String time) {
		return isWatchAdShownForToday(KEY_REPLAY_WATCH_AD_DATES, time);
	}

	/**
	 * Same read-modify-write as saveWatchAdShownForToday: today's date, formatted in the device's
	 * time zone, replaces any earlier date under the given name, and other names in the map are
	 * kept.
	 */
	public static void savePurchaseReminderShownForToday(final String time) {
        final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	    JsonObject json = getObject(KEY_PURCHASE_REMINDER_DATES, JsonObject.class);
        if (json == null) {
            json = new JsonObject();
        }
        json.addProperty(time, date);
        saveObject(KEY_PURCHASE_REMINDER_DATES, json);
    }

    /**
     * True only when the stored date for this name equals today's date string; a date from an
     * earlier day reads as false but stays stored until overwritten.
     */
    public static boolean isPurchaseReminderShownForToday(final String time) {
	    JsonObject json = getObject(KEY_PURCHASE_REMINDER_DATES, JsonObject.class);
	    if (json == null) {
	        return false;
        }

	    if (!json.has(time)) {
	        return false;
        }

        final String date = json.get(time).getAsString();
        final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return today.equals(date);
    }

    /**
     * True only when the stored set exists and holds this id; ids are kept per player, so another
     * account on the same device is asked separately.
     */
    public static boolean isRatingAsked(String playerId) {
		Set<String> items = sInstance.mPreferences.getStringSet(KEY_USERS_ASKED_RATING, null);

		return !(items == null || !items.contains(playerId));
	}

	/**
	 * Writes with apply rather than commit, so unlike the other savers this write finishes
	 * asynchronously.
	 */
	public static void saveRatingAsked(String playerId) {
		Set<String> items = sInstance.mPreferences.getStringSet(KEY_USERS_ASKED_RATING, null);

		if (items == null) {
			items = new HashSet<String>();
		} else {
			// the stored set must not be modified in place
			items = new HashSet<String>(items);
		}

		items.add(playerId);

		sInstance.mEditor.putStringSet(KEY_USERS_ASKED_RATING, items).apply();
	}

	/**
	 * A null set through setDefaultGenre falls back to "Country" here.
	 */
	public static String getDefaultGenre() {
		return sDefaultGenre == null ? "Country" : sDefaultGenre;
	}

	public static void setDefaultGenre(String defaultGenre) {
		Settings.sDefaultGenre = defaultGenre;
	}

	/**
	 * Set custom coefficient for manual animation durations
	 * @param hardwareCoefficient ex. 1.0f by default
	 */
	public static void setHardwareCoefficient(float hardwareCoefficient) {
		Settings.sHardwareCoefficient = hardwareCoefficient;
	}

	public static float getHardwareCoefficient() {
		return sHardwareCoefficient;
	}

	/**
	 * Getting animation duration corrected by {@link #sHardwareCoefficient}
	 */
	public static long getAnimationDuration(long duration) {
		// Scales and truncates: with a coefficient of 1.5, 300 ms becomes 450 ms; with 0.5, 301 ms
		// gives 150.5 and the cast yields 150.
		return (long) (sHardwareCoefficient * duration);
	}

	public static void savePhoneDialogShown(boolean phoneDialogShown) {
		saveBoolean(KEY_PHONE_DIALOG_SHOWN, phoneDialogShown);
	}

	public static boolean isPhoneDialogShown() {
		return getBoolean(KEY_PHONE_DIALOG_SHOWN, false);
	}

	public static void saveGenreDbSynced(boolean genreDbSynced) {
		saveBoolean(KEY_IS_GENRE_DB_SYNCED, genreDbSynced);
	}

	public static boolean isGenreDbSynced() {
		return getBoolean(KEY_IS_GENRE_DB_SYNCED, false);
	}

	public static boolean isFirstChannelUpdateDone() {
		return getBoolean(KEY_FIRST_UPDATE_CHANNEL_DONE, false);
	}

	public static void saveFirstChannelUpdateDone(boolean firstUpdateDone) {
		saveBoolean(KEY_FIRST_UPDATE_CHANNEL_DONE, firstUpdateDone);
	}

	public static boolean isOspDialogShownToday() {
		// Compares today's yyyy-MM-dd string, formatted with the default locale, against the
		// stored one; the empty default never matches, so it is false until saveOspDialogShown
		// runs.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equals(getString(KEY_OSP_DIALOG_LAST_SHOWN, ""));
	}

	/**
	 * Stores only the date, so a second showing on the same day leaves the value unchanged.
	 */
	public static void saveOspDialogShown() {
		String dateTimeStamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		saveString(KEY_OSP_DIALOG_LAST_SHOWN, dateTimeStamp);
	}

	/**
	 * Gson serializes the runtime class's fields but records no type, so getLastSelectedFilter has
	 * to infer the class from the field names.
	 */
	public static void saveLastSelectedFilter(Filter filter) {
		saveObject(KEY_LAST_SELECTED_FILTER, filter);
	}

    /**
     * Picks the concrete class by probing JSON field names: an mLat or mShortTitle field means
     * Venue, anything else is read as Genre. A filter of another kind is therefore deserialized as
     * Genre.
     */
    public static Filter getLastSelectedFilter() {
        JsonObject json = getObject(KEY_LAST_SELECTED_FILTER, JsonObject.class);
        if (json == null) {
            return null;
        }

        Class clazz;

        if (json.has("mLat") || json.has("mShortTitle")) {
            // it's venue
            clazz = Venue.class;
        } else {
            // it's genre
            clazz = Genre.class;
        }

        return (Filter) sGson.fromJson(json, clazz);
    }

	/**
	 * Geocodes to "locality, area" using the first address; a full state name that States knows is
	 * replaced by its short form. Any failure, such as a geocoder I/O error or an empty result
	 * list making get(0) throw, is logged and yields an empty string.
	 */
	private static String createLocationString(double latitude, double longitude) {
		final Geocoder geocoder = new Geocoder(BlinkApplication.get(), Locale.US);

		try {
			Address address = geocoder.getFromLocation(latitude, longitude, 1).get(0);

			String locality = address.getLocality();
			String adminArea = address.getAdminArea();

			if (States.has(adminArea)) {
				adminArea = States.getShortArea(adminArea);
			}

			return CommonUtil.joinArray(new Object[]{locality, adminArea}, ", ");
		} catch (Exception e) {
			L.e(e);
		}

		return "";
	}

	/**
	 * Runs only for a logged-in user with at least one coordinate field; the geocoder lookup
	 * blocks the calling thread.
	 */
	public static void updateLocationString() {
		final ParseUser user = ParseUser.getCurrentUser();
		if (user != null && (user.has("latitude") || user.has("longitude"))) {
			saveLocationString(createLocationString(user.getDouble("latitude"), user.getDouble("longitude")));
		}
	}

	/**
	 * Null is stored as an empty string, matching the getter's default.
	 */
	public static void saveLocationString(String locationString) {
		if (locationString == null) {
			locationString = "";
		}

		saveString(KEY_LOCATION_STRING, locationString);
	}

	public static String getLocationString() {
		return getString(KEY_LOCATION_STRING, "");
	}

    /**
     * Does nothing until filter coordinates have been saved; the lookup blocks like
     * updateLocationString.
     */
    public static void updateFilterLocationString() {
        final Coordinate coordinate = getFilterCoordinates();
        if (coordinate == null) {
            return;
        }

        saveFilterLocationString(createLocationString(coordinate.latitude, coordinate.longitude));
    }

    public static void saveFilterLocationString(String locationString) {
        if (locationString == null) {
            locationString = "";
        }

        saveString(KEY_FILTER_LOCATION_STRING, locationString);
    }

    public static String getFilterLocationString() {
        return getString(KEY_FILTER_LOCATION_STRING, "");
    }

    public static int getFilterDistance() {
        return -1;
    }

    public static Coordinate getFilterCoordinates() {
        return getObject(KEY_FILTER_COORDINATES, Coordinate.class);
    }

    public static void saveFilterCoordinates(final Coordinate coordinate) {
        saveObject(KEY_FILTER_COORDINATES, coordinate);
    }

    public static void saveFilterDistance(int distance) {
        saveInt(KEY_FILTER_DISTANCE, distance);
    }

    public static PlayerBlockingData getPlayerBlockingData() {
	    return getObject(KEY_BLOCKING_DATA, PlayerBlockingData.class);
    }

    public static void savePlayerBlockingData(final PlayerBlockingData blockingData) {
	    saveObject(KEY_BLOCKING_DATA, blockingData);
    }

    /**
     * A global block counts only while the current time is before its until value. An expired
     * global block still falls through to the per-event list, which has no time check.
     */
    public static boolean isPlayerBlockedFromPromotion(String eventId) {
	    PlayerBlockingData blockingData = getPlayerBlockingData();
	    if (blockingData == null) {
	        return false;
        }

	    if (blockingData.isGlobal() && System.currentTimeMillis() < blockingData.getUntil()) {
	        return true;
        }

	    if (blockingData.getEvents() != null && blockingData.getEvents().contains(eventId)) {
	        return true;
        }

        return false;
    }

    public static boolean isFeaturedAdFixApplied() {
        return getBoolean(KEY_FEATURED_AD_FIX_APPLIED, false);
    }

    public static void saveFeaturedAdFixApplied(boolean value) {
        saveBoolean(KEY_FEATURED_AD_FIX_APPLIED, value);
    }

    /**
     * On first use, creates and persists an empty expiration with an empty entries map, so callers
     * get a non-null object and a later read returns the same empty state.
     */
    public static ImageCacheExpiration getImageCacheExpiration() {
	    ImageCacheExpiration expiration = getObject(KEY_IMAGE_CACHE_EXPIRATION, ImageCacheExpiration.class);
	    if (expiration != null) {
	        return expiration;
        }

        expiration = new ImageCacheExpiration();
	    expiration.setEntries(new HashMap<String, ImageCacheExpiration.Entry>());
	    saveImageCacheExpiration(expiration);
	    return expiration;
    }

    public static void saveImageCacheExpiration(ImageCacheExpiration expiration) {
        saveObject(KEY_IMAGE_CACHE_EXPIRATION, expiration);
    }

    public static void saveFilterRegion(Region region) {
	    saveObject(KEY_FILTER_REGION, region);
    }

    /**
     * When nothing is stored, tries the user's region and then one derived from location, and
     * persists the result. If both are null, an empty string is saved, so the lookup runs again on
     * the next call.
     */
    public static Region getFilterRegion() {
	    Region region = getObject(KEY_FILTER_REGION, Region.class);
	    if (region != null) {
	        return region;
        }

	    region = UserService.getUserRegion();
	    if (region == null) {
	        region = UserService.getRegionByUserLocation();
        }

	    saveFilterRegion(region);
	    return region;
    }

	public static void saveRegionFixApplied(boolean value) {
		saveBoolean(KEY_REGION_FIX_APPLIED, value);
	}

	public static boolean isRegionFixApplied() {
		return getBoolean(KEY_REGION_FIX_APPLIED, false);
	}

    @SuppressWarnings("all")
	public static String getDeviceId() {
		return android.provider.Settings.Secure.getString(BlinkApplication.get().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

    public static void saveAssetUsages(Map<String, Integer> usages) {
        saveObject(KEY_ASSET_USAGES, usages);
    }

    /**
     * Returns a new empty map when nothing is stored; otherwise the parameterized map type makes
     * Gson build Integer values instead of its default Double.
     */
    public static Map<String, Integer> getAssetUsages() {
		String source = getString(KEY_ASSET_USAGES, "");
		if (TextUtils.isEmpty(source)) {
			return new HashMap<>();
		}

		return fromMap(source, String.class, Integer.class);
	}

	public static void saveGettyUsages(Map<String, AssetUsages> usages) {
    	saveObject(KEY_GETTY_USAGES, usages);
	}

	/**
	 * Same as getAssetUsages, with AssetUsages values; the returned map is a fresh copy, so
	 * changes must be saved back explicitly.
	 */
	public static Map<String, AssetUsages> getGettyUsages() {
		String source = getString(KEY_GETTY_USAGES, "");
		if (TextUtils.isEmpty(source)) {
			return new HashMap<>();
		}

		return fromMap(source, String.class, AssetUsages.class);
	}

	public static String getServerScoreString() {
    	return getString(KEY_SERVER_SCORE_STRING, "");
	}

	public static void saveServerScoreString(String value) {
		saveString(KEY_SERVER_SCORE_STRING, value);
	}

	public static LastKnownLocation getLastKnownLocation() {
    	return getObject(KEY_LAST_KNOWN_LOCATION, LastKnownLocation.class);
	}

	/**
	 * The timestamp is the wall-clock time in milliseconds when this is called, not when the
	 * location was measured.
	 */
	public static void saveLastKnownLocation(double latitude, double longitude) {
    	saveObject(KEY_LAST_KNOWN_LOCATION, new LastKnownLocation(latitude, longitude, System.currentTimeMillis()));
	}

	public static boolean isEarlyBirdInfoShowed() {
    	return getBoolean(KEY_SHOWED_EARLY_BIRD_INFO, false);
	}

	public static void saveEarlyBirdInfoShowed(boolean value) {
    	saveBoolean(KEY_SHOWED_EARLY_BIRD_INFO, value);
	}

	public static boolean isEarlyBirdLastCallShowed() {
    	return getBoolean(KEY_SHOWED_EARLY_BIRD_LAST_CALL, false);
	}

	public static void saveEarlyBirdLastCallShowed(boolean value) {
    	saveBoolean(KEY_SHOWED_EARLY_BIRD_LAST_CALL, value);
	}

	public static boolean areNotificationsCleared() {
    	return getBoolean(KEY_NOTIFICATIONS_CLEARED, false);
	}

	public static void saveNotificationsCleared(boolean value) {
    	saveBoolean(KEY_NOTIFICATIONS_CLEARED, value);
	}

	/**
	 * Without a saved theme, returns AppCompatDelegate's default night mode at the time of the
	 * call.
	 */
	public static int getTheme() {
    	return getInt(KEY_THEME, AppCompatDelegate.getDefaultNightMode());
	}

	public static void saveTheme(int theme) {
    	saveInt(KEY_THEME, theme);
	}

	public static String getStatId() {
    	return getString(KEY_STAT_ID, "");
	}

	public static void saveStatId(String statId) {
    	saveString(KEY_STAT_ID, statId);
		L.d("STAT_ID", "Saving " + statId);
	}

	/**
	 * With a known player, sends the id to the server under the player's Parse id without saving
	 * it locally; otherwise only stores it, and the callback is passed only to the server call.
	 */
	public static void reportStatId(String statId, Callback<Boolean> callback) {
    	if (getPlayer() != null) {
			L.d("STAT_ID", "Sending " + statId);
    		ContentService.reportStatId(statId, getPlayer().getParseId(), callback);
		} else {
    		saveStatId(statId);
		}
	}

	public static void savePlayReferrerConsumed(boolean value) {
    	saveBoolean(KEY_PLAY_REFERRER_CONSUMED, value);
	}

	public static boolean isPlayReferrerConsumed() {
    	return getBoolean(KEY_PLAY_REFERRER_CONSUMED, false);
	}

	public static int getTeamUpCounter() {
    	return getInt(KEY_TEAM_UP_COUNTER, 0);
	}

	public static void saveTeamUpCounter(int value) {
		L.d("TeamUpCounter", "" + value);
    	saveInt(KEY_TEAM_UP_COUNTER, value);
	}

	public static long getTeamUpDisplayDate() {
    	return getLong(KEY_TEAM_UP_DISPLAY_DATE, 0);
	}

	public static void saveTeamUpDisplayDate(long value) {
    	saveLong(KEY_TEAM_UP_DISPLAY_DATE, value);
	}

	public static boolean isTeamUpInfoShowed() {
    	return getBoolean(KEY_SHOWED_TEAM_UP_INFO, false);
	}

	public static void saveTeamUpInfoShowed(boolean value) {
    	saveBoolean(KEY_SHOWED_TEAM_UP_INFO, value);
	}

	public static boolean shouldAutoPlayFeaturedVideos() {
    	return getBoolean(KEY_AUTO_PLAY_FEATURED_VIDEOS, true);
	}

	public static void saveAutoPlayFeaturedVideos(boolean value) {
    	saveBoolean(KEY_AUTO_PLAY_FEATURED_VIDEOS, value);
	}

	public static void saveWorkers(WorkerStorage value) {
    	saveObject(KEY_WORKERS, value);
	}

	public static WorkerStorage getWorkers() {
    	return getObject(KEY_WORKERS, WorkerStorage.class);
	}

	public static void saveLastNotificationDialogTimestamp(long timestamp) {
		saveLong(KEY_LAST_NOTIFICATION_DIALOG_TIMESTAMP, timestamp);
	}

	public static long getLastNotificationDialogTimestamp() {
		return getLong(KEY_LAST_NOTIFICATION_DIALOG_TIMESTAMP, 0);
	}

	public static void saveLastReadPhoneStateDialogTimestamp(long timestamp) {
		saveLong(KEY_LAST_READ_PHONE_STATE_DIALOG_TIMESTAMP, timestamp);
	}

	public static long getLastReadPhoneStateDialogTimestamp() {
		return getLong(KEY_LAST_READ_PHONE_STATE_DIALOG_TIMESTAMP, 0);
	}

	/**
	 * Logs out of Parse in the background and empties the installation's channels so this device
	 * stops receiving channel pushes, then restores user-specific keys to their defaults. Keys not
	 * reset here, such as rating, theme and ad dates, survive logout. Stored workers are cleared
	 * before Scheduler.cancelAll cancels scheduled jobs.
	 */
	public static void logout() {
		ParseUser.logOutInBackground(null);
		final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("channels", new ArrayList<String>());
		installation.saveInBackground();

		savePlayer(null);
		saveMenuMusicEnabled(true);
		saveGameMusicEnabled(true);
		saveSoundEnabled(true);
		saveTimeUpSoundEnabled(true);
		saveNotificationEnabled(true);
		saveWrongAnswerFeedback(TYPE_VIBRATION);
		saveVersion(0);
		saveLastSelectedFilter(null);
		saveLocationString("");
		saveFilterLocationString("");
		saveFilterCoordinates(null);
		savePlayerBlockingData(null);
		saveFilterRegion(null);
		saveEarlyBirdInfoShowed(false);
		saveEarlyBirdLastCallShowed(false);
		saveTeamUpDisplayDate(0);
		saveTeamUpCounter(0);
		saveTeamUpInfoShowed(false);
		saveWorkers(null);
		Scheduler.cancelAll();

		PlayerCache.getInstance().setReferrals(null);
	}

	/**
	 * All four savers commit synchronously on the calling thread and return the instance so calls
	 * can be chained.
	 */
	public static Settings saveString(String key, String value) {
		sInstance.mEditor.putString(key, value);
		sInstance.mEditor.commit();
		return sInstance;
	}

	public static Settings saveInt(String key, int value) {
		sInstance.mEditor.putInt(key, value);
		sInstance.mEditor.commit();
		return sInstance;
	}

	public static Settings saveBoolean(String key, boolean value) {
		sInstance.mEditor.putBoolean(key, value);
		sInstance.mEditor.commit();
		return sInstance;
	}

	public static Settings saveLong(String key, long value) {
		sInstance.mEditor.putLong(key, value);
		sInstance.mEditor.commit();
		return sInstance;
	}

	/**
	 * These getters return the default for a missing key; a key holding a different type makes
	 * SharedPreferences throw ClassCastException.
	 */
	public static String getString(String key, String defaultValue) {
		return sInstance.mPreferences.getString(key, defaultValue);
	}

	public static int getInt(String key, int defaultValue) {
		return sInstance.mPreferences.getInt(key, defaultValue);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return sInstance.mPreferences.getBoolean(key, defaultValue);
	}

	public static long getLong(String key, long defaultValue) {
		return sInstance.mPreferences.getLong(key, defaultValue);
	}

	/**
	 * The null check comes first, so a null object is stored as an empty string without the key
	 * being validated.
	 */
	public static Settings saveObject(String key, Object object) {
		if (object == null) {
			return saveString(key, "");
		}

		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException("key is empty or null");
		}

		return saveString(key, sGson.toJson(object));
	}

	/**
	 * A missing or empty value, or a null class, gives null. If parsing fails because of a date,
	 * it retries once with the date pattern "MMM dd, yyyy HH:mm:ss". Any other exception, or a
	 * failure on the retry, reaches the caller.
	 */
	public static <T> T getObject(String key, Class<T> clazz) {
		final String json = getString(key, null);

		if (TextUtils.isEmpty(json) || clazz == null) {
			return null;
		}

		try {
			return sGson.fromJson(json, clazz);
		} catch (Exception e) {
			if (isDateParseException(e)) {
				Gson gson = new GsonBuilder().setDateFormat("MMM dd, yyyy HH:mm:ss").create();
				return gson.fromJson(json, clazz);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Unlike the Class overload, there is no date-format retry, so any parse failure reaches the
	 * caller.
	 */
	public static Object getObject(String key, Type type) {
		final String json = getString(key, null);

		if (TextUtils.isEmpty(json) || type == null) {
			return null;
		}

		return sGson.fromJson(json, type);
	}

	/**
	 * Returns null, not an empty list, when nothing is stored; the TypeToken keeps Gson from
	 * reading the elements as Doubles.
	 */
	public static List<Integer> getIntegerList(String key) {
		String json = getString(key, null);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		Type type = new TypeToken<List<Integer>>(){}.getType();
		return sGson.fromJson(json, type);
	}

	/**
	 * Removes every key in the default preferences, including keys that logout keeps.
	 */
	public static void clearAll() {
		sInstance.mEditor.clear().commit();
	}

	/**
	 * Builds a HashMap type with the given key and value classes so Gson creates typed entries.
	 */
	private static Type getMapType(Class keyClz, Class valueClz)
	{
		return TypeToken.getParameterized(HashMap.class, keyClz, valueClz).getType();
	}

	/**
	 * The unchecked result is the HashMap Gson built with the parameterized type.
	 */
	private static <K, V> HashMap<K, V> fromMap(String value, Class<K> keyClz, Class<V> valueClz)
	{
		return sGson.fromJson(value, getMapType(keyClz, valueClz));
	}

	/**
	 * Walks the cause chain looking for Gson's "Failed to parse date" message. An exception with
	 * no message ends the search even if its cause would match, and only causes that are
	 * Exceptions are followed.
	 */
	private static boolean isDateParseException(Exception e) {
		if (e == null) {
			return false;
		}

		if (TextUtils.isEmpty(e.getMessage())) {
			return false;
		}

		if (e.getMessage().contains("Failed to parse date")) {
			return true;
		}

		if (e.getCause() instanceof Exception) {
			return isDateParseException((Exception) e.getCause());
		}

		return false;
	}

    /**
     * Reads the existing map or starts an empty one, then sets this name to today's date, so with
     * {"a": d1} stored, recording "b" gives {"a": d1, "b": today}.
     */
    private static void saveWatchAdShownForToday(final String key, final String time) {
        final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        JsonObject json = getObject(key, JsonObject.class);
        if (json == null) {
            json = new JsonObject();
        }
        json.addProperty(time, date);
        saveObject(key, json);
    }

    /**
     * True only when this name has an entry equal to today's date string; an absent map or name
     * gives false.
     */
    private static boolean isWatchAdShownForToday(final String key, final String time) {
        JsonObject json = getObject(key, JsonObject.class);
        if (json == null) {
            return false;
        }

        if (!json.has(time)) {
            return false;
        }

        final String date = json.get(time).getAsString();
        final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return today.equals(date);
    }

}
