// Stand-in for Google Play services' GoogleApiAvailability: the error dialog for a failed connection and the
// licence text the About screen shows.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability
{
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return instance;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
    {
        return new AlertDialog.Builder(activity)
            .setMessage("Google Play services error " + errorCode)
            .create();
    }

    public String getOpenSourceSoftwareLicenseInfo(Context context)
    {
        return "Maps, location and messaging in this build are plain stand-ins for Google Play services "
            + "and carry no third-party licences.";
    }
}
