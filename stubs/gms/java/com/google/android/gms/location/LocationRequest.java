// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    int priority = 102; // PRIORITY_BALANCED_POWER_ACCURACY
    long interval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** LocationManager takes one minimum time, the interval, so this changes nothing here. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
