// Stand-in for Google Play services' InstanceID: getToken gives a random token for the sender and scope, made on the
// first call and kept in the app's SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID
{
    private final SharedPreferences prefs;

    private InstanceID(Context context)
    {
        prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context)
    {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras)
    {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);

        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
        }

        return token;
    }
}
