// Stand-in for Google Play services' FusedLocationProviderApi: hands on the device LocationManager's updates from
// GPS_PROVIDER and NETWORK_PROVIDER (those the device has), on the main looper, to the app's LocationListener until
// the client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi
{
    FusedLocationProviderApi()
    {
    }

    /**
     * Throws SecurityException when the location permission is not granted.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener)
    {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener deviceListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };

        client.keepLocationListener(deviceListener);

        // A device without one of the two providers gets updates from the other.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, request.fastestInterval, 0, deviceListener, Looper.getMainLooper());
            }
        }
    }
}
