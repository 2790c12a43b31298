// Stand-in for Google Play services' GoogleMap: keeps its markers and camera and runs the app's listeners. It draws
// no map: its view (the SupportMapFragment's FrameLayout) holds one child view per marker (content description: the
// marker's title), the info window as a TextView (title, then snippet) while one is shown, and a "My location"
// button while the my-location layer is on. Clicking the map's view runs the map-click listener at the place under
// the touch that led to the click (the camera's target for a click without a touch); clicking a marker's view, the
// info window or the button runs their listeners. Each camera change is followed by the camera-idle listener,
// posted on the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener
    {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener
    {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener
    {
        boolean onMyLocationButtonClick();
    }

    // Size taken for a view that has not been laid out yet.
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;

    private final FrameLayout view;
    private final TextView infoWindow;
    private final Button myLocationButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final LinkedHashMap<Marker, View> markers = new LinkedHashMap<>();
    private final MarkerHost markerHost = new MarkerHost();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    // Where the last touch went down on the map's view; null once a click has used it.
    private float[] touchPoint = null;
    private Marker infoWindowMarker = null;
    private OnMapClickListener mapClickListener = null;
    private OnMarkerClickListener markerClickListener = null;
    private OnInfoWindowClickListener infoWindowClickListener = null;
    private OnCameraIdleListener cameraIdleListener = null;
    private OnMyLocationButtonClickListener myLocationButtonClickListener = null;

    GoogleMap(FrameLayout view)
    {
        this.view = view;

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchPoint = new float[] { event.getX(), event.getY() };
                }

                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng point = camera.target;

                if (touchPoint != null) {
                    point = getProjection().fromScreenLocation(touchPoint[0], touchPoint[1]);
                    touchPoint = null;
                }

                if (mapClickListener != null) {
                    mapClickListener.onMapClick(point);
                }
            }
        });

        infoWindow = new TextView(view.getContext());
        infoWindow.setVisibility(View.GONE);
        infoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
                }
            }
        });
        view.addView(infoWindow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        myLocationButton = new Button(view.getContext());
        myLocationButton.setText("My location");
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myLocationButtonClickListener != null) {
                    myLocationButtonClickListener.onMyLocationButtonClick();
                }
            }
        });
        view.addView(myLocationButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setMapType(int type)
    {
        mapType = type;
    }

    public UiSettings getUiSettings()
    {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener)
    {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
        infoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener)
    {
        cameraIdleListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener)
    {
        myLocationButtonClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled)
    {
        myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public CameraPosition getCameraPosition()
    {
        return camera;
    }

    public void moveCamera(CameraUpdate update)
    {
        camera = new CameraPosition(update.target, update.zoom);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /**
     * Moves at once, as moveCamera does.
     */
    public void animateCamera(CameraUpdate update)
    {
        moveCamera(update);
    }

    public Projection getProjection()
    {
        int width = view.getWidth();
        int height = view.getHeight();

        if (width == 0 || height == 0) {
            width = DEFAULT_WIDTH;
            height = DEFAULT_HEIGHT;
        }

        return new Projection(camera, width, height);
    }

    public Marker addMarker(MarkerOptions options)
    {
        final Marker marker = new Marker(markerHost, options);
        View pin = new View(view.getContext());

        pin.setContentDescription(marker.getTitle());
        pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener returning true means it handled the click; otherwise the info window opens.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
            }
        });
        view.addView(pin, new FrameLayout.LayoutParams(48, 48));
        markers.put(marker, pin);

        return marker;
    }

    public void clear()
    {
        for (Marker marker : new ArrayList<>(markers.keySet())) {
            marker.remove();
        }
    }

    private class MarkerHost implements Marker.Host
    {
        @Override
        public void showInfoWindow(Marker marker)
        {
            // A marker without a title has no info window.
            if (marker.getTitle() == null) {
                return;
            }

            String text = marker.getTitle();

            if (marker.getSnippet() != null) {
                text = text + "\n" + marker.getSnippet();
            }

            infoWindowMarker = marker;
            infoWindow.setText(text);
            infoWindow.setVisibility(View.VISIBLE);
            infoWindow.bringToFront();
        }

        @Override
        public void hideInfoWindow(Marker marker)
        {
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
                infoWindow.setVisibility(View.GONE);
            }
        }

        @Override
        public void remove(Marker marker)
        {
            View pin = markers.remove(marker);

            // Removing a marker a second time does nothing.
            if (pin != null) {
                hideInfoWindow(marker);
                view.removeView(pin);
            }
        }
    }
}
