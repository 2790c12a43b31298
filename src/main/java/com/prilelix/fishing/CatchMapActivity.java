/*
 * Shows catch pins and, optionally, fisheries on a map for the camera's visible area, filtered by
 * a saved search text. Camera position, zoom, search text and the fishery toggle come from saved
 * instance state or, on a fresh start, from preferences, and they are written back as they change.
 * When the camera stops moving, a two-second timer calls loadCatches, which starts a
 * LoadCatchesTask whose results come back through showCatches and are added to catchMarkers.
 * Tapping a marker's info window routes by marker kind to a fishery, catch or angler screen.
 * CatchViewFragment and comment dialog callbacks are handled here when the catch view is shown as
 * a dialog.
 */
package com.prilelix.fishing;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

public class CatchMapActivity extends BaseActivity implements CatchViewFragment.CatchViewListener,
        CommentDialogFragment.CommentDialogListener {
    private GoogleMap map;
    /**
     * Markers currently on the map, keyed by MapMarker.getKey. A new pin with a key already
     * present is skipped, and a clearing load empties this map together with the GoogleMap so the
     * two stay in step.
     */
    private HashMap<String, MapMarker> catchMarkers = new HashMap<>();
    /**
     * Debounce timer started after the camera settles. It is cancelled on each new idle event and
     * in cancelPendingWork.
     */
    private CountDownTimer countDownTimer;
    /**
     * The load in flight, or null. While it is set, camera moves schedule no further load;
     * showCatches and cancelPendingWork reset it.
     */
    private LoadCatchesTask loadTask;
    /**
     * Marker whose info window is open, so that a second tap on the same marker closes the window
     * instead of reopening it.
     */
    private Marker selectedMarker;
    private String searchText = "";
    private long sessionId = 0;
    private Menu menu = null;
    private LatLng cameraCenter = null;
    /**
     * Default zoom, used when neither saved state nor preferences supply one.
     */
    private float zoom = 11;
    private boolean showFisheries = false;

    /**
     * Packs the session id and a position into a single bundle extra. onCreate reads back only the
     * session id from it; the starting camera comes from saved state or preferences.
     */
    public static Intent createIntent(Context context, long sessionId, LatLng position) {
        Intent intent = new Intent(context, CatchMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("session_id", sessionId);
        bundle.putDouble("current_lat", position.latitude);
        bundle.putDouble("current_lng", position.longitude);
        intent.putExtra("com.prilelix.fishing.CATCH_MAP_EXTRA", bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The map layout is inflated into main_layout of the standard layout before the toolbar is
        // added and the whole tree becomes the content view.
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.standard_layout, null, false);
        inflater.inflate(R.layout.activity_catch_map, (ViewGroup) content.findViewById(R.id.main_layout), true);
        AppHelper.addToolbar(this, (ViewGroup) content.findViewById(R.id.base_layout), 0);
        setContentView(content);
        Intent intent = getIntent();

        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getBundleExtra("com.prilelix.fishing.CATCH_MAP_EXTRA");
        }

        if (bundle != null) {
            sessionId = bundle.getLong("session_id");
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Restored state wins over both the intent and preferences, including the session id read
        // just above.
        if (savedInstanceState != null) {
            this.sessionId = savedInstanceState.getLong("session_id");
            zoom = savedInstanceState.getFloat("zoom");
            double lat = savedInstanceState.getDouble("lat");
            double lng = savedInstanceState.getDouble("lng");
            searchText = savedInstanceState.getString("search_text");
            showFisheries = savedInstanceState.getBoolean("show_fisheries");
            cameraCenter = new LatLng(lat, lng);
        } else {
            double currentLat;
            double currentLng;
            // On a fresh start, the last saved camera position falls back to the current location,
            // and zoom falls back to the field default of 11. Preferences store floats, so the
            // coordinates lose precision in the round trip.
            LatLng currentWaypoint = AppHelper.getLocation();
            currentLat = currentWaypoint.latitude;
            currentLng = currentWaypoint.longitude;

            double lat = AppHelper.getFloatPref(this, "catch_map_lat", (float) currentLat);
            double lng = AppHelper.getFloatPref(this, "catch_map_lng", (float) currentLng);
            zoom = AppHelper.getFloatPref(this, "catch_map_zoom", zoom);
            cameraCenter = new LatLng(lat, lng);
            searchText = AppHelper.getStringPref(this, "catch_map_search_text", "");
            showFisheries = AppHelper.getBooleanPref(this, "show_fisheries", false);

            // The map fragment is added only on a fresh start; after recreation the fragment
            // manager restores it under the same tag. executePendingTransactions makes it findable
            // by that tag a few lines below.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            transaction.add(R.id.map_container, mapFragment, "map");
            transaction.commit();
            fragmentManager.executePendingTransactions();
        }

        // Shows or hides the filter banner for the search text that was just restored.
        updateCriteriaBanner(content);

        // Tapping the bin icon asks for confirmation before clearing the search filter.
        View binIcon = content.findViewById(R.id.imageView);
        binIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRemoveFilter();
            }
        });

        SupportMapFragment mapFragment =
                (SupportMapFragment) fragmentManager.findFragmentByTag("map");
        // All map listeners are wired once the map is ready. Until then map stays null, and
        // showCatches adds no markers.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setZoomControlsEnabled(true);
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Any open window is closed first, and tapping the same marker again only
                        // deselects it. Returning true stops the map's default marker-click
                        // handling.
                        if (selectedMarker != null) {
                            selectedMarker.hideInfoWindow();
                            if (selectedMarker.equals(marker)) {
                                selectedMarker = null;
                                return true;
                            }
                        }

                        marker.showInfoWindow();
                        selectedMarker = marker;
                        return true;
                    }
                });

                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    public void onInfoWindowClick(Marker marker) {
                        // Finds the MapMarker that owns the tapped marker by scanning every entry.
                        // Featured is checked before type, so a featured marker opens the fishery
                        // whatever its type value is.
                        for (Map.Entry<String, MapMarker> entry : catchMarkers.entrySet()) {
                            MapMarker mapMarker = entry.getValue();
                            if (mapMarker.isMarkerOf(marker)) {
                                if (mapMarker.isFeatured()) {
                                    openFishery(mapMarker.id, mapMarker.title,
                                            mapMarker.position.latitude, mapMarker.position.longitude);
                                } else if (mapMarker.kind == 1) {
                                    // Catch marker
                                    showCatchView(mapMarker.id);
                                } else if (mapMarker.kind == 2) {
                                    // Angler marker
                                    openAngler(mapMarker.id, mapMarker.position.latitude,
                                            mapMarker.position.longitude);
                                }
                            }
                        }
                    }
                });

                // Once the camera stops, remember its position and schedule a reload
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Camera state is kept in fields so that onSaveInstanceState and the next
                        // loadCatches use the latest view.
                        CameraPosition newPosition = map.getCameraPosition();
                        cameraCenter = newPosition.target;
                        zoom = newPosition.zoom;

                        // Restarting the timer on every idle event means a load runs only after
                        // the camera has stayed still for two seconds.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }

                        // No new load is scheduled while one is running. The timed load does not
                        // clear, so pins already keyed in catchMarkers stay and only new keys are
                        // added.
                        if (loadTask == null) {
                            countDownTimer = new CountDownTimer(2000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    loadCatches(true, showFisheries, false);
                                }
                            };

                            countDownTimer.start();
                        }

                        // Persists the camera so that a fresh start reopens at the same place and
                        // zoom.
                        HashMap<String, Object> values = new HashMap<>(3);
                        values.put("catch_map_lat", new Float(cameraCenter.latitude));
                        values.put("catch_map_lng", new Float(cameraCenter.longitude));
                        values.put("catch_map_zoom", zoom);
                        AppHelper.savePreferences(CatchMapActivity.this, values);
                    }
                });

                // The my-location layer is enabled only when fine location permission is already
                // granted; no permission is requested here.
                if ((ActivityCompat.checkSelfPermission(CatchMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED)) {
                    map.setMyLocationEnabled(true);
                    map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                        @Override
                        public boolean onMyLocationButtonClick() {
                            // Recentres on the location from AppHelper at zoom 11. Returning
                            // true keeps the map's own button handling from running.
                            LatLng currentWaypoint = AppHelper.getLocation();
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentWaypoint, 11));
                            return true;
                        }
                    });
                }

                // Places the camera at the restored or preferred position. Once the camera
                // settles, the idle listener above schedules the first load.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraCenter, zoom));
            }
        });
    }

    private void openFishery(long featuredId, String title, double latitude, double longitude) {
        // The fishery id is narrowed to int for FisheryViewActivity.
        startActivity(FisheryViewActivity.createIntent(this, (int) featuredId, title, latitude, longitude));
    }

    private void showCatchView(long catchId) {
        // The dialog variant passes true for both flags, while the full-activity fallback passes
        // false for the angler link.
        try {
            // Throws when this layout provides no dialog size, so fall back to a full activity
            getResources().getDimension(R.dimen.catch_view_square_width);
            CatchViewFragment fragment = CatchViewFragment.newInstance(sessionId, catchId, true, true);
            fragment.show(getSupportFragmentManager(), "catch_view");
        } catch (Resources.NotFoundException e) {
            startActivity(CatchViewActivity.createIntent(this, sessionId, catchId, false));
        }
    }

    private void openAngler(long userId, double latitude, double longitude) {
        // The coordinates are passed as strings, and the user id is narrowed to int.
        startActivity(AnglerActivity.createIntent(this, sessionId, (int) userId, Double.toString(latitude),
                    Double.toString(longitude)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_catch_map, menu);
        // Kept for getSearchMenuItem, getSearchView and confirmRemoveFilter, which therefore need
        // this method to have run first.
        this.menu = menu;

        SearchView searchView = getSearchView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The search box is collapsed first; applySearch then saves the query, clears the
                // map and reloads.
                MenuItemCompat.collapseActionView(getSearchMenuItem());
                applySearch(query, true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the default handling, so only a submitted query
                // triggers a search.
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(getSearchMenuItem(),
                new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Posted so that it runs after the expand handling returns, putting the current
                // filter in the box for editing. Passing false means the query is not submitted.
                getSearchView().post(new Runnable() {
                    @Override
                    public void run() {
                        getSearchView().setQuery(searchText, false);
                    }
                });
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                AppHelper.openSettings(this);
                break;
            case R.id.action_refresh:
                // Refresh clears all markers and reloads the current view with the current fishery
                // setting.
                loadCatches(true, showFisheries, true);
                break;
            case R.id.action_help:
                AppHelper.openHelp(this);
                break;
            case R.id.action_about:
                AppHelper.openAbout(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Saves the search text to preferences and updates the banner. Only when searchPerformed is
     * true does it clear the map and reload. An empty string removes the filter and hides the
     * banner.
     */
    public void applySearch(String searchText, boolean searchPerformed) {
        this.searchText = searchText;

        HashMap<String, Object> values = new HashMap<>(1);
        values.put("catch_map_search_text", this.searchText);
        AppHelper.savePreferences(this, values);

        View view = findViewById(R.id.main_layout);
        updateCriteriaBanner(view);

        if (searchPerformed) {
            loadCatches(true, showFisheries, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fishery toggle may have been changed in settings while this screen was away. Turning
        // it on loads fisheries only, without clearing. Turning it off removes the featured
        // markers and their entries and leaves the catch pins in place.
        boolean showFisheries = AppHelper.getBooleanPref(this,
                "show_fisheries", false);
        if (showFisheries != this.showFisheries) {
            this.showFisheries = showFisheries;

            if (this.showFisheries) {
                loadCatches(false, this.showFisheries, false);
            } else {
                // Removal goes through the iterator so that entries can be dropped during the loop
                // without a ConcurrentModificationException.
                Iterator<String> keys = catchMarkers.keySet().iterator();

                while (keys.hasNext()) {
                    String key = keys.next();
                    MapMarker mapMarker = catchMarkers.get(key);
                    if (mapMarker.isFeatured()) {
                        mapMarker.removeFromMap();
                        keys.remove();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Pause and stop both cancel the timer and any running load, so no result is applied to
        // the map while the activity is in the background.
        cancelPendingWork();
        super.onPause();
    }

    @Override
    protected void onStop() {
        cancelPendingWork();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putFloat("zoom", zoom);
        outState.putLong("session_id", sessionId);
        // cameraCenter is set in onCreate on both the restored and the fresh path.
        outState.putDouble("lat", cameraCenter.latitude);
        outState.putDouble("lng", cameraCenter.longitude);
        outState.putString("search_text", searchText);
        outState.putBoolean("show_fisheries", showFisheries);
        super.onSaveInstanceState(outState);
    }

    /**
     * Takes the two-slot list built by queryCatches: slot 0 holds the catch pins and slot 1 the
     * fisheries, and each is null when it was not requested. loadTask is cleared first so that
     * camera moves can schedule loads again.
     */
    private void showCatches(ArrayList<JSONObject> responses) {
        loadTask = null;
        if (map != null) {
            JSONObject catchResponse  = responses.get(0);
            if (catchResponse != null) {
                ArrayList<ApiClient.CatchPin> catchPins = ApiClient.CatchPin.parseList(catchResponse);
                Resources resources = getResources();

                for (ApiClient.CatchPin catchPin : catchPins) {
                    int catchCount = catchPin.getCatchCount();
                    // For example, a pin with 3 catches gets the plural string for 3, with 3
                    // formatted into it.
                    String catchText = String.format(
                            resources.getQuantityString(R.plurals.catch_count, catchCount), catchCount);
                    MapMarker mapMarker = new MapMarker(catchPin, catchText);
                    String key = mapMarker.getKey();
                    // A pin whose key is already present is skipped, so overlapping loads do not
                    // stack duplicate markers. Fisheries and catch pins share this key space.
                    if (!catchMarkers.containsKey(key)) {
                        mapMarker.addToMap(map);
                        catchMarkers.put(key, mapMarker);
                    }
                }
            }

            JSONObject fisheryResponse = responses.get(1);
            if (fisheryResponse != null) {
                ArrayList<ApiClient.Fishery> fisheries = ApiClient.Fishery.parseList(fisheryResponse);
                for (ApiClient.Fishery fishery : fisheries) {
                    MapMarker mapMarker = new MapMarker(fishery);
                    String key = mapMarker.getKey();
                    if (!catchMarkers.containsKey(key)) {
                        mapMarker.addToMap(map);
                        catchMarkers.put(key, mapMarker);
                    }
                }
            }
        }

        // The progress indicator is hidden even when the map was not ready.
        AppHelper.setProgressVisible(this, false);
    }

    /**
     * Stops a pending debounce and cancels the running load, hiding progress. A cancelled
     * AsyncTask skips onPostExecute, so showCatches is not reached.
     */
    private void cancelPendingWork() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            AppHelper.setProgressVisible(this, false);
            loadTask = null;
        }
    }

    /**
     * loadCatches and loadFisheries choose which queries run, and clear empties both the map and
     * catchMarkers first. Before the map is ready it does nothing; the map's first camera stop
     * loads. The task captures sessionId, searchText and the visible bounds at this call, so later
     * changes do not affect it.
     */
    private void loadCatches(boolean loadCatches, boolean loadFisheries, boolean clear) {
        if (map == null) return;

        if (clear) {
            map.clear();
            catchMarkers.clear();
        }

        AppHelper.setProgressVisible(this, true);
        loadTask = new LoadCatchesTask(sessionId, searchText, map.getProjection().getVisibleRegion().latLngBounds);
        loadTask.execute(loadCatches, loadFisheries);
    }

    /**
     * The banner is shown only while a search text is set. For example, "trout" gives the
     * show_catches_start string followed by show_catches_pt2 formatted with "trout". Visibility is
     * set only when it changes.
     */
    private void updateCriteriaBanner(View view) {
        View criteriaBanner = view.findViewById(R.id.criteria_banner);
        int oldVisibility = criteriaBanner.getVisibility();
        int newVisibility = (TextUtils.isEmpty(searchText)) ? View.GONE : View.VISIBLE;

        if (newVisibility == View.VISIBLE) {
            List<String> listItems = new ArrayList<>(3);
            listItems.add(getString(R.string.show_catches_start));
            if (!TextUtils.isEmpty(searchText)) {
                listItems.add(String.format(getString(R.string.show_catches_pt2), searchText));
            }

            TextView textView = (TextView) findViewById(R.id.textView);
            textView.setText(TextUtils.join("", listItems));
        }

        if (oldVisibility != newVisibility) {
            criteriaBanner.setVisibility(newVisibility);
        }
    }

    private void confirmRemoveFilter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.remove_filter);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Collapses the search box, then applySearch with an empty string hides the banner
                // and reloads.
                menu.findItem(R.id.action_search).collapseActionView();
                applySearch("", true);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * This method and getSearchView both read the menu field, so they need onCreateOptionsMenu to
     * have run.
     */
    private MenuItem getSearchMenuItem() {
        return menu.findItem(R.id.action_search);
    }

    private SearchView getSearchView() {
        return (SearchView)MenuItemCompat.getActionView(getSearchMenuItem());
    }

    @Override
    public void onShowAngler(CatchViewFragment fragment, ApiClient.Catch catchItem) {
        // Opens the angler screen for the catch's user, with empty coordinate strings.
        startActivity(AnglerActivity.createIntent(this, sessionId, catchItem.getUserId(), "", ""));
    }

    @Override
    public void onShowMap(CatchViewFragment fragment, ApiClient.Catch catchItem) {

    }

    @Override
    public void onAddComment(CatchViewFragment fragment, long id) {
        // Opens the new-comment dialog for the given id; the saved comment comes back through
        // onCommentSaved.
        CommentDialogFragment dialog = CommentDialogFragment.newInstance(sessionId, id);
        dialog.show(getSupportFragmentManager(), "new_comment");
    }

    @Override
    public void onShowImage(CatchViewFragment fragment, ApiClient.Catch catchItem) {
        AppHelper.viewPhoto(this, catchItem);
    }

    @Override
    public void onLoadFinished(CatchViewFragment fragment) {
        AppHelper.setProgressVisible(this, false);
    }

    @Override
    public void onLoadStarted(CatchViewFragment fragment) {
        AppHelper.setProgressVisible(this, true);
    }

    @Override
    public void onShowComments(CatchViewFragment fragment, long catchId) {
        // Extra-large screens get the comment list as a dialog fragment, and all other screens get
        // a full CommentListActivity.
        int screenLayout = getResources().getConfiguration().screenLayout;
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) != 0) {
            CommentListFragment dialog = CommentListFragment.newInstance(sessionId, catchId);
            dialog.show(getSupportFragmentManager(), "CommentList");
        } else {
            Intent intent = CommentListActivity.newIntent(this, sessionId, catchId);
            startActivity(intent);
        }
    }

    @Override
    public void onShare(CatchViewFragment fragment, ApiClient.Catch catchItem) {

    }

    @Override
    public void onCommentDialogShown(CommentDialogFragment dialog) {
        AppHelper.setProgressVisible(this, true);
    }

    @Override
    public void onCommentSaved(CommentDialogFragment dialog, ApiClient.Comment comment) {
        AppHelper.setProgressVisible(this, false);
        dialog.dismiss();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Relies on the catch view dialog still being present under the catch_view tag used in
        // showCatchView.
        CatchViewFragment catchViewFragment =
                (CatchViewFragment) fragmentManager.findFragmentByTag("catch_view");
        catchViewFragment.addComment(comment);
        AppHelper.showDialogAndFinish(this, getString(R.string.title_success),
                getString(R.string.alert_comment_saved), false);
    }

    /**
     * Runs the catch-pin and fishery queries off the UI thread with values captured at creation.
     * execute takes two Booleans: the first selects catches and the second fisheries.
     */
    private class LoadCatchesTask extends AsyncTask<Boolean, Void, ArrayList<JSONObject>> {
        private long sessionId;
        private String searchText;
        private LatLngBounds bounds;

        public LoadCatchesTask(long sessionId, String searchText, LatLngBounds bounds) {
            this.sessionId = sessionId;
            this.searchText = searchText;
            this.bounds = bounds;
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(Boolean... params) {
            return queryCatches(params);
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> result) {
            onResults(result);
        }


        protected ArrayList<JSONObject> queryCatches(Boolean... args) {
            // Both queries share the same parameters: the session id narrowed to int, the search
            // text and the visible bounds.
            HashMap<String, Object> params = new HashMap<>(5);
            params.put("session_id", (int) sessionId);
            params.put("text", searchText);
            params.put("pos", bounds);

            // Always holds two entries, with null for a skipped query, so that showCatches can
            // index both slots.
            ArrayList<JSONObject> responses = new ArrayList<>(2);

            if (args[0]) {
                ApiClient apiClient = new ApiClient();
                responses.add(apiClient.getCatchPins(params));
            } else {
                responses.add(null);
            }

            if (args[1]) {
                ApiClient apiClient = new ApiClient();
                responses.add(apiClient.getFisheries(params));
            } else {
                responses.add(null);
            }

            return responses;
        }

        /**
         * Runs on the UI thread from onPostExecute and hands the list to the activity.
         */
        protected void onResults(ArrayList<JSONObject> responses) {
            CatchMapActivity.this.showCatches(responses);
        }
    }
}
