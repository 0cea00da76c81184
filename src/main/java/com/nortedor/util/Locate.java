/*
 * Finds the device location once with the fused location provider. requestLocation asks for
 * fine-location permission if it is missing, otherwise starts high-accuracy updates. The first
 * result or a five-second timeout ends the search through onStop, which removes updates and
 * cancels the timeout, and outcomes reach an OnLocatedListener. When a prompt is shown, the host
 * must forward its onRequestPermissionsResult here for the search to continue.
 */
package com.nortedor.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Utility to get the current location.
 */
public class Locate {
    /**
     * Permission request code.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

    /**
     * Five second search limit;
     */
    private static final int SEARCH_LIMIT = 5000;

    /**
     * The activity to request location for v23 and requesting permissions.
     */
    private Activity mActivity;

    /**
     * If present this will be used to request location from instead
     * of the activity.
     */
    private Fragment mFragment;

    /**
     * The location provider.
     */
    private FusedLocationProviderClient mLocationProvider;

    /**
     * The callback for location changes.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Updates are removed on the first result, so only one location is delivered per
            // request.
            if (mLocationProvider != null) {
                mLocationProvider.removeLocationUpdates(this);
            }
            onLocationChanged(locationResult.getLastLocation());
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            // No-op
        }
    };

    /**
     * Timeout handler
     */
    private Handler mHandler = new Handler();

    /**
     * Timeout runnable
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires SEARCH_LIMIT ms after the search starts; mIsRunning is cleared by onStop, so a
            // failure is reported only while a search is still running.
            if (mIsRunning && mOnLocatedListener != null) {
                mOnLocatedListener.onLocationFailed();
                onStop();
            }
        }
    };

    private OnLocatedListener mOnLocatedListener;
    private boolean mIsRunning;

    public Locate(Activity activity) {
        mActivity = activity;
        mLocationProvider = LocationServices.getFusedLocationProviderClient(activity);
    }

    /**
     * The fragment's activity serves the permission checks and the provider, while the permission
     * prompt goes through the fragment so that its own onRequestPermissionsResult receives the
     * answer.
     */
    public Locate(Fragment fragment) {
        this(fragment.getActivity());
        mFragment = fragment;
    }

    public void requestLocation() {
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            if (mFragment != null) {
                mFragment.requestPermissions(permissions, PERMISSION_REQUEST_FINE_LOCATION);
            } else {
                ActivityCompat.requestPermissions(mActivity,
                        permissions,
                        PERMISSION_REQUEST_FINE_LOCATION);
            }
        } else {
            startRequest();
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void startRequest() {
        // Play services availability is checked before each request; when it is missing and a
        // listener is set, the listener is told and no updates are requested.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity)
                != ConnectionResult.SUCCESS
                && mOnLocatedListener != null) {
            mOnLocatedListener.onGooglePlayServicesNotFound();
        } else if (ActivityCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // The fastest interval of 1000 ms caps how often updates may arrive, and the callback
            // is delivered on the looper of the thread calling this method.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setFastestInterval(1000);

            mLocationProvider.requestLocationUpdates(locationRequest,
                    mLocationCallback,
                    Looper.myLooper());
            // The timeout is posted only after updates are registered, so the five seconds count
            // from the start of the search.
            mIsRunning = true;

            mHandler.postDelayed(mTimeoutRunnable, SEARCH_LIMIT);
        }
    }

    /**
     * Called when the location changes.
     *
     * @param location The current location.
     */
    public void onLocationChanged(Location location) {
        // The coordinates are saved through Settings and the search is stopped before the listener
        // is called.
        Settings.saveLastKnownLocation(location.getLatitude(), location.getLongitude());
        onStop();

        if (mOnLocatedListener != null) {
            mOnLocatedListener.onLocationChanged(location);
        }
    }

    /**
     * Access for onRequestPermissionsResult().
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION:
                // An empty grantResults array counts as denied. On a grant, requestLocation runs
                // again, rechecks the permission and then starts the request.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                } else {
                    if (mOnLocatedListener != null) {
                        mOnLocatedListener.onLocationPermissionDenied();
                    }
                    onStop();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unregisters the LocationListener.
     */
    public void onStop() {
        // Any exception from removing updates is ignored, so the references are still cleared and
        // the timeout still cancelled; afterwards the provider and activity are null.
        try {
            mLocationProvider.removeLocationUpdates(mLocationCallback);
        } catch (Exception e) {
            // No-op
        }
        mLocationProvider = null;
        mActivity = null;
        mIsRunning = false;

        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    /**
     * Set the listener before requestLocation, because outcomes reached while it is null are not
     * reported.
     */
    public void setOnLocatedListener(OnLocatedListener onLocatedListener) {
        mOnLocatedListener = onLocatedListener;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Use this method to see if the app is already allow to access the device's
     * GPS data or not.
     */
    public static boolean hasPermission(Context context) {
        // A null context returns false without any check.
        return context != null && (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    //region Interfaces

    /**
     * Listener for location events.
     */
    public interface OnLocatedListener {

        /**
         * Called when the device location is changed.
         *
         * @param location is where device's location will be store.
         */
        void onLocationChanged(Location location);

        /**
         * Called when user declines to enable Location
         */
        void onLocationPermissionDenied();

        /**
         * Called when Google Play Services is not available
         */
        void onGooglePlayServicesNotFound();

        /**
         * Called when no location arrives within SEARCH_LIMIT ms of starting the request.
         */
        void onLocationFailed();
    }

    //endregion
}
