// Stand-in for Google Play services' BitmapDescriptorFactory: the default pin in a given hue (degrees 0-360).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory
{
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_MAGENTA = 300.0f;

    private BitmapDescriptorFactory()
    {
    }

    public static BitmapDescriptor defaultMarker(float hue)
    {
        return new BitmapDescriptor(hue);
    }
}
