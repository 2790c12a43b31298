// Stand-in for Google Play services' Marker: a pin on a GoogleMap, with its position, title and snippet; it asks
// its map (Host) to show or hide its info window and to remove it.
package com.google.android.gms.maps.model;

public final class Marker
{
    /**
     * The map that holds the marker.
     */
    public interface Host
    {
        void showInfoWindow(Marker marker);
        void hideInfoWindow(Marker marker);
        void remove(Marker marker);
    }

    private final Host host;
    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(Host host, MarkerOptions options)
    {
        this.host = host;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSnippet()
    {
        return snippet;
    }

    public void showInfoWindow()
    {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow()
    {
        host.hideInfoWindow(this);
    }

    public void remove()
    {
        host.remove(this);
    }
}
