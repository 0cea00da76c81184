/*
 * Sends analytics events to Flurry with a shared set of parameters. Every public logging method
 * funnels into the private logEvent, which adds the platform and, when a Parse user is signed in,
 * the whole days since signup, then picks a plain, timed-start or timed-end Flurry call. error
 * builds its parameters from the failing service and exception, and sendSetOpensOnEvent also saves
 * a Parse record. The E_ constants are event names and the P_ constants are parameter keys shared
 * with callers.
 */
package com.nortedor.util;

import com.nortedor.model.event.Promotion;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    //region ------------ Events -------------
    public static final String E_ERROR = "error";

    /**
     * Each name reaches Flurry unchanged through logEvent, or with Started appended through
     * startEvent and endEvent.
     */
    public static final String E_FACEBOOK_CONNECT_STARTED = "facebookConnectStarted";
    public static final String E_FACEBOOK_CONNECT_FINISHED = "facebookConnectFinished";
    public static final String E_PROFILE_SHOW_SHARE_SCREEN = "profileShowShareScreen";
    public static final String E_PROFILE_SHARE_SCREEN_CODE_SHARE_COMPLETED = "profileShareScreenCodeShareCompleted";
    public static final String E_PROFILE_ENTER_SHARE_CODE_SCREEN = "profileEnterShareCodeScreen";
    public static final String E_PROFILE_ENTER_SHARE_CODE_RESULT = "profileEnterShareCodeResult";
    public static final String E_HOME_SCREEN = "homeScreen";
    public static final String E_HOME_SCREEN_DID_CHANGE_GENRE = "homeScreenDidChangeGenre";
    public static final String E_HOME_SCREEN_DID_SELECT_EVENT = "homeScreenDidSelectEvent";
    public static final String E_ONBOARDING_GAME = "onboardingGame";
    public static final String E_ONBOARDING_GAME_RESULTS = "onboardingGameResults";
    public static final String E_RECAP_SHOW_MORE = "recapShowMore";
    public static final String E_ONBOARDING_GAME_SCORE_SCREEN = "onboardingGameScoreScreen";
    public static final String E_PROMOTION_SCREEN = "promotionScreen";
    public static final String E_PROMOTION_OPENS_ON_ALERT = "promotionOpensOnAlert";
    public static final String E_PROMOTION_TICKETS_ALERT = "promotionTicketsAlert";
    public static final String E_PROMOTION_TICKETS_ALERT_BUY = "promotionTicketsAlertBuy";
    public static final String E_PROMOTION_TICKETS_ALERT_RULES = "promotionTicketsAlertRules";
    public static final String E_PROMOTION_SHARE_GAME_SHARE_QUESTION = "promotionShareGameShareQuestion";
    public static final String E_PROMOTION_SHARE_GAME_SHARE_ANSWER = "promotionShareGameShareAnswer";
    public static final String E_PROMOTION_SHARE_GAME_SHARE_RESULT = "promotionShareGameShareResult";
    public static final String E_PROMOTION_WINNER_NOTIFICATION_METHOD_QUESTION = "promotionWinnerNotificationMethodQuestion";
    public static final String E_PROMOTION_WINNER_NOTIFICATION_METHOD_ANSWER = "promotionWinnerNotificationMethodAnswer";
    //endregion ------------ Events -------------

    //region ------------ Parameters -------------
    public static final String P_PLATFORM = "platform";
    /**
     * Added by logEvent whenever a Parse user is signed in, holding whole days since signup as a
     * decimal string.
     */
    public static final String P_GAME_AGE = "gameAge";
    public static final String P_FINISHED = "finished";
    public static final String P_SETTING = "setting";
    public static final String P_SERVICE = "service";
    public static final String P_FUNCTION = "function";
    /**
     * Filled by error from the exception's localized message; errorCode is added only for a
     * ParseException.
     */
    public static final String P_ERROR_DESCRIPTION = "errorDescription";
    public static final String P_ERROR_CODE = "errorCode";
    public static final String P_FACEBOOK_CONNECT = "facebookConnect";
    public static final String P_GENRE = "genre";
    public static final String P_GENRE_ID = "genreId";
    public static final String P_QUESTION_INDEX = "questionIndex";
    public static final String P_RESULT = "result";
    public static final String P_ANSWER = "answer";
    public static final String P_GAME_TYPE = "gameType";
    public static final String P_ONBOARDING = "onboarding";
    public static final String P_DISCOUNT = "discount";
    public static final String P_PROMOTION_ID = "promotionId";
    public static final String P_ORIGIN = "origin";
    //endregion ------------ Parameters -------------

    private static final Gson GSON = new Gson();

    /**
     * Untimed overloads pass timed false, which makes the start flag irrelevant.
     */
    public static void logEvent(String event) {
        logEvent(event, null, false, false);
    }

    /**
     * The map is not copied: logEvent puts the game age and platform into it, so the caller sees
     * those entries afterwards and the map must accept puts.
     */
    public static void logEvent(String event, Map<String, String> params) {
        logEvent(event, params, false, false);
    }

    /**
     * Start and end are separate calls with no state kept here; Flurry pairs them by the suffixed
     * name, so both must use exactly the same base name.
     */
    public static void startEvent(String event) {
        logEvent(event, null, true, true);
    }

    public static void startEvent(String event, Map<String, String> params) {
        logEvent(event, params, true, true);
    }

    /**
     * Parameters given here, plus the automatic ones, go to Flurry's endTimedEvent call.
     */
    public static void endEvent(String event) {
        logEvent(event, null, true, false);
    }

    public static void endEvent(String event, Map<String, String> params) {
        logEvent(event, params, true, false);
    }

    /**
     * Reports a failure as an error event: service and function are always set, description and
     * code only when an exception is given.
     */
    public static void error(ServiceType serviceType, String fnName, Exception e) {
        // serviceType must not be null, because toString is called on it directly.
        HashMap<String, String> params = MapBuilder.of(P_SERVICE, serviceType.toString(), P_FUNCTION, fnName);

        if (e != null) {
            params.put(P_ERROR_DESCRIPTION, e.getLocalizedMessage());

            if (e instanceof ParseException) {
                // The numeric Parse error code is sent as a string, for example code 100 becomes
                // "100".
                params.put(P_ERROR_CODE, "" + ((ParseException) e).getCode());
            }
        }

        logEvent(E_ERROR, params);
    }

    /**
     * Timed events get a suffix: startEvent("x") logs "xStarted" and endEvent("x") ends that same
     * "xStarted" event.
     */
    private static void logEvent(String event, Map<String, String> params, boolean timed, boolean start) {
        // With no current user, only the platform entry is added below.
        ParseUser currentUser = ParseUser.getCurrentUser();

        if (currentUser != null) {
            // Dividing the time since signup in milliseconds by 86400000 gives whole days since
            // signup, for example 172800000 ms becomes 2.
            long createdAt = currentUser.getCreatedAt().getTime();
            long gameAge = (System.currentTimeMillis() - createdAt) / 86400000L;
            if (params == null) {
                params = new HashMap<>();
            }
            params.put(P_GAME_AGE, "" + gameAge);
        }

        // This second null check is needed because without a current user the branch above never
        // creates the map.
        if (params == null) {
            params = new HashMap<>();
        }
        // Put after the caller's entries, so a caller-supplied platform or game age value is
        // overwritten.
        params.put(P_PLATFORM, "Android");

        // With timed false the start flag is ignored; with timed true, start true opens the timed
        // event and start false closes it.
        if (!timed) {
            FlurryAgent.logEvent(event, params);
        } else if (start) {
            FlurryAgent.logEvent(event + "Started", params, true);
        } else {
            FlurryAgent.endTimedEvent(event + "Started", params);
        }

        // The logged line shows the base name, not the suffixed one sent for timed events, with
        // the parameters serialized by Gson.
        L.d("Analytics", event + ": " + GSON.toJson(params) + ", timed: " + timed + ", start: " + start);
    }

    /**
     * Saves a StatsCalendarReminders row pointing at the promotion's region, event and the current
     * player, then logs a calendar event saying whether it came from a featured video.
     */
    public static void sendSetOpensOnEvent(Promotion promotion, boolean fromFeaturedVideo) {
        ParseObject object = new ParseObject("StatsCalendarReminders");
        // createWithoutData builds pointers from ids alone, so nothing is fetched before the save.
        object.put("region", ParseObject.createWithoutData("Region", promotion.getRegionId()));
        object.put("player", ParseObject.createWithoutData("Player", Settings.getPlayer().getParseId()));
        object.put("promotion", ParseObject.createWithoutData("Promotion", promotion.getParseId()));
        object.put("promotionEvent", ParseObject.createWithoutData("Event", promotion.getEventId()));
        // saveInBackground returns at once, so the analytics event below is logged whether or not
        // the save later succeeds.
        object.saveInBackground();

        // Parameter values here are strings, so the boolean is sent as yes or no.
        logEvent(E_PROMOTION_SET_OPENS_ON_CALENDAR_EVENT, MapBuilder.of(P_PROMOTION_ID, promotion.getParseId(), P_FROM_FEATURED_VIDEO, fromFeaturedVideo ? "yes" : "no"));
    }


    /**
     * Names for onboarding, tutorial and settings screens, logged through the same methods as the
     * constants above.
     */
    public static final String E_SELECT_AVATAR_SCREEN = "selectAvatarScreen";
    public static final String E_SELECT_USERNAME_SCREEN = "selectUsernameScreen";
    public static final String E_USERNAME_SELECTED = "usernameSelected";
    public static final String E_TUTORIAL_SCREEN = "tutorialScreen";
    public static final String E_TUTORIAL_WRONG_ANSWER = "tutorialWrongAnswer";
    public static final String E_TUTORIAL_TIMER_SCREEN = "tutorialTimerScreen";
    public static final String E_TUTORIAL_FINISHED = "tutorialFinished";
    public static final String E_SETTINGS_CHANGED = "settingsChanged";

    /**
     * Used by sendSetOpensOnEvent; a static final constant may be declared after the method that
     * reads it.
     */
    public static final String E_PROMOTION_SET_OPENS_ON_CALENDAR_EVENT = "promotionSetOpensOnCalendarEvent";
    public static final String E_PROMOTION_QUIZ_GAME = "promotionQuizGame";
    public static final String E_PROMOTION_QUIZ_GAME_RESULTS = "promotionQuizGameResults";
    public static final String E_PROMOTION_VIDEO_AD_WATCH = "promotionVideoAdWatch";
    public static final String E_PROMOTION_BONUS_GAME_FOR_AD_QUESTION = "promotionBonusGameForAdQuestion";
    public static final String E_PROMOTION_BONUS_GAME_FOR_AD_ANSWER = "promotionBonusGameForAdAnswer";
    public static final String E_PROMOTION_BONUS_GAME_FOR_AD_WATCH_FINISHED = "promotionBonusGameForAdWatchFinished";
    public static final String E_PROMOTION_STOP_VIDEO_WATCH = "promotionStopVideoAdWatch";
    public static final String E_VIDEO_AD_CLICK_THROUGH = "videoAdClickTrough";
    public static final String E_VIDEO_AD_WATCH = "videoAdWatch";

    public static final String E_ONBOARDING_STARTED = "onboardingStarted";
    public static final String E_ONBOARDING_QUESTION_ANSWERED = "onboardingQuestionAnswered";

    public static final String P_SECONDS = "seconds";
    public static final String P_ANSWER_COUNT = "answerCount";
    public static final String P_FROM_FEATURED_VIDEO = "fromFeaturedVideo";
    public static final String P_FULL_SCREEN = "fullScreen";
    public static final String P_VIDEO_AD_ID = "videoAdId";
    public static final String P_VIDEO_NAME = "videoName";
}
