/*
 * Builds the launch intent that packs a fishery's id, title and coordinates into one bundle extra,
 * and on first creation unpacks that bundle to add a FisheryFragment under the tag "fishery". When
 * the fragment asks for a map, it opens LocationActivity with the place, label, map type,
 * user-location flag, marker flag and zoom that it passed in.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

/**
 * Hosts the fishery page and opens the fishery's place on a full map when asked.
 */
public class FisheryViewActivity extends BaseActivity implements FisheryFragment.OnMapRequestListener {

    /**
     * The key for the single bundle extra. createIntent and onCreate must agree on it and on the
     * inner keys "fishery_id", "title", "lat" and "lng".
     */
    private static final String FISHERY_VIEW_EXTRA = "com.prilelix.fishing.FISHERY_VIEW_EXTRA";

    public static Intent createIntent(Context context, int fisheryId, String title, double lat, double lng) {
        Intent intent = new Intent(context, FisheryViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("fishery_id", fisheryId);
        bundle.putString("title", title);
        bundle.putDouble("lat", lat);
        bundle.putDouble("lng", lng);
        intent.putExtra(FISHERY_VIEW_EXTRA, bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standard_layout);

        AppHelper.addToolbar(this, (ViewGroup) findViewById(R.id.base_layout), 0);

        // The fragment manager restores the fragment after recreation.
        if (savedInstanceState == null) {
            // This is the bundle that createIntent stored, so its keys and value types match the
            // ones written there.
            Bundle bundle = getIntent().getBundleExtra(FISHERY_VIEW_EXTRA);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_layout, FisheryFragment.newInstance(bundle.getInt("fishery_id"),
                    bundle.getString("title"), bundle.getDouble("lat"), bundle.getDouble("lng")), "fishery");
            // The commit is scheduled rather than run at once, and the fragment is attached
            // afterwards under its tag.
            transaction.commit();
        }
    }

    @Override
    public void onShowMap(FisheryFragment fragment, LatLng location, String markerLabel, int mapType,
                          boolean allowUserLocation, boolean showMarker, int zoomLevel, LatLng anchor) {
        // The map opens as a new screen on top of this one, and no result is requested, so Back
        // returns here unchanged.
        startActivity(LocationActivity.newIntent(this, location, markerLabel, mapType,
                allowUserLocation, showMarker, zoomLevel));
    }
}
