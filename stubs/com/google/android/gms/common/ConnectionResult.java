// Stand-in for Google Play services' ConnectionResult (not served by the registries here): the
// result codes that the GoogleApiAvailability stand-in returns.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
}
