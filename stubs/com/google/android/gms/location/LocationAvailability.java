// Stand-in for Play services' com.google.android.gms.location.LocationAvailability (the served one
// needs the Play services app): whether any provider the request uses is enabled.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean mAvailable;

    LocationAvailability(boolean available) {
        mAvailable = available;
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }
}
