/*
 * Wraps the app's Parse cloud functions and queries for game content: saving promotion scores,
 * loading event questions and news quizzes, syncing content into the local database, checking
 * server time and app version, and reporting usage and launch stats. Most methods are asynchronous
 * and report through a Callback or a Parse callback. getQuestionsForLn and saveUsageData use the
 * blocking cloud call, the first on an AsyncJob background thread. updateContent pages through
 * server changes since the last stored timestamp and writes each page through DatabaseHelper.
 * While a sync runs, the static sContentUpdateInProgress flag makes time-based syncs skip.
 */
package com.nortedor.api.serivce;

import android.text.TextUtils;
import android.util.Pair;

import com.arasthel.asyncjob.AsyncJob;
import com.nortedor.BuildConfig;
import com.nortedor.api.ApiConstants;
import com.nortedor.api.Callback;
import com.nortedor.api.ForceUpdateException;
import com.nortedor.api.PromotionManager;
import com.nortedor.api.UnableToGetQuestionsException;
import com.nortedor.db.DatabaseHelper;
import com.nortedor.model.Genre;
import com.nortedor.model.License;
import com.nortedor.model.NewsQuizData;
import com.nortedor.model.QuizItem;
import com.nortedor.model.VideoAd;
import com.nortedor.model.WinnerData;
import com.nortedor.model.event.Discount;
import com.nortedor.model.event.Event;
import com.nortedor.model.event.EventQuestionData;
import com.nortedor.model.event.GameType;
import com.nortedor.model.event.Promotion;
import com.nortedor.model.event.PromotionQuiz;
import com.nortedor.model.event.Region;
import com.nortedor.model.event.Venue;
import com.nortedor.util.Analytics;
import com.nortedor.util.Brand;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.nortedor.util.ServiceType;
import com.nortedor.util.Settings;
import com.nortedor.util.game.ScoreManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ContentService {
    /**
     * Minimum age of the last content sync, in milliseconds, before a non-forced updateContent
     * fetches again; see isInTimeLimit.
     */
    private static final long TIME_LIMIT = TimeUnit.MINUTES.toMillis(15);

    /**
     * Set when updateContent starts a request. It is cleared only when the last page is handled or
     * a step fails, so it stays true across chained page requests.
     */
    public static boolean sContentUpdateInProgress = false;

    /**
     * Records a fixed score of 100 with no answers. Only the leading marker bit is set, so
     * answerValue is sent as 1, with empty timestamp and stats lists.
     */
    public static void savePromotionPlaceholderScore(PromotionQuiz promotionQuiz, final Callback<Boolean> callback) {
        savePromotionScore(promotionQuiz, 100, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), callback);
    }

    public static void savePromotionScore(PromotionQuiz promotionQuiz, int score, List<Boolean> advancedAnswers,
                                          List<Long> answerTimestamps, List<Map<String, String>> answerStats,
                                          final Callback<Boolean> callback) {
        // The first slot is always true so the base-2 number built later keeps a leading 1;
        // without it, leading wrong answers would be lost as leading zeros. Example: answers
        // [false, false, true] give bits 1001, sent as 9.
        boolean[] statuses = new boolean[advancedAnswers.size() + 1];
        statuses[0] = true;
        for (int i = 1; i < advancedAnswers.size() + 1; i++)
            statuses[i] = advancedAnswers.get(i - 1);

        StringBuilder sb = new StringBuilder();
        // Joins the question parse ids with '|' in quiz order, e.g. three questions give 'a|b|c';
        // a quiz with no questions sends an empty string.
        for (int i = 0, size = promotionQuiz.getQuestions().size(); i < size; i++) {
            sb.append(promotionQuiz.getQuestions().get(i).getQuestionParseId());
            if (i < size - 1)
                sb.append("|");
        }

        savePromotionScore(promotionQuiz.getPromotion().getParseId(), promotionQuiz.getGameType(),
                score, sb.toString(), statuses, answerTimestamps, answerStats, callback);
    }

    public static void savePromotionScore(String promotionId, GameType gameType, int score, String orderString,
                                          boolean[] statuses, List<Long> answerTimestamps, List<Map<String, String>> answerStats,
                                          final Callback<Boolean> callback) {
        // The status flags are read as a base-2 number, with the first flag as the highest bit. A
        // positive long holds at most 63 such digits, so more than 62 answers after the marker bit
        // make parseLong throw.
        long statusesInt = Long.parseLong(CommonUtil.joinBooleanArray(statuses, ""), 2);
        HashMap<String, Object> params = new HashMap<>();
        params.put("promotionId", promotionId);
        params.put("playerId", Settings.getPlayer().getParseId());
        // Score, game type ordinal and answer value go as strings, while the timestamp and stats
        // lists are passed as they are.
        params.put("score", score + "");
        params.put("gameType", gameType.ordinal() + "");
        params.put("answerValue", statusesInt + "");
        params.put("orderString", orderString);
        params.put("answerTimestampArray", answerTimestamps);
        params.put("answerStatsArray", answerStats);

        // A null callback is allowed; the save still happens, but a failure is then not sent to
        // Analytics either.
        Cloud.callFunction("saveGameScore", params, (res, e) -> {
            if (callback != null) {
                if (e == null)
                    callback.onFinished(true, null);
                else {
                    Analytics.error(ServiceType.PARSE_CLOUD, "saveGameScore", e);
                    callback.onFinished(false, e);
                }
            }
        });
    }

    /**
     * Fetches the given LiveNationQuestions objects with answerStats included and turns each into
     * a GAME_1 quiz item. The callback is called without a null check on both success and failure.
     */
    public static void getQuizItemsForLn(List<String> parseIds, final Callback<ArrayList<QuizItem>> callback) {
        ParseQuery.getQuery("LiveNationQuestions")
                .whereContainedIn("objectId", parseIds)
                .include("answerStats")
                .findInBackground((objects, e) -> {
                    if (e == null) {
                        List<EventQuestionData> eqdList = EventQuestionData.fromParseObjectList(objects);
                        ArrayList<QuizItem> items = new ArrayList<>();
                        for (EventQuestionData data : eqdList)
                            items.add(data.createQuizItem(GameType.GAME_1));
                        // In the order of the ids given, which the answers follow.
                        Collections.sort(items, (a, b) -> parseIds.indexOf(a.getQuestionParseId()) - parseIds.indexOf(b.getQuestionParseId()));
                        callback.onFinished(items, null);

                    } else {
                        Analytics.error(ServiceType.PARSE_QUERY, "LiveNationQuestions", e);
                        callback.onFinished(null, e);
                    }
                });
    }

    public static void getQuestionsForLn(String promotionId, String genreId, GameType gameType, final Callback<Pair<List<EventQuestionData>, Integer>> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("promotionId", promotionId);
        params.put("gameType", gameType.ordinal());
        params.put("genreTitle", genreId);

        // Runs the blocking getQuestionsForEvent call on an AsyncJob background thread and posts
        // results and errors back on the main thread.
        AsyncJob.doInBackground(() -> {
            try {
                Object result = Cloud.callFunction("getQuestionsForEvent", params);
                if (result instanceof Map) {
                    Object data = ((Map) result).get("data");
                    if (data instanceof Map) {
                        Map dataMap = (Map) data;
                        Object q = dataMap.get("q");
                        // The 'h' value is reduced modulo 3 before it reaches the callback as the
                        // pair's second element, e.g. 7 becomes 1. Java's % keeps the sign, so a
                        // negative value stays negative.
                        int h = CommonUtil.parseInt(dataMap.get("h")) % 3;

                        // A response whose 'q' entry is not a list is reported as
                        // UnableToGetQuestionsException, as is a 'data' entry that is not a map.
                        if (q instanceof List) { // just in case
                            List<ParseObject> finalQuestionsList = (List<ParseObject>) q;
                            AsyncJob.doOnMainThread(() -> {
                                if (callback != null)
                                    callback.onFinished(new Pair<>(EventQuestionData.fromParseObjectList(finalQuestionsList), h), null);
                            });
                        } else
                            AsyncJob.doOnMainThread(() -> {
                                if (callback != null)
                                    callback.onFinished(null, new UnableToGetQuestionsException());
                            });
                    } else
                        AsyncJob.doOnMainThread(() -> {
                            if (callback != null)
                                callback.onFinished(null, new UnableToGetQuestionsException());
                        });
                }

            } catch (Exception e) {
                L.e(e);
                Analytics.error(ServiceType.PARSE_CLOUD, "getQuestionsForEvent", e);
                AsyncJob.doOnMainThread(() -> {
                    if (callback != null)
                        callback.onFinished(null, e);
                });
            }
        });
    }

    public static void getNewsQuizForToday(FindCallback<ParseObject> callback) {
        getNewsQuiz(new Date(), callback);
    }

    /**
     * Returns up to the 20 newest entries of the configured news quiz whose realDate is strictly
     * before the given date, newest first, through the Parse FindCallback.
     */
    public static void getNewsQuiz(Date today, FindCallback<ParseObject> callback) {
        ParseObject newsQuiz = ParseObject.createWithoutData("Newsquizes", ApiConstants.getNewsQuizParseId());
        ParseQuery.getQuery("Newsquiz")
                .whereEqualTo("newsquiz", newsQuiz)
                .whereLessThan("realDate", today)
                .orderByDescending("realDate")
                .setLimit(20)
                .findInBackground(callback);
    }

    public static boolean updateContent(boolean forceUpdate) {
        // A request starts when forced, when genres have never been synced, or when the last sync
        // is older than TIME_LIMIT and none is running. The first two bypass the in-progress
        // check. Returns true only when a request was started.
        if (forceUpdate || !Settings.isGenreDbSynced() || (!isInTimeLimit(Settings.getLastContentUpdateTimestamp()) && !sContentUpdateInProgress)) {
            // make a request
            sContentUpdateInProgress = true;
            // The stored timestamp is in milliseconds while the server gets seconds. One second is
            // subtracted so changes made right at the last sync time are fetched again. Example:
            // 1,700,000,000,500 ms becomes 1,699,999,999.
            long lastUpdateTimeStamp = (Settings.getLastContentUpdateTimestamp() - 1000) / 1000;
            // Until genres are synced, and once each for the featured-ad and region flags, the
            // start point is pulled back to a fixed earlier timestamp so the server returns
            // changes from that point on. Each flag is saved as applied before the request is
            // sent.
            if (!Settings.isGenreDbSynced())
                lastUpdateTimeStamp = Math.min(lastUpdateTimeStamp, 1667340000);
            if (!Settings.isFeaturedAdFixApplied()) {
                lastUpdateTimeStamp = 1667340000;
                Settings.saveFeaturedAdFixApplied(true);
            }
            if (!Settings.isRegionFixApplied()) {
                lastUpdateTimeStamp = 1667340000;
                Settings.saveRegionFixApplied(true);
            }

            HashMap<String, Object> params = new HashMap<>();
            params.put("timestamp", lastUpdateTimeStamp);
            // Non-Ln brands send appType, while the Ln brand sends the cloud arch type instead.
            if (!Brand.isLn()) {
                params.put("appType", "BLN");
            } else {
                params.put("archType", Cloud.ARCH_TYPE);
            }
            Cloud.callFunction("updateContent", params, (result, e) -> {
                if (e == null) {
                    try {
                        // Parsing and database writes run on an AsyncJob background thread rather
                        // than on the thread that delivers the cloud callback.
                        AsyncJob.doInBackground(() -> {
                            try {
                                //noinspection unchecked
                                HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap<String, Object>) result).get("data");
                                // The server's 's' time is saved before the content is handled, so
                                // a follow-up page request started below resumes from that point.
                                Date serverDate = Cloud.SERVER_DATE_FORMAT.parse(data.get("s").toString());
                                Settings.saveLastContentUpdateTimestamp(serverDate.getTime());

                                boolean hasChanged;
                                if (Brand.isLn()) {
                                    hasChanged = handleLnContent(data);
                                    handleVideoAds(data);
                                } else
                                    hasChanged = handleMpContent(data);

                                // Listeners are told to refresh only when a page carried changes;
                                // for the Ln brand, promotions are reloaded first.
                                if (hasChanged) {
                                    if (Brand.isLn())
                                        PromotionManager.loadPromotions(false);
                                    Cloud.broadcast(Cloud.ACTION_UPDATE_UI);
                                }

                                // A true 'm' means more changes remain: updateContent(true)
                                // requests the next page while the in-progress flag stays set.
                                // Otherwise, including when 'm' is missing, the flag is cleared
                                // and ACTION_CONTENT is broadcast with true.
                                if (data.get("m") instanceof Boolean) {
                                    if (((Boolean) data.get("m")))
                                        updateContent(true);
                                    else {
                                        sContentUpdateInProgress = false;
                                        Cloud.broadcast(Cloud.ACTION_CONTENT, true);
                                    }

                                } else {
                                    sContentUpdateInProgress = false;
                                    Cloud.broadcast(Cloud.ACTION_CONTENT, true);
                                }
                            } catch (Exception e1) {
                                // Any failure while parsing or writing clears the flag and
                                // broadcasts ACTION_CONTENT with false, so a later call can start
                                // a new sync.
                                Analytics.error(ServiceType.PARSE_CLOUD, "updateContent", e1);
                                sContentUpdateInProgress = false;
                                L.e(e1);
                                Cloud.broadcast(Cloud.ACTION_CONTENT, false);
                            }
                        });
                    } catch (Exception e1) {
                        Analytics.error(ServiceType.PARSE_CLOUD, "updateContent", e1);
                        sContentUpdateInProgress = false;
                        L.e(e1);
                        Cloud.broadcast(Cloud.ACTION_CONTENT, false);
                    }
                } else {
                    Analytics.error(ServiceType.PARSE_CLOUD, "updateContent", e);
                    sContentUpdateInProgress = false;
                    Cloud.broadcast(Cloud.ACTION_CONTENT, false);
                }
            });
            return true;

        } else {
            // When no request is made and no sync is running, the Ln brand still reloads
            // promotions.
            if (!sContentUpdateInProgress)
                if (Brand.isLn())
                    PromotionManager.loadPromotions(false);

            return false;
        }
    }

    /**
     * Writes each response list to its table: 'g' genres, 'l' licenses, 'ln' events, 'lw' winners,
     * 'r2' regions (plain maps rather than ParseObjects), 'v' venues, 'va' video ads, 'lp'
     * promotions and 'd' discounts. The genre-synced flag is set right after genres are written.
     * Returns true if any list is non-empty.
     */
    private static boolean handleLnContent(HashMap<String, Object> data) {
        DatabaseHelper dh = DatabaseHelper.getInstance();

        List<ParseObject> genres = (List<ParseObject>) data.get("g");
        dh.updateGenres(Genre.fromParseObjectList(genres));
        Settings.saveGenreDbSynced(true);

        List<ParseObject> licenses = (List<ParseObject>) data.get("l");
        dh.updateLicenses(License.fromParseObjectList(licenses));

        List<ParseObject> events = (List<ParseObject>) data.get("ln");
        dh.updateEvents(Event.fromParseObjectList(events));

        List<ParseObject> winners = (List<ParseObject>) data.get("lw");
        dh.updateWinners(WinnerData.fromParseObjectList(winners));

        List<Map> regions = (List<Map>) data.get("r2");
        dh.updateRegions(Region.fromMapList(regions));

        List<ParseObject> venues = (List<ParseObject>) data.get("v");
        dh.updateVenues(Venue.fromParseObjectList(venues));

        List<ParseObject> videoAds = (List<ParseObject>) data.get("va");
        dh.updateVideoAds(VideoAd.fromParseObjectList(videoAds));

        List<ParseObject> promotions = (List<ParseObject>) data.get("lp");
        dh.updatePromotions(Promotion.fromParseObjectList(promotions));

        List<ParseObject> discounts = (List<ParseObject>) data.get("d");
        dh.updateDiscounts(Discount.fromParseObjectList(discounts));

        dh.close();

        return !CommonUtil.isEmpty(genres) || !CommonUtil.isEmpty(licenses) || !CommonUtil.isEmpty(events) || !CommonUtil.isEmpty(winners) || !CommonUtil.isEmpty(regions) || !CommonUtil.isEmpty(venues) || !CommonUtil.isEmpty(videoAds) || !CommonUtil.isEmpty(promotions) || !CommonUtil.isEmpty(discounts);
    }

    private static void handleVideoAds(HashMap<String, Object> data) {
        DatabaseHelper dh = DatabaseHelper.getInstance();

        dh.close();
    }

    /**
     * Stores the 'n' news quizzes and reports a change only when that list is non-null and
     * non-empty.
     */
    private static boolean handleMpContent(HashMap<String, Object> data) {
        List<ParseObject> newsQuizzes = (List<ParseObject>) data.get("n");

        DatabaseHelper dh = DatabaseHelper.getInstance();
        dh.updateNewsQuizzes(NewsQuizData.fromParseObjectList(newsQuizzes));
        dh.close();

        return newsQuizzes != null && newsQuizzes.size() > 0;
    }

    /**
     * Calls serverTime and reads from its data map: 't' server date, 'g' default genre, 'av'
     * newest version and an optional 's' score string. The default genre is saved first, so it is
     * kept even when the version check ends the call. Otherwise the callback gets whether the
     * server clock is within ten minutes of the device.
     */
    public static void checkServerParams(final Callback<Boolean> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("platform", "a");

        Cloud.callFunction("serverTime", params, (result, e) -> {
            if (e == null) {
                try {
                    //noinspection unchecked
                    HashMap<String, Object> responseMap = ((HashMap<String, Object>) ((HashMap<String, Object>) result).get("data"));
                    Date serverDate = (Date) responseMap.get("t");
                    String defaultGenre = responseMap.get("g").toString();
                    String newestVersion = responseMap.get("av").toString();

                    Settings.setDefaultGenre(defaultGenre);

                    Object serverScoreObj = responseMap.get("s");
                    if (serverScoreObj != null) {
                        String serverScore = serverScoreObj.toString();
                        String currentServerScore = Settings.getServerScoreString();

                        // The score manager is updated only when the server sends a non-empty
                        // score that differs from the stored one, so repeated checks with the same
                        // value change nothing.
                        if (!TextUtils.isEmpty(serverScore) && !serverScore.equals(currentServerScore)) {
                            Settings.saveServerScoreString(serverScore);
                            ScoreManager.getInstance().update(serverScore);
                        }
                    }

                    if (!TextUtils.isEmpty(newestVersion)) {
                        try {
                            int newestVersionInt = Integer.parseInt(newestVersion);
                            // Any server version above this build's version code forces an
                            // update; a non-numeric version is reported as a non-mandatory
                            // ForceUpdateException.
                            if (BuildConfig.VERSION_CODE < newestVersionInt) {
                                Exception ex = new ForceUpdateException(true, newestVersionInt);
                                Analytics.error(ServiceType.PARSE_CLOUD, "serverTime", ex);
                                callback.onFinished(false, ex);
                                return;
                            }
                        } catch (Exception ex) {
                            // The parse error is kept as the cause of the reported exception.
                            Exception ex2 = new ForceUpdateException(false, -1);
                            ex2.initCause(ex);
                            Analytics.error(ServiceType.PARSE_CLOUD, "serverTime", ex2);
                            callback.onFinished(false, ex2);
                            return;
                        }
                    }

                    callback.onFinished(isTimeInSync(serverDate.getTime()), null);
                } catch (Exception ex) {
                    // Missing 'g', 'av' or 't' entries end up here through a NullPointerException
                    // from toString or getTime, and are reported as false with the error.
                    Analytics.error(ServiceType.PARSE_CLOUD, "serverTime", ex);
                    callback.onFinished(false, ex);
                }
            } else {
                Analytics.error(ServiceType.PARSE_CLOUD, "serverTime", e);
                callback.onFinished(false, e);
            }
        });
    }

    /**
     * Asks an HTTP endpoint for a Unix timestamp in seconds, converts it to milliseconds and
     * reports whether it is within ten minutes of the device clock. Success and failure both reach
     * the callback on the main thread; failures pass a null result rather than false.
     */
    private static void getAlternativeServerTime(final Callback<Boolean> callback) {
        Request request = new Request.Builder().url(ApiConstants.getUnixTimestampUrl()).build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Analytics.error(ServiceType.UNKNOWN, "getAlternativeServerTime", e);
                AsyncJob.doOnMainThread(() -> callback.onFinished(null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                AsyncJob.doOnMainThread(() -> {
                    try {
                        String responseBody = response.body().string();
                        Gson gson = new Gson();
                        JsonObject jsonObject = gson.fromJson(responseBody, JsonObject.class);
                        // Seconds to milliseconds, e.g. 1,700,000,000 becomes 1,700,000,000,000.
                        long msTimestamp = jsonObject.get("timestamp").getAsLong() * 1000;
                        callback.onFinished(isTimeInSync(msTimestamp), null);
                    } catch (Exception ex) {
                        Analytics.error(ServiceType.UNKNOWN, "getAlternativeServerTime", ex);
                        callback.onFinished(null, ex);
                    }
                });
            }
        });
    }

    /**
     * Uses the blocking cloud call, so it waits for the server; a ParseException is logged and
     * rethrown for the caller to handle.
     */
    public static void saveUsageData(Map<String, Integer> usageData) throws ParseException {
        Map<String, Object> params = new HashMap<>();
        params.put("usageData", usageData);
        try {
            Cloud.callFunction("saveGettyReportingNumbers", params);
        } catch (ParseException e) {
            L.e(e);
            Analytics.error(ServiceType.PARSE_CLOUD, "saveUsageData", e);
            throw e;
        }
    }

    public static void reportStatId(String statId, String playerId, final Callback<Boolean> callback) {
        // Empty ids end the call at once without invoking the callback. On success, the stored
        // stat id is cleared so the same id is not reported again; the callback, if given, gets
        // true, or false with the error.
        if (TextUtils.isEmpty(statId) || TextUtils.isEmpty(playerId))
            return;

        Map<String, Object> params = new HashMap<>();
        params.put("generatedStatId", statId);
        params.put("playerId", playerId);
        Cloud.callFunction("shortCodeAppLaunch", params, (results, e) -> {
            if (e != null) {
                L.e(e);
                Analytics.error(ServiceType.PARSE_CLOUD, "reportStatId", e);
            } else
                Settings.saveStatId(null);
            if (callback != null)
                callback.onFinished(e == null, e);
        });
    }

    private static boolean isTimeInSync(long msTimestamp) {
        // True when the two clocks differ by at most 600,000 ms (ten minutes) either way: a server
        // five minutes ahead counts as in sync, one eleven minutes ahead does not.
        return Math.abs(msTimestamp - System.currentTimeMillis()) <= 600000;
    }

    private static boolean isInTimeLimit(long lastUpdatedAt) {
        // True when the last update was less than TIME_LIMIT ago: ten minutes ago gives true and
        // no time-based sync, sixteen minutes gives false.
        return System.currentTimeMillis() - TIME_LIMIT < lastUpdatedAt;
    }
}
