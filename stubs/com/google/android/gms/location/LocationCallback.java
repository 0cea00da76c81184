// Stand-in for Play services' com.google.android.gms.location.LocationCallback (the served one needs
// the Play services app): hears fixes and availability from the fused-provider stand-in.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
