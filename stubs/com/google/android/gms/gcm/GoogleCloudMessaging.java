// Stand-in for Google Play services' GoogleCloudMessaging: the token scope the app asks InstanceID for.
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging
{
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging()
    {
    }
}
