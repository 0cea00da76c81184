// Stand-in for the Parse Android SDK's ParseObject: a typed key/value record of a class with an
// objectId and createdAt/updatedAt. Saves, fetches and deletes go to the in-process game-server
// stand-in (standin.GameServer); the *InBackground forms run on a background thread and answer
// their callbacks on the main thread.
package com.parse;

import com.parse.boltsinternal.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.GameServer;

public class ParseObject {
    private final String mClassName;
    private String mObjectId;
    private Date mCreatedAt;
    private Date mUpdatedAt;
    private boolean mDataAvailable;
    private ParseACL mACL;
    final Map<String, Object> mData = new LinkedHashMap<>();
    private final Set<String> mDirty = new HashSet<>();

    public ParseObject(String className) {
        mClassName = className;
        mDataAvailable = true;
    }

    /**
     * Only the user and installation classes map to subclasses here, whereas the SDK also returns
     * subclasses registered with registerSubclass for their class names.
     */
    static ParseObject create(String className) {
        if (ParseUser.CLASS_NAME.equals(className)) return new ParseUser();
        if (ParseInstallation.CLASS_NAME.equals(className)) return new ParseInstallation();
        return new ParseObject(className);
    }

    public static ParseObject createWithoutData(String className, String objectId) {
        ParseObject o = create(className);
        o.mObjectId = objectId;
        o.mDataAvailable = false;
        return o;
    }

    // region values going to and coming from the server

    static Object encode(Object v) throws ParseException {
        if (v instanceof ParseObject) {
            ParseObject o = (ParseObject) v;
            if (o.mObjectId == null) o.save();
            return new GameServer.Pointer(o.mClassName, o.mObjectId);
        }
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof ParseACL) return ((ParseACL) v).toMap();
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Collection<?>) v) l.add(encode(x));
            return l;
        }
        if (v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Object[]) v) l.add(encode(x));
            return l;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), encode(e.getValue()));
            return m;
        }
        return v;
    }

    static Object decode(Object v) {
        if (v instanceof GameServer.Obj) {
            GameServer.Obj o = (GameServer.Obj) v;
            ParseObject p = create(o.className);
            p.mergeFromServer(o);
            return p;
        }
        if (v instanceof GameServer.Pointer) {
            return createWithoutData(((GameServer.Pointer) v).className, ((GameServer.Pointer) v).objectId);
        }
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) l.add(decode(x));
            return l;
        }
        if (v instanceof Map) {
            HashMap<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), decode(e.getValue()));
            return m;
        }
        return v;
    }

    synchronized void mergeFromServer(GameServer.Obj o) {
        mObjectId = o.objectId;
        mCreatedAt = o.createdAt;
        mUpdatedAt = o.updatedAt;
        mData.clear();
        for (Map.Entry<String, Object> e : o.fields.entrySet()) {
            // The server's ACL is skipped, so mACL keeps whatever setACL last gave, while the SDK
            // loads the fetched ACL into the object.
            if ("ACL".equals(e.getKey())) continue;
            mData.put(e.getKey(), decode(e.getValue()));
        }
        mDirty.clear();
        mDataAvailable = true;
    }

    synchronized Map<String, Object> dirtyChanges() throws ParseException {
        Map<String, Object> changes = new LinkedHashMap<>();
        for (String key : mDirty) {
            changes.put(key, mData.containsKey(key) ? encode(mData.get(key)) : GameServer.DELETE);
        }
        // An ACL once set goes out with every save, while the SDK sends the ACL only when it was
        // changed.
        if (mACL != null) changes.put("ACL", mACL.toMap());
        return changes;
    }

    synchronized Map<String, Object> allFields() throws ParseException {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : mData.entrySet()) fields.put(e.getKey(), encode(e.getValue()));
        if (mACL != null) fields.put("ACL", mACL.toMap());
        return fields;
    }

    // endregion

    // region reading

    public String getClassName() {
        return mClassName;
    }

    public String getObjectId() {
        return mObjectId;
    }

    void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public Date getUpdatedAt() {
        return mUpdatedAt;
    }

    public synchronized Set<String> keySet() {
        return Collections.unmodifiableSet(new HashSet<>(mData.keySet()));
    }

    public synchronized boolean has(String key) {
        return mData.get(key) != null;
    }

    public synchronized Object get(String key) {
        return mData.get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v instanceof String ? (String) v : null;
    }

    public Number getNumber(String key) {
        Object v = get(key);
        return v instanceof Number ? (Number) v : null;
    }

    public int getInt(String key) {
        Number n = getNumber(key);
        return n == null ? 0 : n.intValue();
    }

    public long getLong(String key) {
        Number n = getNumber(key);
        return n == null ? 0 : n.longValue();
    }

    public double getDouble(String key) {
        Number n = getNumber(key);
        return n == null ? 0 : n.doubleValue();
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Date ? (Date) v : null;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        Object v = get(key);
        return v instanceof List ? (List<T>) v : null;
    }

    @SuppressWarnings("unchecked")
    public <V> Map<String, V> getMap(String key) {
        Object v = get(key);
        return v instanceof Map ? (Map<String, V>) v : null;
    }

    public ParseObject getParseObject(String key) {
        Object v = get(key);
        return v instanceof ParseObject ? (ParseObject) v : null;
    }

    // endregion

    // region changing

    /** A null value removes the key. */
    public synchronized void put(String key, Object value) {
        if (value == null) mData.remove(key);
        else mData.put(key, value);
        mDirty.add(key);
    }

    public synchronized void remove(String key) {
        mData.remove(key);
        mDirty.add(key);
    }

    public void setACL(ParseACL acl) {
        mACL = acl;
    }

    // endregion

    // region server calls

    public void save() throws ParseException {
        // Like the SDK, a save also saves the changed objects this one's changed fields point to.
        for (String key : new ArrayList<>(mDirty)) if (mData.get(key) instanceof ParseObject && !((ParseObject) mData.get(key)).mDirty.isEmpty()) ((ParseObject) mData.get(key)).save();
        Map<String, Object> changes = dirtyChanges();
        try {
            GameServer.Obj saved = Parse.server().save(ParseUser.currentSessionToken(), mClassName, mObjectId, changes);
            synchronized (this) {
                mObjectId = saved.objectId;
                mCreatedAt = saved.createdAt;
                mUpdatedAt = saved.updatedAt;
                for (String key : changes.keySet()) mDirty.remove(key);
                // A user's emailVerified is the server's own field; the save's answer brings it back.
                if (saved.fields.containsKey("emailVerified")) mData.put("emailVerified", saved.fields.get("emailVerified"));
            }
        } catch (GameServer.ServerException e) {
            throw Parse.wrap(e);
        }
        afterSave();
    }

    /** Hook for the current user and installation, which are also kept on the device. */
    void afterSave() {}

    public Task<Void> saveInBackground() {
        return saveInBackground(null);
    }

    public Task<Void> saveInBackground(SaveCallback callback) {
        return Parse.background(() -> {
            save();
            return null;
        }, callback == null ? null : (v, e) -> callback.done(e));
    }

    public <T extends ParseObject> T fetch() throws ParseException {
        if (mObjectId == null) throw new ParseException(ParseException.MISSING_OBJECT_ID, "Cannot fetch an object without an objectId");
        try {
            mergeFromServer(Parse.server().fetch(ParseUser.currentSessionToken(), mClassName, mObjectId, null));
        } catch (GameServer.ServerException e) {
            throw Parse.wrap(e);
        }
        afterSave();
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }

    public <T extends ParseObject> T fetchIfNeeded() throws ParseException {
        if (!mDataAvailable) return fetch();
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }

    public <T extends ParseObject> void fetchInBackground(GetCallback<T> callback) {
        Parse.<T>background(this::fetch, callback == null ? null : callback::done);
    }

    // endregion
}
