package com.prilelix.fishing;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Full-screen map at a place. With a marker it also picks a place: a tap on the map moves the
 * marker, and Done returns its position as the doubles "lat" and "lng" with RESULT_OK.
 */
public class LocationActivity extends AppCompatActivity {

    private static final String LOCATION_EXTRA = "com.prilelix.fishing.LOCATION_EXTRA";

    private LatLng position;
    private String label;
    private int mapType;
    private boolean allowUserLocation;
    private boolean showMarker;
    private int zoom;

    private GoogleMap map;
    private Marker marker;

    /**
     * @param location          The place the map opens at, and the marker's first position.
     * @param label             The marker's title; also shown in the toolbar when not empty.
     * @param mapType           A GoogleMap.MAP_TYPE_* value.
     * @param allowUserLocation Turns on the my-location layer when location permission is held.
     * @param showMarker        Shows a marker the user moves by tapping the map, and a Done action
     *                          that returns its place.
     * @param zoom              The map's zoom level.
     */
    public static Intent newIntent(Context context, LatLng location, String label, int mapType,
                                   boolean allowUserLocation, boolean showMarker, int zoom) {
        Intent intent = new Intent(context, LocationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", location.latitude);
        bundle.putDouble("lng", location.longitude);
        bundle.putString("label", label);
        bundle.putInt("map_type", mapType);
        bundle.putBoolean("allow_user_location", allowUserLocation);
        bundle.putBoolean("show_marker", showMarker);
        bundle.putInt("zoom", zoom);
        intent.putExtra(LOCATION_EXTRA, bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standard_layout);

        AppHelper.addToolbar(this, (ViewGroup) findViewById(R.id.base_layout), 0);

        Bundle bundle = getIntent().getBundleExtra(LOCATION_EXTRA);
        position = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));
        label = bundle.getString("label");
        mapType = bundle.getInt("map_type");
        allowUserLocation = bundle.getBoolean("allow_user_location");
        showMarker = bundle.getBoolean("show_marker");
        zoom = bundle.getInt("zoom");

        if (!TextUtils.isEmpty(label)) {
            ((TextView) findViewById(R.id.toolbar_title)).setText(label);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The picked place survives recreation; the map fragment is restored under its tag.
        if (savedInstanceState != null) {
            position = new LatLng(savedInstanceState.getDouble("lat"), savedInstanceState.getDouble("lng"));
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_layout, SupportMapFragment.newInstance(), "map");
            transaction.commit();
            fragmentManager.executePendingTransactions();
        }

        SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag("map");
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.setMapType(mapType);

                if (allowUserLocation && (ActivityCompat.checkSelfPermission(LocationActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    map.setMyLocationEnabled(true);
                }

                if (showMarker) {
                    showMarker();
                    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng point) {
                            position = point;
                            marker.remove();
                            showMarker();
                        }
                    });
                }

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
            }
        });
    }

    private void showMarker() {
        marker = map.addMarker(new MarkerOptions()
                .position(position)
                .title(label));
        if (!TextUtils.isEmpty(label)) {
            marker.showInfoWindow();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("lat", position.latitude);
        outState.putDouble("lng", position.longitude);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Done only makes sense with a marker to place.
        if (showMarker) {
            getMenuInflater().inflate(R.menu.activity_location, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Several screens open the map, so up goes back to whichever did.
                finish();
                break;
            case R.id.action_done:
                Intent data = new Intent();
                data.putExtra("lat", position.latitude);
                data.putExtra("lng", position.longitude);
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
