// Stand-in for Play services' com.google.android.gms.common.ConnectionResult (the served
// play-services 17.0.0 needs the Play services app, absent here).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
