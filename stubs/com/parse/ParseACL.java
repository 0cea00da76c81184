// Stand-in for the Parse Android SDK's ParseACL: who may read and write an object. The
// game-server stand-in stores it with the object ("ACL") and does not enforce it.
package com.parse;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParseACL {
    private static final String PUBLIC = "*";
    private final Map<String, Map<String, Object>> mAccess = new LinkedHashMap<>();

    public ParseACL() {}

    /** Read and write access for this user only. */
    public ParseACL(ParseUser owner) {
        setReadAccess(owner, true);
        setWriteAccess(owner, true);
    }

    private void set(String who, String what, boolean allowed) {
        Map<String, Object> m = mAccess.computeIfAbsent(who, k -> new LinkedHashMap<>());
        if (allowed) m.put(what, true);
        else m.remove(what);
        if (m.isEmpty()) mAccess.remove(who);
    }

    private static String idOf(ParseUser user) {
        if (user == null || user.getObjectId() == null) throw new IllegalArgumentException("cannot set access for an unsaved user");
        return user.getObjectId();
    }

    public void setPublicReadAccess(boolean allowed) {
        set(PUBLIC, "read", allowed);
    }

    public void setPublicWriteAccess(boolean allowed) {
        set(PUBLIC, "write", allowed);
    }

    public void setReadAccess(ParseUser user, boolean allowed) {
        set(idOf(user), "read", allowed);
    }

    public void setWriteAccess(ParseUser user, boolean allowed) {
        set(idOf(user), "write", allowed);
    }

    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : mAccess.entrySet()) m.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        return m;
    }
}
