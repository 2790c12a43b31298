// Stand-in for Google Play services' LocationRequest: the priority and intervals (ms) of location updates.
package com.google.android.gms.location;

public final class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority;
    long interval;
    /**
     * When unset this stays 0 here; the real class derives it from the interval (interval / 6).
     */
    long fastestInterval;

    public static LocationRequest create()
    {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority)
    {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long interval)
    {
        this.interval = interval;
        return this;
    }

    public LocationRequest setFastestInterval(long fastestInterval)
    {
        this.fastestInterval = fastestInterval;
        return this;
    }
}
