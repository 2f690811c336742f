// Stand-in for Google Play services location (com.google.android.gms.location.LocationRequest).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000;
    long fastestInterval = 600000;
    long maxWaitTime;
    int priority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Negative intervals are kept here, while Play services throws IllegalArgumentException for
     * them.
     */
    public LocationRequest setInterval(long millis) { interval = millis; return this; }
    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }
    public LocationRequest setMaxWaitTime(long millis) { maxWaitTime = millis; return this; }
    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
}
