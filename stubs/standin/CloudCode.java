// Part of the stand-in for the game's Parse server (see GameServer): the cloud functions the app
// calls, answered from the seed data and from what the app saved, in the result shapes the app's
// Cloud, ContentService, LeaderboardManager, SavePhoneTask, ImageUsageManager and UserService read.
// Every function answers {"data": ...}.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class CloudCode {
    static final String GENRE = "Genre";
    static final String LICENSE = "License";
    static final String EVENT = "LiveNationEvent";
    static final String WINNERS = "LiveNationWinners";
    static final String VENUE = "Venue";
    static final String VIDEO_AD = "VideoAd";
    static final String PROMOTION = "LiveNationPromotion";
    static final String DISCOUNT = "Discount";
    static final String REGION = "Region";
    static final String QUESTION = "LiveNationQuestions";
    static final String ANSWER_STATS = "LiveNationAnswerStats";
    static final String PLAYER = "Player";
    static final String SCORE = "PromotionLeaderboard";
    static final int GAMES = 8;
    static final int QUIZ_SIZE = 20;
    static final int TOP_BATCH = 10;

    private final GameServer mServer;

    CloudCode(GameServer server) {
        mServer = server;
    }

    /** Gives each seeded question its (empty) answer statistics object, "answerStats". */
    static void prepareSeed(GameServer server, Date loaded) {
        for (GameServer.Obj q : server.table(QUESTION).values()) {
            if (q.fields.containsKey("answerStats")) continue;
            GameServer.Obj stats = new GameServer.Obj(ANSWER_STATS, "st" + q.objectId);
            stats.createdAt = loaded;
            stats.updatedAt = loaded;
            stats.fields.put("question", q.pointer());
            server.table(ANSWER_STATS).put(stats.objectId, stats);
            q.fields.put("answerStats", stats.pointer());
        }
    }

    Object call(GameServer.Obj user, String name, Map<String, Object> p) throws GameServer.ServerException {
        Object data;
        switch (name) {
            case "serverTime": data = serverTime(); break;
            case "updateContent": data = updateContent(p); break;
            case "getQuestionsForEvent": data = questionsForEvent(user, p); break;
            case "saveGameScore": data = saveGameScore(p); break;
            case "getLeaderboardRecords": data = leaderboardRecords(p); break;
            case "getPlayerWithPhoneNumber": data = playerWithPhoneNumber(user, p); break;
            case "saveGettyReportingNumbers": data = saveGettyNumbers(p); break;
            case "shortCodeAppLaunch": data = shortCodeAppLaunch(p); break;
            case "canCreateUser": data = canCreateUser(); break;
            case "incrementCreatedUserCounter": data = incrementCreatedUserCounter(); break;
            case "isEmailTaken": data = isEmailTaken(user, p); break;
            case "sendInviteCode": data = sendInviteCode(user, p); break;
            case "requestTbaNotification": data = requestTbaNotification(user, p); break;
            default: throw new GameServer.ServerException(141, "Invalid function: \"" + name + "\"");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }

    // region helpers

    private static GameServer.ServerException error(String message) {
        return new GameServer.ServerException(141, message);
    }

    private static String str(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v == null ? null : v.toString();
    }

    private static int toInt(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null ? 0 : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    private GameServer.Obj playerOf(GameServer.Obj user) {
        return user == null ? null : mServer.lookup(user.fields.get("player"), PLAYER);
    }

    private Map<String, Object> set(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    // endregion

    private Object serverTime() {
        Map<String, Object> d = new HashMap<>();
        d.put("t", new Date());
        d.put("g", String.valueOf(mServer.setting("defaultGenre")));
        d.put("av", String.valueOf(mServer.setting("appVersion")));
        if (mServer.setting("scoreRules") != null) d.put("s", mServer.setting("scoreRules").toString());
        return d;
    }

    /** What changed after "timestamp" (unix seconds), one list per kind of content. */
    private Object updateContent(Map<String, Object> p) {
        Date now = new Date();
        long since = p.get("timestamp") instanceof Number ? ((Number) p.get("timestamp")).longValue() * 1000L : 0L;
        String[][] lists = {{"g", GENRE}, {"l", LICENSE}, {"ln", EVENT}, {"lw", WINNERS}, {"v", VENUE},
                {"va", VIDEO_AD}, {"lp", PROMOTION}, {"d", DISCOUNT}, {"r2", REGION}};
        Map<String, Object> d = new HashMap<>();
        for (String[] l : lists) {
            List<Object> changed = new ArrayList<>();
            for (GameServer.Obj o : mServer.table(l[1]).values()) {
                if (o.updatedAt.getTime() <= since) continue;
                GameServer.Obj c = mServer.copyOut(o, null);
                if ("r2".equals(l[0])) {
                    // Regions go as plain maps with their id under "objectId".
                    Map<String, Object> m = new HashMap<>(c.fields);
                    m.put("objectId", c.objectId);
                    changed.add(m);
                } else {
                    changed.add(c);
                }
            }
            d.put(l[0], changed);
        }
        d.put("s", now);
        d.put("m", Boolean.FALSE);
        return d;
    }

    /** 20 questions of the promotion's game (its event's genre, or the genre asked for), with statistics. */
    private Object questionsForEvent(GameServer.Obj user, Map<String, Object> p) throws GameServer.ServerException {
        String promotionId = str(p, "promotionId");
        GameServer.Obj promotion = mServer.table(PROMOTION).get(promotionId);
        if (promotion == null) throw error("Unknown promotion " + promotionId);
        GameServer.Obj event = mServer.table(EVENT).get(String.valueOf(promotion.fields.get("eventId")));
        String wanted = str(p, "genreTitle");
        String genreId = null;
        for (GameServer.Obj g : mServer.table(GENRE).values()) {
            if (wanted != null && (wanted.equals(g.objectId) || wanted.equalsIgnoreCase(String.valueOf(g.fields.get("title"))))) genreId = g.objectId;
        }
        if (genreId == null && event != null && event.fields.get("genreIds") instanceof List && !((List<?>) event.fields.get("genreIds")).isEmpty()) {
            genreId = String.valueOf(((List<?>) event.fields.get("genreIds")).get(0));
        }
        List<GameServer.Obj> pool = new ArrayList<>();
        List<GameServer.Obj> others = new ArrayList<>();
        for (GameServer.Obj q : mServer.table(QUESTION).values()) {
            if (Boolean.FALSE.equals(q.fields.get("isLive"))) continue;
            (GameServer.same(q.fields.get("genre"), genreId) ? pool : others).add(q);
        }
        // Each game of a promotion gets its own order of the genre's questions.
        Random random = new Random((promotionId + "/" + toInt(p.get("gameType"))).hashCode());
        Collections.shuffle(pool, random);
        Collections.shuffle(others, random);
        pool.addAll(others);
        List<Object> questions = new ArrayList<>();
        for (GameServer.Obj q : pool.subList(0, Math.min(QUIZ_SIZE, pool.size()))) {
            questions.add(mServer.copyOut(q, List.of("answerStats")));
        }
        // Help for new players: training wheels for the first game, balanced for the next two.
        int played = 0;
        GameServer.Obj player = playerOf(user);
        if (player != null) {
            for (GameServer.Obj row : mServer.table(SCORE).values()) {
                if (!player.pointer().equals(row.fields.get("player"))) continue;
                for (int i = 0; i < GAMES; i++) if (toInt(row.fields.get("d" + i)) > 0) played++;
            }
        }
        Map<String, Object> d = new HashMap<>();
        d.put("q", questions);
        d.put("h", played == 0 ? 2 : played < 3 ? 1 : 0);
        return d;
    }

    private GameServer.Obj scoreRow(String promotionId, GameServer.Pointer player) {
        for (GameServer.Obj row : mServer.table(SCORE).values()) {
            if (promotionId.equals(row.fields.get("promotionId")) && player.equals(row.fields.get("player"))) return row;
        }
        return null;
    }

    /** Stores a game's score and answers on the player's row of the promotion and counts the answers. */
    private Object saveGameScore(Map<String, Object> p) throws GameServer.ServerException {
        String promotionId = str(p, "promotionId");
        GameServer.Obj promotion = mServer.table(PROMOTION).get(promotionId);
        GameServer.Obj player = mServer.table(PLAYER).get(String.valueOf(str(p, "playerId")));
        if (promotion == null || player == null) throw error("Unknown promotion or player");
        int game = toInt(p.get("gameType"));
        if (game < 0 || game >= GAMES) throw error("Unknown game type " + game);
        int score = toInt(p.get("score"));
        long answers = Long.parseLong(String.valueOf(p.get("answerValue")).trim());
        GameServer.Obj row = scoreRow(promotionId, player.pointer());
        Map<String, Object> ch = new LinkedHashMap<>();
        if (row == null) {
            ch.put("player", player.pointer());
            ch.put("promotion", promotion.pointer());
            ch.put("promotionId", promotionId);
        }
        Map<String, Object> fields = row == null ? new HashMap<>() : row.fields;
        int previous = toInt(fields.get("d" + game));
        if (previous > 0) {
            ch.put("replayCount", toInt(fields.get("replayCount")) + 1);
            ch.put("replayedAt", new Date());
        }
        List<Object> times = new ArrayList<>();
        if (p.get("answerTimestampArray") instanceof Collection) {
            for (Object t : (Collection<?>) p.get("answerTimestampArray")) times.add(toInt(t));
        }
        if (row == null || score >= previous) {
            ch.put("d" + game, score);
            ch.put("d" + game + "a", answers);
            String order = str(p, "orderString");
            ch.put("d" + game + "o", order == null || order.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(order.split("\\|"))));
            ch.put("d" + game + "t", times);
            if (times.size() >= QUIZ_SIZE) {
                int duration = (Integer) times.get(QUIZ_SIZE - 1);
                if (!fields.containsKey("recordGameDuration") || duration < toInt(fields.get("recordGameDuration"))) ch.put("recordGameDuration", duration);
            }
        }
        int total = 0;
        for (int i = 0; i < GAMES; i++) total += ch.containsKey("d" + i) ? toInt(ch.get("d" + i)) : toInt(fields.get("d" + i));
        ch.put("score", total);
        row = mServer.write(SCORE, row == null ? null : row.objectId, ch);
        countAnswers(p.get("answerStatsArray"), answers);
        countGenreGame(promotion, player);
        Map<String, Object> d = new HashMap<>();
        d.put("score", total);
        d.put("rowId", row.objectId);
        return d;
    }

    /** Counts the game on the player's user, per genre of the promotion's event ("genreGameCounts"). */
    private void countGenreGame(GameServer.Obj promotion, GameServer.Obj player) throws GameServer.ServerException {
        GameServer.Obj event = mServer.table(EVENT).get(String.valueOf(promotion.fields.get("eventId")));
        GameServer.Obj user = mServer.findUser("player", player.pointer(), null);
        if (event == null || user == null || !(event.fields.get("genreIds") instanceof List)) return;
        Map<String, Object> counts = user.fields.get("genreGameCounts") instanceof Map
                ? new LinkedHashMap<>((Map<String, Object>) user.fields.get("genreGameCounts")) : new LinkedHashMap<>();
        for (Object g : (List<?>) event.fields.get("genreIds")) counts.put(String.valueOf(g), toInt(counts.get(String.valueOf(g))) + 1);
        mServer.write(GameServer.USER_CLASS, user.objectId, set("genreGameCounts", counts));
    }

    /**
     * Each entry names the statistics object (a value equal to its id) and the answer shown (a value
     * like "t3" or "f1", 1-based); right or wrong comes from the entry's "correct" value if it has one,
     * else from the answer bits (after the leading marker bit, in quiz order).
     */
    private void countAnswers(Object list, long answerBits) throws GameServer.ServerException {
        if (!(list instanceof List)) return;
        String bits = Long.toBinaryString(answerBits);
        List<?> entries = (List<?>) list;
        for (int k = 0; k < entries.size(); k++) {
            if (!(entries.get(k) instanceof Map)) continue;
            Map<?, ?> entry = (Map<?, ?>) entries.get(k);
            GameServer.Obj stats = null;
            String answer = null;
            for (Object v : entry.values()) {
                String s = String.valueOf(v);
                if (mServer.table(ANSWER_STATS).containsKey(s)) stats = mServer.table(ANSWER_STATS).get(s);
                else if (s.matches("[tf]\\d+")) answer = s;
            }
            if (stats == null || answer == null) continue;
            boolean right = entry.containsKey("correct") ? truth(entry.get("correct"))
                    : k + 1 < bits.length() && bits.charAt(k + 1) == '1';
            String key = answer.charAt(0) + String.valueOf(Integer.parseInt(answer.substring(1)) - 1) + (right ? "r" : "w");
            mServer.write(ANSWER_STATS, stats.objectId, set(key, toInt(stats.fields.get(key)) + 1));
        }
    }

    /** The promotion's rows ranked by score (then the faster record, then the earlier): top batch, the player's surroundings, friends. */
    private Object leaderboardRecords(Map<String, Object> p) {
        String promotionId = str(p, "promotionId");
        String playerId = str(p, "playerId");
        List<GameServer.Obj> rows = new ArrayList<>();
        for (GameServer.Obj row : mServer.table(SCORE).values()) {
            if (String.valueOf(promotionId).equals(row.fields.get("promotionId"))) rows.add(row);
        }
        rows.sort((a, b) -> {
            int c = Integer.compare(toInt(b.fields.get("score")), toInt(a.fields.get("score")));
            if (c == 0) c = Integer.compare(a.fields.containsKey("recordGameDuration") ? toInt(a.fields.get("recordGameDuration")) : Integer.MAX_VALUE,
                    b.fields.containsKey("recordGameDuration") ? toInt(b.fields.get("recordGameDuration")) : Integer.MAX_VALUE);
            return c != 0 ? c : a.updatedAt.compareTo(b.updatedAt);
        });
        int me = -1;
        for (int i = 0; i < rows.size(); i++) {
            GameServer.Pointer pl = (GameServer.Pointer) rows.get(i).fields.get("player");
            if (pl != null && pl.objectId.equals(playerId)) me = i;
        }
        boolean[] shown = new boolean[rows.size()];
        for (int i = 0; i < Math.min(TOP_BATCH, rows.size()); i++) shown[i] = true;
        if (me >= 0) for (int i = Math.max(0, me - 2); i <= Math.min(rows.size() - 1, me + 2); i++) shown[i] = true;
        if (p.get("friendsArray") instanceof Collection) {
            Collection<?> friends = (Collection<?>) p.get("friendsArray");
            for (int i = 0; i < rows.size(); i++) {
                GameServer.Pointer pl = (GameServer.Pointer) rows.get(i).fields.get("player");
                if (pl != null && friends.contains(pl.objectId)) shown[i] = true;
            }
        }
        List<Object> fragments = new ArrayList<>();
        List<Object> current = null;
        for (int i = 0; i < rows.size(); i++) {
            if (!shown[i]) {
                current = null;
                continue;
            }
            if (current == null) {
                current = new ArrayList<>();
                Map<String, Object> fragment = new HashMap<>();
                fragment.put("startingPosition", i + 1);
                fragment.put("rowsArray", current);
                fragments.add(fragment);
            }
            current.add(mServer.copyOut(rows.get(i), List.of("player")));
        }
        Map<String, Object> d = new HashMap<>();
        d.put("frag", fragments);
        d.put("tb", TOP_BATCH);
        d.put("po", me >= 0 ? me + 1 : rows.size() + 1);
        if (me >= 0) d.put("me", mServer.copyOut(rows.get(me), List.of("player")));
        return d;
    }

    /** The player (other than the asking one) whose user has this phone number, under "p". */
    private Object playerWithPhoneNumber(GameServer.Obj user, Map<String, Object> p) {
        String phone = str(p, "phoneNumber");
        Map<String, Object> d = new HashMap<>();
        GameServer.Obj other = phone == null ? null : mServer.findUser("phoneNumber", phone, user == null ? null : user.objectId);
        GameServer.Obj player = playerOf(other);
        if (other != null) d.put("p", player != null ? mServer.copyOut(player, null) : mServer.copyOut(other, null));
        return d;
    }

    /** Adds the reported image usage counts (the app sends day "yyyy-MM-dd" -> images shown) to each day's total. */
    private Object saveGettyNumbers(Map<String, Object> p) throws GameServer.ServerException {
        if (!(p.get("usageData") instanceof Map)) throw error("usageData missing");
        int assets = 0;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) p.get("usageData")).entrySet()) {
            String day = String.valueOf(e.getKey());
            GameServer.Obj row = null;
            for (GameServer.Obj o : mServer.table("GettyReporting").values()) if (day.equals(o.fields.get("day"))) row = o;
            Map<String, Object> ch = new LinkedHashMap<>();
            ch.put("day", day);
            ch.put("count", (row == null ? 0 : toInt(row.fields.get("count"))) + toInt(e.getValue()));
            ch.put("lastReportedAt", new Date());
            mServer.write("GettyReporting", row == null ? null : row.objectId, ch);
            assets++;
        }
        return set("assets", assets);
    }

    private Object shortCodeAppLaunch(Map<String, Object> p) throws GameServer.ServerException {
        Map<String, Object> ch = new LinkedHashMap<>();
        ch.put("statId", str(p, "generatedStatId"));
        ch.put("player", new GameServer.Pointer(PLAYER, String.valueOf(str(p, "playerId"))));
        return set("id", mServer.write("StatsShortCodeLaunch", null, ch).objectId);
    }

    // region what UserService asks

    private int createdUsers() {
        Object counter = mServer.table("Counter").get("createdUsers") == null ? null
                : mServer.table("Counter").get("createdUsers").fields.get("count");
        return counter == null ? mServer.table(PLAYER).size() : toInt(counter);
    }

    /** "canCreate": whether one more user may be made under the user limit; "c" made so far, "l" the limit. */
    private Object canCreateUser() {
        int limit = toInt(mServer.setting("userLimit"));
        Map<String, Object> d = new HashMap<>();
        d.put("c", createdUsers());
        d.put("l", limit);
        d.put("canCreate", limit <= 0 || createdUsers() < limit);
        return d;
    }

    private Object incrementCreatedUserCounter() throws GameServer.ServerException {
        boolean counted = mServer.table("Counter").containsKey("createdUsers");
        // Without a counter row the count is the Player table's, which already holds the new player.
        int count = counted ? createdUsers() + 1 : createdUsers();
        if (!counted) {
            GameServer.Obj c = new GameServer.Obj("Counter", "createdUsers");
            c.createdAt = new Date();
            mServer.table("Counter").put(c.objectId, c);
        }
        mServer.write("Counter", "createdUsers", set("count", count));
        return set("c", count);
    }

    private Object isEmailTaken(GameServer.Obj user, Map<String, Object> p) {
        String email = str(p, "email");
        return set("taken", email != null && mServer.findUser("email", email, user == null ? null : user.objectId) != null);
    }

    /**
     * An invite code is another player's shareId or a seeded code; the asking player keeps it as
     * "inviteId" and gets that player as referrer ("referalPlayer"). "result": SUCCESS, NOT_FOUND or OWN_CODE.
     */
    private Object sendInviteCode(GameServer.Obj user, Map<String, Object> p) throws GameServer.ServerException {
        String code = str(p, "code");
        GameServer.Obj player = p.get("playerId") != null ? mServer.table(PLAYER).get(str(p, "playerId")) : playerOf(user);
        if (code == null || player == null) throw error("code and player needed");
        Map<String, Object> d = new HashMap<>();
        GameServer.Obj referrer = null;
        for (GameServer.Obj o : mServer.table(PLAYER).values()) {
            if (code.equalsIgnoreCase(String.valueOf(o.fields.get("shareId")))) referrer = o;
        }
        Object seeded = mServer.setting("inviteCodes");
        boolean seededCode = seeded instanceof List && ((List<?>) seeded).stream().anyMatch(c -> code.equalsIgnoreCase(String.valueOf(c)));
        if (referrer == player) {
            d.put("result", "OWN_CODE");
            return d;
        }
        if (referrer == null && !seededCode) {
            d.put("result", "NOT_FOUND");
            return d;
        }
        Map<String, Object> ch = new LinkedHashMap<>();
        ch.put("inviteId", code);
        if (referrer != null) {
            ch.put("referalPlayer", referrer.pointer());
            ch.put("referalTicketsClaimed", false);
        }
        mServer.write(PLAYER, player.objectId, ch);
        d.put("result", "SUCCESS");
        return d;
    }

    /** Keeps the player's request to be told when the TBA promotion gets its date; a second one is an error. */
    private Object requestTbaNotification(GameServer.Obj user, Map<String, Object> p) throws GameServer.ServerException {
        String promotionId = str(p, "promotionId");
        GameServer.Obj player = p.get("playerId") != null ? mServer.table(PLAYER).get(str(p, "playerId")) : playerOf(user);
        if (promotionId == null || player == null || !mServer.table(PROMOTION).containsKey(promotionId)) throw error("promotion and player needed");
        for (GameServer.Obj o : mServer.table("TbaNotificationRequest").values()) {
            if (promotionId.equals(o.fields.get("promotionId")) && player.pointer().equals(o.fields.get("player"))) {
                throw error("Notification request already exists");
            }
        }
        Map<String, Object> ch = new LinkedHashMap<>();
        ch.put("promotionId", promotionId);
        ch.put("player", player.pointer());
        return set("id", mServer.write("TbaNotificationRequest", null, ch).objectId);
    }

    // endregion
}
