/*
 * Turns incoming GCM data messages into a system notification. The "type" field picks a message
 * template and a target screen for four known types, and unknown types are dropped. The three
 * catch types open NotificationViewActivity with the catch id, while new_content opens
 * ContentListActivity with a content id. showNotification wraps the target in a one-shot
 * PendingIntent and posts it under a fixed id, so each new message replaces the one before.
 */
package com.prilelix.fishing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // This text fills the template for the three catch types; new_content uses section and
        // title instead.
        String message = data.getString("message");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        Context context = getApplicationContext();
        String alertMsg = null;
        Intent intent = null;
        Bundle params = new Bundle();
        String messageType = data.getString("type");

        if (messageType.compareTo("new_angler_catch") == 0) {
            alertMsg = String.format(context.getString(R.string.alert_new_angler_catch), message);
            // catch_id is parsed as an int and stored as a long; a value that is not numeric
            // throws here.
            params.putLong("catch_id", Integer.parseInt(data.getString("catch_id")));
            params.putBoolean("show_angler", true);
            params.putString("type", NotificationViewActivity.CATCH_VIEW_TYPE);
            intent = NotificationViewActivity.createIntent(context, params);
        } else if (messageType.compareTo("new_region_catch") == 0) {
            alertMsg = String.format(context.getString(R.string.alert_new_region_catch), message);
            params.putLong("catch_id", Integer.parseInt(data.getString("catch_id")));
            params.putBoolean("show_angler", true);
            params.putString("type", NotificationViewActivity.CATCH_VIEW_TYPE);
            intent = NotificationViewActivity.createIntent(context, params);
        } else if (messageType.compareTo("new_comment") == 0) {
            alertMsg = String.format(context.getString(R.string.alert_new_catch_comment), message);
            params.putLong("catch_id", Integer.parseInt(data.getString("catch_id")));
            params.putBoolean("show_angler", true);
            params.putString("type", NotificationViewActivity.CATCH_VIEW_TYPE);
            intent = NotificationViewActivity.createIntent(context, params);
        } else if (messageType.compareTo("new_content") == 0) {
            alertMsg = String.format(context.getString(R.string.alert_new_content), data.getString("section"),  data.getString("title"));
            // The content id is parsed as a long and passed straight to ContentListActivity.
            intent = ContentListActivity.createIntent(context, Long.parseLong(data.getString("id")));
        } else {
            // Other types return before any notification is built.
            return;
        }

        showNotification(context, messageType, alertMsg, intent);
    }

    private void showNotification(Context context, String messageType, String alertMsg, Intent intent) {
        // CLEAR_TOP brings an existing instance of the target activity to the top instead of
        // stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Every notification uses request code 100, so UPDATE_CURRENT replaces the extras of the
        // previous pending intent; ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.gf_launcher)
                .setContentTitle("FishOn! Notification")
                .setContentText(alertMsg)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 10 replaces any notification still shown from an earlier message.
        notificationManager.notify(10, notificationBuilder.build());
    }
}
