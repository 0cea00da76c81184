// Stand-in for Play services' com.google.android.gms.location.LocationServices (the served
// play-services-location 17.0.0 needs the Play services app, absent here).
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
