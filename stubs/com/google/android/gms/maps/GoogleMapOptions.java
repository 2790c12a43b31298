// Stand-in for Google Play services' GoogleMapOptions: a map's start options; the app sets none.
package com.google.android.gms.maps;

public final class GoogleMapOptions
{
}
