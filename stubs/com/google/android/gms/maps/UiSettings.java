// Stand-in for Google Play services' UiSettings: holds the map's control and gesture switches; the stand-in map
// draws no controls and takes no gestures, so they change nothing.
package com.google.android.gms.maps;

public final class UiSettings
{
    private boolean zoomControlsEnabled = false;
    private boolean allGesturesEnabled = true;

    UiSettings()
    {
    }

    public void setZoomControlsEnabled(boolean enabled)
    {
        zoomControlsEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled)
    {
        allGesturesEnabled = enabled;
    }
}
