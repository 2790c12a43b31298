package com.prilelix.fishing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives ConnectivityManager.CONNECTIVITY_ACTION (BaseActivity registers it for its lifetime)
 * and tells the listener to clear its pending request once the device is connected again.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    interface ConnectivityListener {
        void clearPendingRequest();
    }

    private ConnectivityListener listener;

    public ConnectivityReceiver(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            listener.clearPendingRequest();
        }
    }
}
