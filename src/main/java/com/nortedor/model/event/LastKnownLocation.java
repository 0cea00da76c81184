package com.nortedor.model.event;

/**
 * The player's last location fix with the time it was taken (milliseconds), kept as Gson JSON by
 * Settings.
 */
public class LastKnownLocation {

    private double mLatitude;
    private double mLongitude;
    /**
     * Time of the fix in milliseconds. Gson writes these field names as keys, so renaming a field
     * changes the stored JSON.
     */
    private long mTime;

    public LastKnownLocation(double latitude, double longitude, long time) {
        mLatitude = latitude;
        mLongitude = longitude;
        mTime = time;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public long getTime() {
        return mTime;
    }
}
