/*
 * Builds a player's leaderboard view for one promotion by calling the "getLeaderboardRecords"
 * cloud function, flattening the returned fragments into ordered rows with separators, and caching
 * the result per promotion in LeaderboardCache. reloadLeaderboard compares the cache timestamp
 * with a per-promotion refresh interval and either returns the cached result at once or fetches on
 * an AsyncJob background thread, handing the outcome to a weakly held callback on the main thread.
 * Each fresh result also carries one randomly picked encouragement message. The message set
 * depends on promotion type, contest state and which games the player's row has scores for.
 * Helpers fill {name} placeholders in string-array resources and estimate, through ScoreManager's
 * scoring rules, the score a faster or more accurate game would reach.
 */
package com.nortedor.api;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import com.arasthel.asyncjob.AsyncJob;
import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.api.serivce.Cloud;
import com.nortedor.model.GameModel;
import com.nortedor.model.Leaderboard;
import com.nortedor.model.LeaderboardRow;
import com.nortedor.model.LeaderboardRowResult;
import com.nortedor.model.Player;
import com.nortedor.model.event.GameType;
import com.nortedor.model.event.LastKnownLocation;
import com.nortedor.model.event.Promotion;
import com.nortedor.util.Analytics;
import com.nortedor.util.Brand;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.L;
import com.nortedor.util.LeaderboardCache;
import com.nortedor.util.PlayerCache;
import com.nortedor.util.ServiceType;
import com.nortedor.util.Settings;
import com.nortedor.util.game.ScoreManager;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Has only static members; its only fields are the two interval constants, and fetched results are
 * kept in LeaderboardCache rather than here.
 */
public class LeaderboardManager {

    /**
     * Default age limit for a cached result, 600000 ms; getRefreshInterval returns it when no
     * location is known or the player is not near an open on-site contest.
     */
    private static final long REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(10L);
    /**
     * 150 seconds is 150000 ms, used instead of the default when the player is near an open on-site
     * contest.
     */
    private static final long REFRESH_INTERVAL_OSP = TimeUnit.SECONDS.toMillis(150L);

    /**
     * Precondition: promotion and callback must be non-null. When no reload starts, the callback
     * runs synchronously on the caller's thread.
     */
    public static void invalidateLeaderboardCacheIfNeeded(Promotion promotion, Callback<LeaderboardRowResult> callback) {
        // Only on-site promotions are checked. The cache is reloaded once the promotion has ended
        // and the cached data was last updated before its end time. Every other case still calls
        // the callback, with null result and null error.
        if (promotion.getType() == Promotion.TYPE_OSP) {
            LeaderboardCache cache = LeaderboardCache.getInstance();
            // A missing cache or missing entry counts as last updated at time 0, so an ended
            // on-site promotion with nothing cached is always reloaded.
            long cacheUpdatedAt = (cache == null || !cache.has(promotion.getParseId())) ? 0L : cache.getUpdatedAt(promotion.getParseId());
            // Example: a promotion ending at 18:00 whose cache was written at 17:55 is
            // force-reloaded once 18:00 has passed; a cache written at 18:05 is left alone.
            if (promotion.getAvailableUntil().before(new Date()) && cacheUpdatedAt < promotion.getAvailableUntil().getTime()) {
                reloadLeaderboard(true, promotion.getParseId(), callback);
                return;
            }
        }
        callback.onFinished(null, null);
    }

    /**
     * forceReload skips the age check. A null player or a -1 interval (promotions not loaded, or
     * unknown id) fails at once with a bare Exception. The callback may be null.
     */
    public static void reloadLeaderboard(final boolean forceReload, final String promotionParseId, Callback<LeaderboardRowResult> callback) {
        long refreshInterval = getRefreshInterval(promotionParseId);
        final Player player = Settings.getPlayer();

        if (player == null || refreshInterval == -1L) {
            if (callback != null) {
                callback.onFinished(null, new Exception());
            }
        } else {
            final LeaderboardCache cache = LeaderboardCache.getInstance();
            // Example with the 600000 ms interval: data cached 540000 ms ago is served from the
            // cache, while data cached 600000 ms or more ago is fetched again.
            if (forceReload || cache == null || !cache.has(promotionParseId) ||
                    System.currentTimeMillis() - cache.getUpdatedAt(promotionParseId) >= refreshInterval) {
                // The background job keeps only a weak reference to the callback, so it does not
                // keep the caller reachable. If the callback is collected before delivery, a
                // successful result is still stored in the cache but nobody is notified.
                final WeakReference callbackReference = new WeakReference(callback);
                AsyncJob.doInBackground(() -> {
                    LeaderboardRowResult result = new LeaderboardRowResult();
                    List<LeaderboardRow> allRows = new ArrayList<>();
                    List<String> recruitIds = new ArrayList<>();
                    List<Player> recruits = PlayerCache.getInstance().getReferrals();
                    // usePlayerBest is true for a non-Ln brand, or when the promotion exists and
                    // is not a team-up promotion. Referral ids are sent as friends only when it is
                    // false, so bestTeamUpRow can only be found in that case.
                    boolean usePlayerBest = !Brand.isLn() || !(PromotionManager.getPromotion(promotionParseId)==null || PromotionManager.getPromotion(promotionParseId).isTeamUpPromotion());
                    if (!usePlayerBest && !CommonUtil.isEmpty(recruits)) {
                        for (Player recruit : recruits) {
                            recruitIds.add(recruit.getParseId());
                        }
                    }

                    Map<String, Object> data;
                    try {
                        // Runs the blocking server call on the background thread. Any exception is
                        // logged, reported to Analytics and passed to the callback with a null
                        // result, and the cache is left untouched.
                        data = getLeaderboardRowsForPlayer(player.getParseId(), promotionParseId, recruitIds);
                    } catch (Exception e) {
                        L.e(e);
                        Analytics.error(ServiceType.PARSE_QUERY, "getLeaderboardRecords", e);
                         onFinished(callbackReference, null, e);
                        return;
                    }
                    L.d("Leaderboard", data + "");
                    // Null means the player id was empty or the response was not a map holding a
                    // "data" map.
                    if (data == null) {
                        onFinished(callbackReference, null, new Exception());
                    } else {
                        // Expected keys: "frag" is a list of fragments, each with startingPosition
                        // and rowsArray; "po" is the player's position; "tb" is the top-batch
                        // size; "me" is the player's row. A missing or non-Integer "po" or "tb"
                        // parses as 0 and is clamped to 1 and 5.
                        List<Map> fragments = (List<Map>) data.get("frag");
                        int myPosition = Math.max(1, LeaderboardManager.parseInteger(data.get("po")));
                        int topRowCount = Math.max(5, LeaderboardManager.parseInteger(data.get("tb")));
                        LeaderboardRow myRow = parseRow(data.get("me"));
                        if (myRow == null) {
                            // Used when the response holds no player row, so myRow is never null
                            // below.
                            myRow = LeaderboardRow.forMe();
                        }
                        myRow.setPosition(myPosition);
                        boolean playerFound = false;
                        int topBatchLastScore = 0;
                        LeaderboardRow bestTeamUpRow = null;
                        int playerRowPosition = 0;
                        int lastPosition = 0;

                        if (!CommonUtil.isEmpty(fragments)) {
                            for (int i = 0; i < fragments.size(); ++i) {
                                Map fragment = fragments.get(i);
                                int startPosition = CommonUtil.parseInt(fragment.get("startingPosition"));
                                List<LeaderboardRow> rows = parseRows(fragment.get("rowsArray"));
                                for (int j = 0; j < rows.size(); ++j) {
                                    LeaderboardRow row = rows.get(j);
                                    // Rows within a fragment get consecutive positions, so a
                                    // fragment starting at 11 with three rows yields 11, 12 and
                                    // 13.
                                    row.setPosition(startPosition + j);
                                    allRows.add(row);
                                    // Only the first row whose player id matches is taken; it
                                    // replaces myRow and keeps the position from its fragment,
                                    // while result.setPosition still uses "po".
                                    if (!playerFound && row.getPlayer() != null && player.getParseId().equals(row.getPlayer().getParseId())) {
                                        // The index counts the separator rows already added, so it
                                        // addresses allRows as a whole.
                                        playerRowPosition = allRows.indexOf(row);
                                        myRow = row;
                                        playerFound = true;
                                    } else if (i == 0 && row.getPosition() == topRowCount) {
                                        topBatchLastScore = row.getTotalScore();
                                    }
                                    // Keeps the first referral row met in fragment order.
                                    if (bestTeamUpRow == null && row.getPlayer() != null && recruitIds.contains(row.getPlayer().getParseId())) {
                                        bestTeamUpRow = row;
                                    }
                                    lastPosition = row.getPosition();
                                }
                                // Separators go between fragments, never after the last one.
                                if (i != fragments.size() - 1) {
                                    allRows.add(LeaderboardRow.separator());
                                }
                            }
                        }

                        // The player is appended at the end when no fragment contains them.
                        // Example: last listed position 20 and player at 23 gives 23 - 20 = 3 > 1,
                        // so a separator comes first; at 21 none is added. With no fragments,
                        // lastPosition is 0, so any position of 2 or more gets a separator.
                        if (!playerFound) {
                            if (myRow.getPosition() - lastPosition > 1) {
                                allRows.add(LeaderboardRow.separator());
                            }
                            allRows.add(myRow);
                            playerRowPosition = allRows.indexOf(myRow);
                        }

                        String positiveMessage = getPositiveMessage(promotionParseId, myRow, topRowCount, topBatchLastScore, myPosition);
                        result.setPositiveMessage(positiveMessage);
                        result.setTopBatchSize(topRowCount);
                        result.setPlayerRow(myRow);
                        result.setBestTeamUpRow(bestTeamUpRow);
                        result.setPosition(myPosition);
                        result.setRows(allRows);
                        result.setPlayerIndex(playerRowPosition);
                        // The result is stored before notifying, so a non-forced call within the
                        // refresh interval returns this same result.
                        LeaderboardCache.store(promotionParseId, result);
                        onFinished(callbackReference, result, null);
                                                                                               }
                });
            } else {
                if (callback != null) {
                    // The cache-hit path calls back synchronously on the caller's thread, unlike
                    // the fetch path, which posts to the main thread.
                    callback.onFinished(cache.getResult(promotionParseId), null);
                }
            }

        }

    }

    /**
     * Sends the possibly empty friends list as "friendsArray"; a ParseException from the call
     * propagates to the caller.
     */
    private static Map<String, Object> getLeaderboardRowsForPlayer(String playerId, String promotionId, final List<String> friends) throws ParseException {
        if (TextUtils.isEmpty(playerId)) {
            return null;
        } else {
            Map<String, Object> parameters = new HashMap();
            parameters.put("playerId", playerId);
            parameters.put("promotionId", promotionId);
            parameters.put("friendsArray", friends);
            Object object = Cloud.callFunction("getLeaderboardRecords", parameters);
            if (object instanceof Map) {
                Map dataMap = (Map)object;
                if (dataMap.containsKey("data")) {
                    object = dataMap.get("data");
                    if (object instanceof Map) {
                        return (Map)object;
                    }
                }
            }

            return null;
        }
    }

    /**
     * The first element's type decides for the whole list: if it is a ParseObject, every element
     * is converted; otherwise, and for non-lists or empty lists, the result is empty.
     */
    private static List<LeaderboardRow> parseRows(Object object) {
        List<LeaderboardRow> rows = new ArrayList();
        if (object instanceof List) {
            List list = (List)object;
            if (list.isEmpty()) {
                return rows;
            }

            if (list.get(0) instanceof ParseObject) {
                for (Object obj : list) {
                    rows.add(LeaderboardRow.fromParseObject((ParseObject) obj));
                }
            }
        }

        return rows;
    }

    private static LeaderboardRow parseRow(Object object) {
        // Returns null for null or any non-ParseObject value.
        return !(object instanceof ParseObject) ? null : LeaderboardRow.fromParseObject((ParseObject)object);
    }

    private static Leaderboard parseLeaderboard(Object object) {
        return !(object instanceof ParseObject) ? null : Leaderboard.fromParseObject((ParseObject)object);
    }

    /**
     * Only a boxed Integer is read; a Long, Double, String or null gives 0.
     */
    private static int parseInteger(Object object) {
        return object instanceof Integer ? (Integer)object : 0;
    }

    /**
     * Reads the weak reference on the main thread when the job runs, so a callback collected in
     * the meantime is skipped without error.
     */
    private static void onFinished(final WeakReference<Callback<LeaderboardRowResult>> callbackReference, final LeaderboardRowResult result, final Exception e) {
        AsyncJob.doOnMainThread(() -> {
            if (callbackReference != null && callbackReference.get() != null) {
                callbackReference.get().onFinished(result, e);
            }
        });
    }

    /**
     * Returns -1 as a "cannot refresh" marker when promotions are not loaded yet or the id is
     * unknown.
     */
    private static long getRefreshInterval(String promotionParseId) {
        if (PromotionManager.getPromotions() == null) {
            return -1L;
        } else {
            Promotion promotion = PromotionManager.getPromotion(promotionParseId);
            if (promotion == null) {
                return -1L;
            } else {
                LastKnownLocation lastKnownLocation = Settings.getLastKnownLocation();
                if (lastKnownLocation == null) {
                    return REFRESH_INTERVAL;
                } else if (promotion.getType() == Promotion.TYPE_OSP && promotion.isContestOpen() && promotion.getEvent().distanceTo(CommonUtil.newLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude())) <= CommonUtil.ONE_MILE) {
                    return REFRESH_INTERVAL_OSP;
                } else {
                    return REFRESH_INTERVAL;
                }
            }
        }
    }

    /**
     * Returns null for an unknown promotion, "" when no message was gathered, and otherwise one
     * entry chosen at random.
     */
    private static String getPositiveMessage(String promotionParseId, LeaderboardRow playerRow, int topBatchSize, int topBatchLastScore, int position) {
        Promotion promotion = PromotionManager.getPromotion(promotionParseId);
        if (promotion == null) {
            return null;
        }

        boolean isPracticePromotion = false;
        boolean isEarlyBirdPromotion = false;
        // Only ticket and early-bird types set the flags; any other type leaves both false and
        // takes the contest branches.
        switch (promotion.getType()) {
            case Promotion.TYPE_TICKET:
                // A ticket promotion counts as practice while its contest is closed. An early-bird
                // one counts as practice when it cannot be played, and as early-bird play when it
                // can be played but the contest is not open yet.
                isPracticePromotion = !promotion.isContestOpen();
                break;
            case Promotion.TYPE_EARLY_BIRD:
                isPracticePromotion = !promotion.canBePlayed();
                isEarlyBirdPromotion = promotion.canBePlayed() && !promotion.isContestOpen();
                break;
        }

        List messages = new ArrayList<>();
        if (isPracticePromotion) {
            Collections.addAll(messages, getPracticeMessages());
        } else {
            GameType highestPlayedGameType = playerRow.getHighestPlayedGameType();
            // A zero total shows the no-game messages whatever game types the row holds.
            if (playerRow.getTotalScore() == 0) {
                Collections.addAll(messages, getContestNoGameMessages(topBatchSize));
            } else if (highestPlayedGameType == GameType.BONUS_2) {
                if (isEarlyBirdPromotion) {
                    // The lowest of the three main game scores fills {lowScore}.
                    int scoreThreshold = playerRow.getLowestScore(GameType.GAME_1, GameType.GAME_2, GameType.GAME_3);
                    Calendar updatedAt = Calendar.getInstance();
                    updatedAt.setTime(playerRow.getUpdatedAt());
                    try {
                        // If the promotion's time zone cannot be applied, the failure is only
                        // logged and the device default stays.
                        updatedAt.setTimeZone(TimeZone.getTimeZone(promotion.getTimeZone()));
                    } catch (Exception ex) {
                        L.w(ex);
                    }

                    // Not updated today gives play-again-today; updated today with no contest
                    // opening tomorrow gives play-again-tomorrow; otherwise the opens-tomorrow set
                    // is used.
                    if (!DateUtils.isToday(updatedAt.getTimeInMillis())) {
                        Collections.addAll(messages, getEarlyBirdPlayAgainTodayMessages(scoreThreshold));
                    } else if (!promotion.isContestOpenTomorrow()) {
                        Collections.addAll(messages, getEarlyBirdPlayAgainTomorrowMessages(scoreThreshold));
                    } else {
                        Collections.addAll(messages, getTicketContestOpensTomorrowMessages());
                    }
                } else {
                    if (promotion.isContestOpenTomorrow()) {
                        Collections.addAll(messages, getTicketContestOpensTomorrowMessages());
                    } else {
                        Collections.addAll(messages, getTicketContestClosesTodayMessages());
                    }
                }

                Calendar now = Calendar.getInstance();
                int hour = now.get(Calendar.HOUR_OF_DAY);
                // Happy-hour messages are added only when HAPPY_HOUR_1 has no score and the
                // current hour is before the start. Example: start 17 at 14:20 sets the calendar
                // to 17:20, which formats with "ha" in US locale as "5PM".
                if (playerRow.getScore(GameType.HAPPY_HOUR_1) <= 0 && hour < promotion.getHappyHourStarts()) {
                    now.set(Calendar.HOUR_OF_DAY, promotion.getHappyHourStarts());
                    String happyHour = new SimpleDateFormat("ha", Locale.US).format(now.getTime());
                    Collections.addAll(messages, getHappyHourMessages(happyHour, ScoreManager.getInstance().getHappyHourBonusScore(), topBatchSize));
                }
            } else {
                // Reached when the player has some score but BONUS_2 is not their highest played
                // game. totalScore takes the score of the stage matched below.
                int totalScore = 0;
                int game1Score = playerRow.getScore(GameType.GAME_1);
                int game2Score = playerRow.getScore(GameType.GAME_2);
                int game3Score = playerRow.getScore(GameType.GAME_3);
                int bonus1Score = playerRow.getScore(GameType.BONUS_1);
                int bonus2Score = playerRow.getScore(GameType.BONUS_2);
                float bestDuration = playerRow.getBestDuration();
                int highestScore = playerRow.getTotalScore();
                // Keeps its initial value when no entry of getScores equals the total; otherwise
                // the last matching index wins.
                long answers = 1048575L;
                int[] scores = playerRow.getScores();
                for (int i = 0; i < scores.length; ++i) {
                    if (scores[i] == highestScore) {
                        answers = playerRow.getAnswers()[i];
                    }
                }

                // Unpack the answers bitmask, most significant bit first, then drop the leading bit
                List<Boolean> answersBinaryArray = new ArrayList<>();
                // Example: answers 13 is binary 1101, which builds [true, true, false, true];
                // dropping the leading bit leaves [true, false, true], so two right answers.
                while (answers > 0L) {
                    answersBinaryArray.add(0, ((1L & answers) != 0));
                    answers /= 2L;
                }

                // A zero mask leaves the list empty, and this guard avoids removing from it.
                if (!answersBinaryArray.isEmpty()) {
                    answersBinaryArray.remove(0);
                }

                // The first matching stage wins. Only the first two stages get performance hints.
                // After game 3 comes a bonus-game nudge using the video bonus, and after bonus 1 a
                // share nudge. If no stage matches, totalScore stays 0.
                if (game1Score > 0 && game2Score == 0) {
                    totalScore = game1Score;
                    messages.addAll(getMessagesBasedOnPerformance(answersBinaryArray, bestDuration, highestScore, topBatchSize, topBatchLastScore));
                } else if (game2Score > 0 && game3Score == 0) {
                    totalScore = game2Score;
                    messages.addAll(getMessagesBasedOnPerformance(answersBinaryArray, bestDuration, highestScore, topBatchSize, topBatchLastScore));
                } else if (game3Score > 0 && bonus1Score == 0) {
                    totalScore = game3Score;
                    Collections.addAll(messages, getPlayBonusGameMessages(ScoreManager.getInstance().getVideoBonusScore()));
                } else if (bonus1Score > 0 && bonus2Score == 0) {
                    totalScore = bonus1Score;
                    Collections.addAll(messages, getPlayShareGameMessages());
                }

                // Example: game 1 = 300, game 2 = 450, total 450. The second stage matches with
                // 450 == 450 and game 2 is non-zero, so getting-better messages are added.
                if (totalScore == highestScore && game2Score != 0) {
                    Collections.addAll(messages, getGettingBetterMessages(topBatchSize));
                }

                // Always added in this branch, so it never returns "" from here.
                Collections.addAll(messages, getPlayOneMoreGameMessages());
            }
        }

        // Each entry is equally likely; a new Random is created per call.
        return messages.isEmpty() ? "" : (String)messages.get(new Random().nextInt(messages.size()));
    }

    /**
     * Practice messages take no parameters, so the raw resource array is returned.
     */
    private static String[] getPracticeMessages() {
        return BlinkApplication.get().getResources().getStringArray(R.array.practice_messages);
    }

    /**
     * Fills {topBatchSize} with the clamped top-batch size, at least 5.
     */
    private static String[] getContestNoGameMessages(int topBatchSize) {
        return getParameterizedArray(R.array.contest_no_game_messages, pair("topBatchSize", topBatchSize));
    }

    /**
     * {lowScore} receives the lowest of the player's three main game scores.
     */
    private static String[] getEarlyBirdPlayAgainTomorrowMessages(int lowScore) {
        return getParameterizedArray(R.array.early_bird_play_again_tomorrow_messages, pair("lowScore", lowScore));
    }

    private static String[] getEarlyBirdPlayAgainTodayMessages(int lowScore) {
        return getParameterizedArray(R.array.early_bird_play_again_today_messages, pair("lowScore", lowScore));
    }

    private static String[] getTicketContestOpensTomorrowMessages() {
        return BlinkApplication.get().getResources().getStringArray(R.array.ticket_contest_opens_tomorrow_messages);
    }

    private static String[] getTicketContestClosesTodayMessages() {
        return BlinkApplication.get().getResources().getStringArray(R.array.ticket_contest_closes_today_messages);
    }

    /**
     * happyHour is preformatted text such as "5PM"; happyBonus comes from ScoreManager.
     */
    private static String[] getHappyHourMessages(String happyHour, int happyBonus, int topBatchSize) {
        return getParameterizedArray(R.array.happy_hour_messages, pair("happyHour", happyHour), pair("happyBonus", happyBonus), pair("topBatchSize", topBatchSize));
    }

    private static String[] getGettingBetterMessages(int topBatchSize) {
        return getParameterizedArray(R.array.getting_better_messages, pair("topBatchSize", topBatchSize));
    }

    private static String[] getPlayBonusGameMessages(int videoBonus) {
        return getParameterizedArray(R.array.play_bonus_game_messages, pair("videoBonus", videoBonus));
    }

    private static String[] getPlayShareGameMessages() {
        return BlinkApplication.get().getResources().getStringArray(R.array.play_share_game_messages);
    }

    private static String[] getPlayOneMoreGameMessages() {
        return BlinkApplication.get().getResources().getStringArray(R.array.play_one_more_game_messages);
    }

    /**
     * messagingSeconds is 1 to 3 here, and pluralSuffix is "s" only above 1.
     */
    private static String[] getPlayFasterGameWithSecondsMessages(int messagingSeconds, int topBatchSize) {
        return getParameterizedArray(R.array.play_faster_with_seconds_messages,
                pair("messagingSeconds", messagingSeconds),
                pair("pluralSuffix", messagingSeconds > 1 ? "s" : ""),
                pair("topBatchSize", topBatchSize));
    }

    private static String[] getPlayFasterGameMessages(int topBatchSize) {
        return getParameterizedArray(R.array.play_faster_messages, pair("topBatchSize", topBatchSize));
    }

    /**
     * answers is the number of extra right answers, 1 to 3, with the same plural rule.
     */
    private static String[] getPlayAccuratelyWithAnswersMessages(int answers, int topBatchSize) {
        return getParameterizedArray(R.array.play_accurately_with_answers_messages,
                pair("answers", answers),
                pair("pluralSuffix", answers > 1 ? "s" : ""),
                pair("topBatchSize", topBatchSize));
    }

    private static String[] getPlayAccuratelyMessages(int topBatchSize) {
        return getParameterizedArray(R.array.play_accurately_messages, pair("topBatchSize", topBatchSize));
    }
    /**
     * The score parameter receives topBatchLastScore, the score of the top batch's last row, and
     * a value of 0 yields no messages. Faster-play hints appear only when the best duration is
     * over 20 seconds, and accuracy hints only with fewer than 20 right answers.
     */
    private static List<String> getMessagesBasedOnPerformance(List<Boolean> answers, float bestDuration, int totalScore, int topBatchSize, int score) {
        List<String> messages = new ArrayList<>();
        if (score == 0) {
            return messages;
        }
        int messagingSeconds = 0;
        // Only time beyond FULL_SCORE_GAME_DURATION is penalized; at or below it, no faster-play
        // hint is possible.
        float maxSecondsToChallenge = GameModel.FULL_SCORE_GAME_DURATION;
        if (maxSecondsToChallenge < bestDuration) {
            float gameDuration = bestDuration - maxSecondsToChallenge;
            // Recovers the unpenalized score by dividing by one minus the penalty share. Example:
            // total 800 with a 0.2 penalty gives 800 / 0.8 = 1000.
            int pointsWithoutPenalty = (int) Math.round((double) totalScore / (1.0 - ScoreManager.getInstance().getPenaltyPercentageForExtraGameDuration(gameDuration)));
            // Tries 1, 2 and 3 seconds faster and stops at the first that would beat the target
            // score. Running through all three leaves 4, which is reset to 0.
            for (messagingSeconds = 1; messagingSeconds < 4; ++messagingSeconds) {
                if (score < getScoreForFasterGame(messagingSeconds, gameDuration, pointsWithoutPenalty)) {
                    break;
                }
            }
            if (messagingSeconds >= 4) {
                messagingSeconds = 0;
            }

            if (messagingSeconds > 0) {
                Collections.addAll(messages, getPlayFasterGameWithSecondsMessages(messagingSeconds, topBatchSize));
            } else {
                messagingSeconds = 0;
                // Falls back to 4 or 5 seconds faster; either one beating the target gives the
                // generic faster message without a number.
                for (int game = 4; game < 6; ++game) {
                    if (score < getScoreForFasterGame(game, gameDuration, pointsWithoutPenalty)) {
                        messagingSeconds = game;
                        break;
                    }
                }

                if (messagingSeconds > 0) {
                    Collections.addAll(messages, getPlayFasterGameMessages(topBatchSize));
                }
            }
        }

        // A null list counts as zero right answers.
        int rightAnswers = 0;
        if (answers != null) {
            for (Boolean answer : answers) {
                 rightAnswers += (answer ? 1 : 0);
            }
        }

        // The variable is reused here to hold the number of extra right answers.
        messagingSeconds = 0;
        if (rightAnswers < 20) {
            // Tries 1 to 3 extra right answers for the numbered message, then 4 or 5 for the
            // generic one.
            for (int game = 1; game < 4; ++game) {
                if (score < getScoreForGameWithMoreRightAnswers(game, rightAnswers)) {
                    messagingSeconds = game;
                    break;
                }
            }

            if (messagingSeconds > 0) {
                Collections.addAll(messages, getPlayAccuratelyWithAnswersMessages(messagingSeconds, topBatchSize));
            } else {
                messagingSeconds = 0;
                for (int game = 4; game < 6; ++game) {
                    if (score < getScoreForGameWithMoreRightAnswers(game, rightAnswers)) {
                        messagingSeconds = game;
                        break;
                    }
                }

                if (messagingSeconds > 0) {
                    Collections.addAll(messages, getPlayAccuratelyMessages(topBatchSize));
                }
            }
        }

        return messages;
    }

    /**
     * Loads the array and replaces each element's placeholders in place before returning it.
     */
    private static String[] getParameterizedArray(int arrayId, Pair<String, Object>... params) {
        String[] messages = BlinkApplication.get().getResources().getStringArray(arrayId);
        for (int i = 0; i < messages.length; i++) {
            messages[i] = applyParams(messages[i], params);
        }
        return messages;
    }

    /**
     * An empty message or null params gives "". Every occurrence of each {key} is replaced by the
     * value's string form, and unknown placeholders stay as they are. Example: "Top
     * {topBatchSize}!" with 10 gives "Top 10!".
     */
    private static String applyParams(String message, Pair<String, Object>... params) {
        if (TextUtils.isEmpty(message) || params == null) {
            message = "";
        } else {
            for (Pair p : params) {
                message = message.replace("{" + p.first + "}", p.second + "");
            }
        }

        return message;
    }

    private static Pair<String, Object> pair(String parameter, Object value) {
        return new Pair<>(parameter, value);
    }

    /**
     * Subtracts fasterSeconds from the overtime, floored at 0. Zero overtime returns the full
     * unpenalized score. Example: 3.5 s overtime and 2 s faster applies the penalty for 1.5 s.
     */
    private static int getScoreForFasterGame(int fasterSeconds, float totalDuration, int scoreWithoutPenalty) {
        float gameDuration = Math.max(0.0F, totalDuration - fasterSeconds);
        return gameDuration > 0.0F ? (int) Math.round((double) scoreWithoutPenalty * (1.0D - ScoreManager.getInstance().getPenaltyPercentageForExtraGameDuration(gameDuration))) : scoreWithoutPenalty;
    }

    /**
     * Simulates an unbroken streak of rightAnswers + extraRightAnswers answers. Each step adds the
     * right-answer value plus getScoreAfterStreak for streak length i + 1. Example: 15 right and 2
     * extra gives 17 steps, streaks 1 to 17.
     */
    private static int getScoreForGameWithMoreRightAnswers(int extraRightAnswers, int rightAnswers) {
        int points = 0;
        int updatedStreak = 0;
        for (int i = 0; i < rightAnswers + extraRightAnswers; i++) {
            points = (int) (points + ScoreManager.getInstance().getRightScoreValue());
            updatedStreak = ScoreManager.getInstance().getScoreAfterStreak(i + 1);
            points = updatedStreak + points;
        }

        return points;
    }
}
