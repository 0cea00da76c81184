// Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability (the served
// play-services needs the Play services app, absent here): the location stand-in needs only the
// platform's LocationManager, so "available" means the device has one.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Checks only for a LocationManager, not for the Play services app.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
