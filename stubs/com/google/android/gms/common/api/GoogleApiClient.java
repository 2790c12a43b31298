// Stand-in for Google Play services' GoogleApiClient: connect() always succeeds, calling back onConnected on the main
// looper; disconnect() also stops the location updates asked through LocationServices.FusedLocationApi.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final Context context;
        private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * Never called back: the stand-in always connects.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            return this;
        }

        /**
         * The API is ignored in this stub, so build() works even when no API was added; the real
         * builder records each API, and its build() throws when none was added.
         */
        public Builder addApi(Api api)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(context, connectionCallbacks);
        }
    }

    private final Context context;
    private final ArrayList<ConnectionCallbacks> connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<LocationListener> locationListeners = new ArrayList<>();
    private boolean connecting = false;
    private boolean connected = false;

    private final Runnable connectDone = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            connected = true;

            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context context, ArrayList<ConnectionCallbacks> connectionCallbacks)
    {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect()
    {
        if (!connecting && !connected) {
            connecting = true;
            handler.post(connectDone);
        }
    }

    public void disconnect()
    {
        handler.removeCallbacks(connectDone);
        connecting = false;
        connected = false;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        for (LocationListener listener : locationListeners) {
            locationManager.removeUpdates(listener);
        }

        locationListeners.clear();
    }

    public boolean isConnecting()
    {
        return connecting;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * Keeps a device listener that FusedLocationApi registered for this client, so that disconnect() removes it.
     */
    public void keepLocationListener(LocationListener listener)
    {
        locationListeners.add(listener);
    }
}
