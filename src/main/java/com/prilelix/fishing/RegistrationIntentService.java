package com.prilelix.fishing;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Started by MyInstanceIDListenerService when the push token is refreshed: fetches the token and
 * hands it to the server with the session check, as MainActivity does at start.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = "";
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (Exception ex) {
            Log.d(TAG, "Failed to fetch the push token", ex);
        }

        ApiClient.getInstance(this).checkSession(AppHelper.getSessionId(this), token.trim(), null);
    }
}
