// Stand-in for Play services' ConnectionResult (not served, and no Play services on this host).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
