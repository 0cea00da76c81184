// Stand-in for the Parse Android SDK's ParseQuery: constraints, order, limit and include, run by
// the in-process game-server stand-in (standin.GameServer); the *InBackground forms answer on the
// main thread.
package com.parse;

import com.parse.boltsinternal.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.GameServer;

public class ParseQuery<T extends ParseObject> {
    private final String mClassName;
    private final List<GameServer.Condition> mWhere = new ArrayList<>();
    private final List<String> mOrder = new ArrayList<>();
    private final Set<String> mInclude = new HashSet<>();
    private int mLimit = 100;

    public ParseQuery(String className) {
        mClassName = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<>(className);
    }

    private ParseQuery<T> where(String key, String op, Object value) {
        try {
            mWhere.add(new GameServer.Condition(key, op, ParseObject.encode(value)));
        } catch (ParseException e) {
            throw new IllegalArgumentException("unsaved object in a query", e);
        }
        return this;
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        return where(key, "eq", value);
    }

    public ParseQuery<T> whereContainedIn(String key, Collection<?> values) {
        return where(key, "in", new ArrayList<>(values));
    }

    public ParseQuery<T> whereLessThan(String key, Object value) {
        return where(key, "lt", value);
    }

    public ParseQuery<T> include(String key) {
        mInclude.add(key);
        return this;
    }

    public ParseQuery<T> orderByDescending(String key) {
        mOrder.clear();
        mOrder.add("-" + key);
        return this;
    }

    public ParseQuery<T> setLimit(int limit) {
        mLimit = limit;
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws ParseException {
        List<T> result = new ArrayList<>();
        for (GameServer.Obj o : Parse.server().find(ParseUser.currentSessionToken(), mClassName, mWhere, mOrder, mLimit, 0, mInclude)) {
            result.add((T) ParseObject.decode(o));
        }
        return result;
    }

    public Task<List<T>> findInBackground() {
        return Parse.background(this::find);
    }

    public void findInBackground(FindCallback<T> callback) {
        Parse.background(this::find, callback == null ? null : callback::done);
    }

}
