/*
 * Holds a player blocking record: two long values for date and until, a global flag and a list of
 * event strings, with plain getters and setters that do no checks and hand back the same list
 * reference they store.
 */
package com.nortedor.model;

import java.util.List;

public class PlayerBlockingData {
    private long mDate;
    private long mUntil;
    private boolean mGlobal;
    private List<String> mEvents;

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public boolean isGlobal() {
        return mGlobal;
    }

    public void setGlobal(boolean global) {
        mGlobal = global;
    }

    public long getUntil() {
        return mUntil;
    }

    public void setUntil(long until) {
        mUntil = until;
    }

    public List<String> getEvents() {
        return mEvents;
    }

    public void setEvents(List<String> events) {
        mEvents = events;
    }
}
