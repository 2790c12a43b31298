// Stand-in for Google Play services' Projection: the visible region worked out from the camera and the map view's
// size in pixels, at 360 / (256 * 2^zoom) degrees per pixel in both directions.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection
{
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height)
    {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion()
    {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(0, height), fromScreenLocation(width, 0)));
    }

    /**
     * The place at a pixel of the map's view (x to the right, y down from the top left corner).
     */
    LatLng fromScreenLocation(float x, float y)
    {
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2.0, camera.zoom));

        return new LatLng(camera.target.latitude - (y - height / 2.0) * degreesPerPixel,
            camera.target.longitude + (x - width / 2.0) * degreesPerPixel);
    }
}
