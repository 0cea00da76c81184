// Stand-in for the game's Parse server, running in the same process: it keeps classes of objects
// and users (seeded from standin/seed.json, what the app saves is kept in a file under the data
// directory the app gives, so a restart keeps it), runs queries, authenticates users and answers
// the cloud functions (CloudCode). The Parse SDK stand-in in com.parse hands every call to it.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * GameServer is a single shared instance from get(), and every public method is synchronized on
 * it. Reads go through table(), and answers are copies made by copyOut(). Each write, delete, new
 * session and logout rewrites the whole state file through persist(). That only happens after
 * setDataDir has given a file; until then, changes live only in memory.
 */
public class GameServer {
    public static final String USER_CLASS = "_User";
    /** Marks a key the client removed. */
    public static final Object DELETE = new Object();

    private static GameServer sInstance;

    /** A reference to an object of a class. */
    public static final class Pointer {
        public final String className;
        public final String objectId;

        public Pointer(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Pointer && ((Pointer) o).className.equals(className) && ((Pointer) o).objectId.equals(objectId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(className, objectId);
        }
    }

    /** A stored object, or a copy of one handed out (then pointers named by include are Objs). */
    public static final class Obj {
        public final String className;
        public final String objectId;
        public Date createdAt;
        public Date updatedAt;
        public final Map<String, Object> fields = new LinkedHashMap<>();

        public Obj(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }

        Pointer pointer() {
            return new Pointer(className, objectId);
        }
    }

    /** An error answered by the server; code as Parse's error codes. */
    public static class ServerException extends Exception {
        public final int code;

        public ServerException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One query constraint: op is eq (an array field: contains), in, lt. */
    public static final class Condition {
        final String key;
        final String op;
        final Object value;

        public Condition(String key, String op, Object value) {
            this.key = key;
            this.op = op;
            this.value = value;
        }
    }

    private final Map<String, Map<String, Obj>> mClasses = new HashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();
    /** Ids ("class/id") of objects the app wrote; only these go to the saved-state file. */
    private final Set<String> mWritten = new HashSet<>();
    private final Map<String, Object> mSettings = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final CloudCode mCloud;
    private File mStateFile;

    public static synchronized GameServer get() {
        if (sInstance == null) sInstance = new GameServer();
        return sInstance;
    }

    private GameServer() {
        mCloud = new CloudCode(this);
        loadSeed();
    }

    // region seed and saved state

    private void loadSeed() {
        try (InputStream in = openSeed(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            long now = System.currentTimeMillis();
            Date loaded = new Date(now);
            Object settings = StandInJson.decode(root.get("settings"), now);
            if (settings instanceof Map) mSettings.putAll((Map<String, Object>) settings);
            for (Map.Entry<String, JsonElement> cls : root.getAsJsonObject("classes").entrySet()) {
                for (Object o : (List<Object>) StandInJson.decode(cls.getValue(), now)) {
                    Map<String, Object> m = (Map<String, Object>) o;
                    Obj obj = new Obj(cls.getKey(), (String) m.remove("objectId"));
                    obj.createdAt = loaded;
                    obj.updatedAt = loaded;
                    obj.fields.putAll(m);
                    if (m.containsKey("password")) obj.fields.put("_hashedPassword", hash((String) obj.fields.remove("password")));
                    table(cls.getKey()).put(obj.objectId, obj);
                }
            }
            CloudCode.prepareSeed(this, loaded);
        } catch (Exception e) {
            throw new IllegalStateException("game-server stand-in: cannot read standin/seed.json", e);
        }
    }

    private InputStream openSeed() throws Exception {
        InputStream in = GameServer.class.getClassLoader().getResourceAsStream("standin/seed.json");
        if (in != null) return in;
        for (String p : new String[] {"stubs/standin/seed.json", "../stubs/standin/seed.json"}) {
            if (new File(p).isFile()) return new FileInputStream(p);
        }
        throw new IllegalStateException("standin/seed.json not found on the classpath");
    }

    /**
     * Keeps what the app writes in dir/gameserver-state.json and reads back what a former run kept
     * there; another dir than the last one starts again from the seed.
     */
    public synchronized void setDataDir(File dir) {
        File file = new File(dir, "gameserver-state.json");
        if (file.equals(mStateFile)) return;
        if (mStateFile != null) {
            // Another app data dir (a new app in the same process, as in tests): start from the seed.
            mClasses.clear();
            mSessions.clear();
            mWritten.clear();
            mSettings.clear();
            loadSeed();
        }
        mStateFile = file;
        if (!file.isFile()) {
            persist();
            return;
        }
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("objects")) {
                Map<String, Object> m = (Map<String, Object>) StandInJson.decode(e, 0);
                Obj obj = new Obj((String) m.remove("className"), (String) m.remove("objectId"));
                obj.createdAt = (Date) m.remove("createdAt");
                obj.updatedAt = (Date) m.remove("updatedAt");
                obj.fields.putAll((Map<String, Object>) m.remove("fields"));
                table(obj.className).put(obj.objectId, obj);
                mWritten.add(obj.className + "/" + obj.objectId);
            }
            mSessions.putAll((Map<String, String>) (Map) StandInJson.decode(root.get("sessions"), 0));
        } catch (Exception e) {
            throw new IllegalStateException("game-server stand-in: cannot read " + file, e);
        }
    }

    private void persist() {
        if (mStateFile == null) return;
        List<Object> objects = new ArrayList<>();
        for (String key : mWritten) {
            String[] parts = key.split("/", 2);
            Obj o = table(parts[0]).get(parts[1]);
            if (o == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("className", o.className);
            m.put("objectId", o.objectId);
            m.put("createdAt", o.createdAt);
            m.put("updatedAt", o.updatedAt);
            m.put("fields", o.fields);
            objects.add(m);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("objects", objects);
        root.put("sessions", mSessions);
        mStateFile.getParentFile().mkdirs();
        File tmp = new File(mStateFile.getPath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            w.write(StandInJson.encode(root).toString());
        } catch (Exception e) {
            throw new IllegalStateException("game-server stand-in: cannot write " + tmp, e);
        }
        if (!tmp.renameTo(mStateFile)) throw new IllegalStateException("cannot replace " + mStateFile);
    }

    // endregion

    // region storage used by the cloud code

    Map<String, Obj> table(String className) {
        return mClasses.computeIfAbsent(className, k -> new LinkedHashMap<>());
    }

    Object setting(String key) {
        return mSettings.get(key);
    }

    Obj lookup(Object pointerOrId, String className) {
        if (pointerOrId instanceof Pointer) return table(((Pointer) pointerOrId).className).get(((Pointer) pointerOrId).objectId);
        if (pointerOrId instanceof Obj) return table(((Obj) pointerOrId).className).get(((Obj) pointerOrId).objectId);
        return pointerOrId == null ? null : table(className).get(pointerOrId.toString());
    }

    String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(chars.charAt(mRandom.nextInt(chars.length())));
        return sb.toString();
    }

    /** Creates or changes a stored object and keeps it in the saved state. */
    Obj write(String className, String objectId, Map<String, Object> changes) throws ServerException {
        Obj obj;
        Date now = new Date();
        if (objectId == null) {
            obj = new Obj(className, newId());
            obj.createdAt = now;
            table(className).put(obj.objectId, obj);
        } else {
            obj = table(className).get(objectId);
            if (obj == null) throw new ServerException(101, "Object not found: " + className + " " + objectId);
        }
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            if (e.getValue() == DELETE) obj.fields.remove(e.getKey());
            else obj.fields.put(e.getKey(), e.getValue());
        }
        obj.updatedAt = now;
        mWritten.add(className + "/" + obj.objectId);
        persist();
        return obj;
    }

    /** A copy for the client: hidden keys left out, pointers under the include keys resolved. */
    Obj copyOut(Obj o, Collection<String> include) {
        Obj c = new Obj(o.className, o.objectId);
        c.createdAt = o.createdAt;
        c.updatedAt = o.updatedAt;
        for (Map.Entry<String, Object> e : o.fields.entrySet()) {
            if (e.getKey().startsWith("_")) continue;
            Object v = copyValue(e.getValue());
            if (include != null && include.contains(e.getKey()) && v instanceof Pointer) {
                Obj target = lookup(v, null);
                if (target != null) v = copyOut(target, null);
            }
            c.fields.put(e.getKey(), v);
        }
        return c;
    }

    static Object copyValue(Object v) {
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) l.add(copyValue(x));
            return l;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), copyValue(e.getValue()));
            return m;
        }
        return v;
    }

    Obj userForSession(String sessionToken) {
        String id = sessionToken == null ? null : mSessions.get(sessionToken);
        return id == null ? null : table(USER_CLASS).get(id);
    }

    // endregion

    // region objects

    public synchronized Obj save(String sessionToken, String className, String objectId, Map<String, Object> changes) throws ServerException {
        // Only the user class is checked against the session. Objects of other classes are written
        // with no ACL or class-permission check, where Parse Server enforces both.
        if (USER_CLASS.equals(className)) {
            Obj user = userForSession(sessionToken);
            if (objectId == null || user == null || !user.objectId.equals(objectId)) {
                throw new ServerException(206, "A user can only be saved by its own session");
            }
            Object name = changes.get("username");
            if (name instanceof String && findUser("username", name, objectId) != null) {
                throw new ServerException(202, "Account already exists for this username.");
            }
            Object email = changes.get("email");
            if (email instanceof String && findUser("email", email, objectId) != null) {
                throw new ServerException(203, "Account already exists for this email address.");
            }
            changes = new LinkedHashMap<>(changes);
            // No mail here: an address the player saves counts as verified, as if the mailed link was
            // followed; one that a Facebook sign-in brings (saved with the facebookId) waits for the player.
            if (email instanceof String) changes.put("emailVerified", !changes.containsKey("facebookId"));
            if (changes.containsKey("password")) {
                changes.put("_hashedPassword", hash(String.valueOf(changes.remove("password"))));
            }
        }
        return copyOut(write(className, objectId, changes), null);
    }

    public synchronized Obj fetch(String sessionToken, String className, String objectId, Collection<String> include) throws ServerException {
        Obj o = table(className).get(objectId);
        if (o == null) throw new ServerException(101, "Object not found: " + className + " " + objectId);
        return copyOut(o, include);
    }

    /**
     * Deleting ignores the session and ACLs, and an id that is not stored gives no error. Parse
     * Server answers 101 for a missing object.
     */
    public synchronized void delete(String sessionToken, String className, String objectId) {
        table(className).remove(objectId);
        persist();
    }

    public synchronized List<Obj> find(String sessionToken, String className, List<Condition> where,
                                       List<String> order, int limit, int skip, Collection<String> include) {
        List<Obj> matches = new ArrayList<>();
        for (Obj o : table(className).values()) {
            if (matches(o, where)) matches.add(o);
        }
        if (order != null && !order.isEmpty()) matches.sort(comparator(order));
        List<Obj> result = new ArrayList<>();
        // A negative limit returns every match, where Parse Server caps an unset limit at 100. The
        // session token is unused, so no ACL filters the results.
        for (int i = Math.max(0, skip); i < matches.size() && (limit < 0 || result.size() < limit); i++) {
            result.add(copyOut(matches.get(i), include));
        }
        return result;
    }

    public synchronized int count(String sessionToken, String className, List<Condition> where) {
        int n = 0;
        for (Obj o : table(className).values()) if (matches(o, where)) n++;
        return n;
    }

    static Object fieldOf(Obj o, String key) {
        switch (key) {
            case "objectId": return o.objectId;
            case "createdAt": return o.createdAt;
            case "updatedAt": return o.updatedAt;
            default: return o.fields.get(key);
        }
    }

    private static boolean matches(Obj o, List<Condition> where) {
        if (where == null) return true;
        for (Condition c : where) {
            Object v = fieldOf(o, c.key);
            boolean ok;
            switch (c.op) {
                case "eq": ok = equalOrContains(v, c.value); break;
                case "in": ok = anyEqual(v, (Collection<?>) c.value); break;
                case "lt": ok = compare(v, c.value) != null && compare(v, c.value) < 0; break;
                // Only these three operators exist here. Any other, such as the greater-than or
                // not-equal ones that Parse Server accepts, throws IllegalArgumentException
                // instead of coming back as a server error.
                default: throw new IllegalArgumentException("unknown constraint " + c.op);
            }
            if (!ok) return false;
        }
        return true;
    }

    private static boolean anyEqual(Object v, Collection<?> values) {
        for (Object x : values) if (equalOrContains(v, x)) return true;
        return false;
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }

    /** Parse's equality: an array field matches when it holds the value. */
    private static boolean equalOrContains(Object v, Object value) {
        if (v instanceof List && !(value instanceof List)) {
            for (Object x : (List<?>) v) if (same(x, value)) return true;
            return false;
        }
        return same(v, value);
    }

    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        return null;
    }

    private static Comparator<Obj> comparator(List<String> order) {
        return (x, y) -> {
            for (String key : order) {
                boolean desc = key.startsWith("-");
                String k = desc ? key.substring(1) : key;
                Object a = fieldOf(x, k);
                Object b = fieldOf(y, k);
                int c;
                if (a == null || b == null) c = a == null ? (b == null ? 0 : -1) : 1;
                else {
                    Integer cmp = compare(a, b);
                    c = cmp == null ? 0 : cmp;
                }
                if (c != 0) return desc ? -c : c;
            }
            return 0;
        };
    }

    // endregion

    // region users

    static String hash(String password) {
        try {
            // Passwords are hashed with SHA-256 and one fixed salt shared by all users, where
            // Parse Server stores a bcrypt hash.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(("standin-salt:" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Obj findUser(String key, Object value, String exceptId) {
        for (Obj u : table(USER_CLASS).values()) {
            Object v = u.fields.get(key);
            boolean match = v instanceof String && value instanceof String
                    ? ((String) v).equalsIgnoreCase((String) value) : same(v, value);
            if (match && (exceptId == null || !exceptId.equals(u.objectId))) return u;
        }
        return null;
    }

    private Obj session(Obj user) {
        String token = "r:" + newId() + newId();
        // Tokens stay valid until logOut removes them. Parse Server gives sessions a limited
        // length.
        mSessions.put(token, user.objectId);
        persist();
        Obj c = copyOut(user, null);
        c.fields.put("sessionToken", token);
        return c;
    }

    public synchronized Obj signUp(String sessionToken, Map<String, Object> fields) throws ServerException {
        Object username = fields.get("username");
        Object password = fields.get("password");
        if (!(username instanceof String) || ((String) username).isEmpty()) throw new ServerException(200, "Username is missing");
        if (!(password instanceof String) || ((String) password).isEmpty()) throw new ServerException(201, "Password is missing");
        Obj current = userForSession(sessionToken);
        String exceptId = current == null ? null : current.objectId;
        if (findUser("username", username, exceptId) != null) throw new ServerException(202, "Account already exists for this username.");
        Object email = fields.get("email");
        if (email instanceof String && findUser("email", email, exceptId) != null) throw new ServerException(203, "Account already exists for this email address.");
        Map<String, Object> changes = new LinkedHashMap<>(fields);
        changes.remove("password");
        changes.put("_hashedPassword", hash((String) password));
        // An anonymous user who signs up keeps its object and becomes a real account.
        if (current != null && current.fields.get("authData") instanceof Map
                && ((Map<?, ?>) current.fields.get("authData")).containsKey("anonymous")) {
            changes.put("authData", DELETE);
            return session(write(USER_CLASS, current.objectId, changes));
        }
        return session(write(USER_CLASS, null, changes));
    }

    public synchronized Obj logIn(String username, String password) throws ServerException {
        Obj u = findUser("username", username, null);
        if (u == null || password == null || !hash(password).equals(u.fields.get("_hashedPassword"))) {
            throw new ServerException(101, "Invalid username/password.");
        }
        return session(u);
    }

    /** Signs in the user linked to the given third-party id (anonymous, facebook), making one if none is. */
    public synchronized Obj logInWith(String provider, Map<String, Object> authData) throws ServerException {
        // The auth data is not checked with the provider, so any id signs in. Parse Server
        // validates a Facebook access token before accepting it.
        Object id = authData.get("id");
        for (Obj u : table(USER_CLASS).values()) {
            Object a = u.fields.get("authData");
            if (a instanceof Map && ((Map<?, ?>) a).get(provider) instanceof Map
                    && Objects.equals(((Map<?, ?>) ((Map<?, ?>) a).get(provider)).get("id"), id)) {
                return session(u);
            }
        }
        Map<String, Object> changes = new LinkedHashMap<>();
        Map<String, Object> a = new LinkedHashMap<>();
        a.put(provider, new LinkedHashMap<>(authData));
        changes.put("authData", a);
        changes.put("username", newId() + newId());
        return session(write(USER_CLASS, null, changes));
    }

    /** Links a third-party id to the signed-in user. */
    public synchronized Obj link(String sessionToken, String provider, Map<String, Object> authData) throws ServerException {
        Obj u = userForSession(sessionToken);
        if (u == null) throw new ServerException(209, "Invalid session token");
        for (Obj other : table(USER_CLASS).values()) {
            Object oa = other.fields.get("authData");
            if (other != u && oa instanceof Map && ((Map<?, ?>) oa).get(provider) instanceof Map
                    && Objects.equals(((Map<?, ?>) ((Map<?, ?>) oa).get(provider)).get("id"), authData.get("id"))) {
                throw new ServerException(208, "This " + provider + " account is already linked to another user.");
            }
        }
        Map<String, Object> a = u.fields.get("authData") instanceof Map
                ? new LinkedHashMap<>((Map<String, Object>) u.fields.get("authData")) : new LinkedHashMap<>();
        a.put(provider, new LinkedHashMap<>(authData));
        Map<String, Object> changes = new LinkedHashMap<>();
        changes.put("authData", a);
        return copyOut(write(USER_CLASS, u.objectId, changes), null);
    }

    public synchronized Obj become(String sessionToken) throws ServerException {
        Obj u = userForSession(sessionToken);
        if (u == null) throw new ServerException(209, "Invalid session token");
        Obj c = copyOut(u, null);
        c.fields.put("sessionToken", sessionToken);
        return c;
    }

    public synchronized void logOut(String sessionToken) {
        if (sessionToken != null && mSessions.remove(sessionToken) != null) persist();
    }

    /** Records a reset request (no mail leaves here); an unknown address is an error as on Parse. */
    public synchronized void requestPasswordReset(String email) throws ServerException {
        Obj u = email == null ? null : findUser("email", email, null);
        if (u == null) throw new ServerException(205, "No user found with email " + email);
        Map<String, Object> changes = new LinkedHashMap<>();
        changes.put("_passwordResetRequestedAt", new Date());
        write(USER_CLASS, u.objectId, changes);
    }

    // endregion

    /** JSON text of a value made of maps, lists, dates and pointers (how the Parse stand-in keeps its current user). */
    public static String toJson(Object value) {
        return StandInJson.encode(value).toString();
    }

    public static Object fromJson(String json) {
        return StandInJson.decode(JsonParser.parseString(json), System.currentTimeMillis());
    }

    public synchronized Object callFunction(String sessionToken, String name, Map<String, Object> params) throws ServerException {
        return mCloud.call(userForSession(sessionToken), name, params == null ? new HashMap<>() : params);
    }
}
