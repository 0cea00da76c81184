// Stand-in for Play services' com.google.android.gms.location.LocationRequest (the served one needs
// the Play services app): the priority and update intervals of a location request.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mFastestInterval;

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public int getPriority() {
        return mPriority;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }
}
