package com.nortedor.api.serivce;

import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import com.arasthel.asyncjob.AsyncJob;
import com.nortedor.BuildConfig;
import com.nortedor.api.ApiConstants;
import com.nortedor.api.Callback;
import com.nortedor.api.InviteResult;
import com.nortedor.api.PromotionManager;
import com.nortedor.api.UserAlreadyExistsException;
import com.nortedor.db.DatabaseHelper;
import com.nortedor.model.Player;
import com.nortedor.model.PlayerBlockingData;
import com.nortedor.model.event.LastKnownLocation;
import com.nortedor.model.event.Promotion;
import com.nortedor.model.event.Region;
import com.nortedor.util.Analytics;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.nortedor.util.PlayerCache;
import com.nortedor.util.ServiceType;
import com.nortedor.util.Settings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The signed-in player's account on the game server (through Parse): login and sign-up tasks, the
 * account's fields (e-mail, phone, region, location, flags) and the server-side rules reached by
 * cloud functions. Callbacks that the screens get come back on the main thread; the methods
 * without a callback that do network work block, so they are called off the main thread.
 */
public class UserService {

    /**
     * Compared ignoring case with the error message; such an error is not logged but still reaches
     * the callback.
     */
    private static final String TBA_REQUEST_EXISTS = "Notification request already exists";

    //region Login and sign-up
    public static LoginTask startLogin(String username, String password, LoginTask.Listener listener) {
        return new LoginTask(username, password, listener).start();
    }

    public static SignUpTask startRegistration(String username, SignUpTask.Listener listener) {
        return new SignUpTask(username, listener).start();
    }

    public static SignUpTask startFacebookRegistration(String username, String fbId, String fbEmail, SignUpTask.Listener listener) {
        return new FacebookSignUpTask(username, fbId, fbEmail, listener).start();
    }

    /**
     * Asks the server whether another user may be created (the user count limit). The result is
     * null when the check failed.
     */
    public static void canCreateUser(final Callback<Boolean> callback) {
        // The cloud call blocks, so it runs on a background thread.
        AsyncJob.doInBackground(() -> {
            try {
                Object canCreate = getData(Cloud.callFunction("canCreateUser", new HashMap<>())).get("canCreate");
                // A missing or non-boolean canCreate gives null with no error, the same null a
                // failure gives.
                final Boolean result = canCreate instanceof Boolean ? (Boolean) canCreate : null;
                AsyncJob.doOnMainThread(() -> callback.onFinished(result, null));
            } catch (Exception e) {
                L.e(e);
                Analytics.error(ServiceType.PARSE_CLOUD, "canCreateUser", e);
                AsyncJob.doOnMainThread(() -> callback.onFinished(null, e));
            }
        });
    }

    /**
     * Counts one more created user on the server; the result is not waited for.
     */
    public static void incrementCreatedUserCounter() {
        Cloud.callFunction("incrementCreatedUserCounter", new HashMap<>(), (result, e) -> {
            if (e != null) {
                L.e(e);
                Analytics.error(ServiceType.PARSE_CLOUD, "incrementCreatedUserCounter", e);
            }
        });
    }

    public static SavePhoneTask savePhone(String phone, SavePhoneTask.Listener listener) {
        return new SavePhoneTask(phone, listener).start();
    }

    /**
     * Gives the current user a new e-mail address, which the server then asks them to verify. An
     * address another user has gives UserAlreadyExistsException.
     */
    public static void verifyEmail(final String email, final VerifyEmailListener listener) {
        AsyncJob.doInBackground(() -> {
            try {
                // Checked before setting, so an address held by another user is not put on this
                // one.
                if (isEmailTaken(email)) {
                    AsyncJob.doOnMainThread(() -> listener.onVerificationFinished(false, new UserAlreadyExistsException()));
                    return;
                }
                ParseUser user = ParseUser.getCurrentUser();
                user.setEmail(email);
                user.save();
                AsyncJob.doOnMainThread(() -> listener.onVerificationFinished(true, null));
            } catch (Exception e) {
                L.e(e);
                Analytics.error(ServiceType.PARSE_OBJECT, "verifyEmail", e);
                AsyncJob.doOnMainThread(() -> listener.onVerificationFinished(false, e));
            }
        });
    }

    /**
     * Gives the current (anonymous or Facebook) user an e-mail and a password, so the account can
     * later log in with its username and that password. A taken e-mail gives
     * UserAlreadyExistsException.
     */
    public static void signUpWithEmail(final String password, final String email, final Callback<Boolean> callback) {
        AsyncJob.doInBackground(() -> {
            try {
                if (isEmailTaken(email)) {
                    AsyncJob.doOnMainThread(() -> callback.onFinished(false, new UserAlreadyExistsException()));
                    return;
                }
                ParseUser user = ParseUser.getCurrentUser();
                user.setEmail(email);
                user.setPassword(password);
                user.save();

                // The local player gets the address only after the server save succeeded.
                Player player = Settings.getPlayer();
                if (player != null) {
                    player.setEmail(email);
                    Settings.savePlayer(player);
                }
                AsyncJob.doOnMainThread(() -> callback.onFinished(true, null));
            } catch (Exception e) {
                L.e(e);
                Analytics.error(ServiceType.PARSE_OBJECT, "signUpWithEmail", e);
                AsyncJob.doOnMainThread(() -> callback.onFinished(false, e));
            }
        });
    }

    /**
     * Blocking: asks the server whether a user other than the current one has this address.
     */
    private static boolean isEmailTaken(String email) throws ParseException {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        // Only a boolean true counts as taken; a failed call throws instead.
        return Boolean.TRUE.equals(getData(Cloud.callFunction("isEmailTaken", params)).get("taken"));
    }
    //endregion

    //region Invite code and profile image
    /**
     * Uses another player's share id as this player's invite code. The own share id gives OWN_CODE
     * without asking the server; on success the local player is refreshed, since the server links
     * the referring player to it.
     */
    public static void sendInviteCode(final String code, final Callback<InviteResult> callback) {
        final Player player = Settings.getPlayer();
        if (player == null) {
            // Without a saved player the callback runs at once on the calling thread, with ERROR
            // and no exception.
            callback.onFinished(InviteResult.ERROR, null);
            return;
        }
        // Compared ignoring case and surrounding spaces; the trimmed code is also what the server
        // gets.
        if (code.trim().equalsIgnoreCase(player.getShareId())) {
            // Also answered on the calling thread, before any network work.
            callback.onFinished(InviteResult.OWN_CODE, null);
            return;
        }
        AsyncJob.doInBackground(() -> {
            InviteResult result;
            Exception error = null;
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("code", code.trim());
                params.put("playerId", player.getParseId());
                Object ok = getData(Cloud.callFunction("sendInviteCode", params)).get("result");
                // Any other answer, a missing one included, counts as NOT_FOUND.
                result = "SUCCESS".equals(ok) ? InviteResult.SUCCESS : "OWN_CODE".equals(ok) ? InviteResult.OWN_CODE : InviteResult.NOT_FOUND;
                if (result == InviteResult.SUCCESS) {
                    // Blocking, on this background thread, so the callback comes after the local
                    // player is refreshed.
                    refreshPlayerFromParse();
                }
            } catch (Exception e) {
                L.e(e);
                Analytics.error(ServiceType.PARSE_CLOUD, "sendInviteCode", e);
                result = InviteResult.ERROR;
                error = e;
            }
            final InviteResult finalResult = result;
            final Exception finalError = error;
            AsyncJob.doOnMainThread(() -> callback.onFinished(finalResult, finalError));
        });
    }

    /**
     * Uploads the bitmap as the player's profile JPEG, with the player's parse id, so it is served
     * as {parseId}.jpg. The OkHttp callback comes on OkHttp's thread.
     */
    public static void updateProfile(Bitmap bitmap, okhttp3.Callback callback) {
        // Needs a saved player; its parse id names the form field and the file.
        String parseId = Settings.getPlayer().getParseId();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 on the 0 to 100 scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("parseId", parseId)
                .addFormDataPart("image", parseId + ".jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), out.toByteArray()))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.getUrlProfileImageSave())
                .post(body)
                .build();
        // Sent asynchronously; the result only reaches the caller's callback.
        new OkHttpClient().newCall(request).enqueue(callback);
    }
    //endregion

    //region Region and location
    /**
     * The region the user chose, looked up among the loaded regions and then in the database;
     * null when none is chosen or it is unknown here.
     */
    public static Region getUserRegion() {
        ParseUser user = ParseUser.getCurrentUser();
        // No signed-in user, no region pointer or one without an object id all give null.
        ParseObject regionObject = user == null ? null : user.getParseObject("region");
        if (regionObject == null || regionObject.getObjectId() == null) {
            return null;
        }
        // The loaded regions are searched first; the database helper is closed again after its
        // lookup.
        Region region = PromotionManager.getRegion(regionObject.getObjectId());
        if (region == null) {
            DatabaseHelper helper = DatabaseHelper.getInstance();
            region = helper.getRegion(regionObject.getObjectId());
            helper.close();
        }
        return region;
    }

    public static void saveUserRegion(Region region) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null || region == null) {
            return;
        }
        // Stored as a pointer to the Region by parse id; saved in the background, with no result
        // reported.
        user.put("region", ParseObject.createWithoutData("Region", region.getParseId()));
        user.saveInBackground();
    }

    /**
     * The region closest to the user's stored location, or to the device's last known location;
     * null without a location.
     */
    public static Region getRegionByUserLocation() {
        ParseUser user = ParseUser.getCurrentUser();
        Location location = null;
        // Both stored coordinates are needed; then they win over the device's last known location.
        if (user != null && user.has("latitude") && user.has("longitude")) {
            location = CommonUtil.newLocation(user.getDouble("latitude"), user.getDouble("longitude"));
        } else {
            LastKnownLocation lastKnownLocation = Settings.getLastKnownLocation();
            if (lastKnownLocation != null) {
                location = CommonUtil.newLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            }
        }
        return location == null ? null : PromotionManager.findClosestRegion(location);
    }

    /**
     * Blocking: stores the device's last known location on the user, or, without one, the
     * location the IP geolocation service gives. A failed lookup leaves the user as it is.
     */
    public static void updateUserLocation() throws ParseException {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            return;
        }
        double latitude;
        double longitude;
        LastKnownLocation lastKnownLocation = Settings.getLastKnownLocation();
        if (lastKnownLocation != null) {
            latitude = lastKnownLocation.getLatitude();
            longitude = lastKnownLocation.getLongitude();
        } else {
            Request request = new Request.Builder().url(ApiConstants.getIpApiUrl()).build();
            // The response is closed on every path. A missing body, a missing lat or lon, or a
            // non-numeric value surfaces as a RuntimeException and is handled like a failed
            // request.
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                JsonObject json = new Gson().fromJson(response.body().string(), JsonObject.class);
                latitude = json.get("lat").getAsDouble();
                longitude = json.get("lon").getAsDouble();
            } catch (IOException | RuntimeException e) {
                L.e(e);
                Analytics.error(ServiceType.UNKNOWN, "updateUserLocation", e);
                return;
            }
        }
        user.put("latitude", latitude);
        user.put("longitude", longitude);
        // Unlike the lookup, a failed save throws to the caller.
        user.save();
        // Runs only after the save succeeded.
        Settings.updateLocationString();
    }

    /**
     * Stores a new fix on the user once it is a mile or more from the stored location.
     */
    public static void updateUserLocationAfterMove(Location location) {
        final ParseUser user = ParseUser.getCurrentUser();
        if (user == null || location == null) {
            return;
        }
        // Without stored coordinates every fix is stored; distanceTo measures in meters.
        if (user.has("latitude") && user.has("longitude")
                && location.distanceTo(CommonUtil.newLocation(user.getDouble("latitude"), user.getDouble("longitude"))) < CommonUtil.ONE_MILE) {
            return;
        }
        // Put on the calling thread and saved in the background; a failed save is only logged.
        user.put("latitude", location.getLatitude());
        user.put("longitude", location.getLongitude());
        AsyncJob.doInBackground(() -> {
            try {
                user.save();
                Settings.updateLocationString();
            } catch (ParseException e) {
                L.e(e);
                Analytics.error(ServiceType.PARSE_OBJECT, "updateUserLocationAfterMove", e);
            }
        });
    }
    //endregion

    //region Installation and player data
    /**
     * Points this device's push channels at the saved player, so pushes for the player reach it.
     */
    public static void updatePlayerChannels() {
        Player player = Settings.getPlayer();
        if (player == null) {
            return;
        }
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Replaces the channels with one: "player_" followed by the player's parse id.
        installation.put("channels", new ArrayList<>(Collections.singletonList("player_" + player.getParseId())));
        installation.put("player", ParseObject.createWithoutData("Player", player.getParseId()));
        // Without a signed-in user the installation's user field is left as it was.
        if (ParseUser.getCurrentUser() != null) {
            installation.put("user", ParseUser.getCurrentUser());
        }
        installation.saveInBackground();
        // Marked done without waiting for the background save.
        Settings.saveFirstChannelUpdateDone(true);
    }

    /**
     * Records this login (user, player, device, platform, app version) on the server.
     */
    public static void storeUserLogin() {
        ParseUser user = ParseUser.getCurrentUser();
        Player player = Settings.getPlayer();
        // Nothing is recorded without both a signed-in user and a saved player.
        if (user == null || player == null) {
            return;
        }
        // A new UserLogin row on each call, saved in the background.
        ParseObject login = new ParseObject("UserLogin");
        login.put("user", user);
        login.put("player", ParseObject.createWithoutData("Player", player.getParseId()));
        login.put("deviceId", Settings.getDeviceId());
        login.put("platform", "Android");
        login.put("appVersion", BuildConfig.VERSION_NAME);
        login.saveInBackground();
    }

    /**
     * Blocking: fetches the user and its player again, then applies the changed player fields,
     * the block on the player and the players it recruited. Failures are logged only.
     */
    public static void refreshPlayerFromParse() {
        ParseUser user = ParseUser.getCurrentUser();
        Player player = Settings.getPlayer();
        if (user == null || player == null) {
            return;
        }
        try {
            // Both fetches block; a failure in either skips everything below.
            user.fetch();
            ParseObject playerObject = ParseObject.createWithoutData("Player", player.getParseId()).fetch();
            // Player fields are applied before the block and the referrals are read.
            Player.refreshFromJsonObject(playerObject);

            Date blockedUntil = playerObject.getDate("blockedUntil");
            List<String> blockedEvents = playerObject.getList("blockedEvents");
            // A block exists with an end date or with blocked events; with an end date it is
            // global. Events without blockedUntil give global false and until 0.
            if (blockedUntil != null || !CommonUtil.isEmpty(blockedEvents)) {
                PlayerBlockingData blockingData = new PlayerBlockingData();
                Date blockedAt = playerObject.getDate("blockedAt");
                // Missing dates are stored as 0.
                blockingData.setDate(blockedAt == null ? 0 : blockedAt.getTime());
                blockingData.setGlobal(blockedUntil != null);
                blockingData.setUntil(blockedUntil == null ? 0 : blockedUntil.getTime());
                blockingData.setEvents(blockedEvents);
                Settings.savePlayerBlockingData(blockingData);
            } else {
                // No block on the server clears the saved one.
                Settings.savePlayerBlockingData(null);
            }

            // Blocking query for players whose referalPlayer points at this one.
            List<ParseObject> recruits = ParseQuery.getQuery("Player")
                    .whereEqualTo("referalPlayer", playerObject)
                    .find();
            List<Player> referrals = new ArrayList<>();
            if (recruits != null) {
                for (ParseObject recruit : recruits) {
                    referrals.add(Player.fromParseObject(recruit, null, false, false));
                }
            }
            // Replaced on every successful refresh, with an empty list when none point here.
            PlayerCache.getInstance().setReferrals(referrals);
        } catch (ParseException e) {
            L.e(e);
            Analytics.error(ServiceType.PARSE_OBJECT, "refreshPlayerFromParse", e);
        }
    }
    //endregion

    //region Flags of the user
    public static boolean isPlayerSuspended() {
        ParseUser user = ParseUser.getCurrentUser();
        return user != null && user.getBoolean("suspended");
    }

    public static boolean isLinkedWithFacebook() {
        ParseUser user = ParseUser.getCurrentUser();
        return user != null && !TextUtils.isEmpty(user.getString("facebookId"));
    }

    public static boolean isFacebookEmailVerified() {
        ParseUser user = ParseUser.getCurrentUser();
        return user != null && user.getBoolean("emailVerified");
    }

    /**
     * Days the server blocks this user after a win, whatever the promotion says; 0 for none.
     */
    public static int getUserBasedBlocking() {
        ParseUser user = ParseUser.getCurrentUser();
        // ParseObject.getInt gives 0 for a missing field, so an unset value means no blocking.
        return user == null ? 0 : user.getInt("blocksGameForDays");
    }

    /**
     * Games the player played in the genre, as the server counts them on the user.
     */
    public static int getCountInGenre(String genreId) {
        ParseUser user = ParseUser.getCurrentUser();
        Map<String, Object> counts = user == null ? null : user.getMap("genreGameCounts");
        // A missing map gives 0; a genre id missing from the map goes to CommonUtil.parseInt as
        // null.
        return counts == null ? 0 : CommonUtil.parseInt(counts.get(genreId));
    }

    public static boolean didAskGenreInterest() {
        ParseUser user = ParseUser.getCurrentUser();
        return user != null && user.getBoolean("askedGenreInterest");
    }

    public static void genreInterestAsked() {
        saveUserFlag("askedGenreInterest", true);
    }

    public static boolean shouldHideTeamUpAds() {
        ParseUser user = ParseUser.getCurrentUser();
        return user != null && user.getBoolean("hideTeamUpAds");
    }

    public static void setHideTeamUpAds(boolean hide) {
        saveUserFlag("hideTeamUpAds", hide);
    }

    /**
     * Put locally at once and saved in the background; nothing happens without a signed-in user.
     */
    private static void saveUserFlag(String key, boolean value) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            user.put(key, value);
            user.saveInBackground();
        }
    }
    //endregion

    /**
     * Asks the server to tell the player when the TBA promotion gets its date. The callback comes
     * on the main thread; a repeated request may fail with "Notification request already exists",
     * which the caller counts as done.
     */
    public static void setTbaNotification(Promotion promotion, final ErrorCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("promotionId", promotion.getParseId());
        // Needs a saved player.
        params.put("playerId", Settings.getPlayer().getParseId());
        Cloud.callFunction("setTbaNotification", params, (result, e) -> {
            if (e != null && !TBA_REQUEST_EXISTS.equalsIgnoreCase(e.getMessage())) {
                L.e(e);
                Analytics.error(ServiceType.PARSE_CLOUD, "setTbaNotification", e);
            }
            AsyncJob.doOnMainThread(() -> callback.onFinished(e));
        });
    }

    /**
     * The "data" map of a cloud function result; empty when there is none.
     */
    private static Map getData(Object result) {
        // The result must be a map holding a "data" map; anything else gives a fresh empty map, so
        // lookups on it give null.
        Object data = result instanceof Map ? ((Map) result).get("data") : null;
        return data instanceof Map ? (Map) data : new HashMap();
    }

    public interface VerifyEmailListener {

        void onVerificationFinished(Boolean isSuccess, Exception e);
    }

    public interface ErrorCallback {

        void onFinished(Exception e);
    }
}
