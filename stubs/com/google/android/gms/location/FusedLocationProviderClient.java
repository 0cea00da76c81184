// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderClient (the
// served play-services-location needs the Play services app, absent here). It fuses over the
// platform LocationManager: a request listens to every enabled provider (GPS and network for high
// accuracy, network alone otherwise) and hands each fix to the callback on the given looper.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        List<String> providers = new ArrayList<>();
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        providers.retainAll(mLocationManager.getProviders(true));
        LocationListener listener = location -> callback.onLocationResult(
                LocationResult.create(Collections.singletonList(location)));
        synchronized (mListeners) {
            mListeners.put(callback, listener);
        }
        // This runs at once on the caller's thread, while Play services posts it to the looper.
        callback.onLocationAvailability(new LocationAvailability(!providers.isEmpty()));
        for (String provider : providers) {
            // A null looper means the main looper here, while Play services uses the caller's
            // looper.
            mLocationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener,
                    looper != null ? looper : Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (mListeners) {
            listener = mListeners.remove(callback);
        }
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
    }
}
