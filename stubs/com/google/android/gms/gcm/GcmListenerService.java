// Stand-in for Google Play services' GcmListenerService: a Service that takes a delivered push message from the
// intent it is started with (extra "from": the sender; every other extra: the message data) and hands it to
// onMessageReceived on the main thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service
{
    public void onMessageReceived(String from, Bundle data)
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Bundle data = intent.getExtras();
        String from = data.getString("from");

        data.remove("from");
        onMessageReceived(from, data);
        stopSelf(startId);

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
