/*
 * Exercises the catch map and a fishery's page through the UI against the local server, then
 * checks pin parsing, marker keys and the area query without screens. Pins are read back as map
 * child views carrying a content description; openPin clicks one and then the info window that
 * appears. The map reloads after a debounce timed on the looper clock, so the helpers move that
 * clock on rather than only running ready tasks. The locale test swaps the JVM-wide default locale
 * and restores it in finally.
 */
package com.prilelix.fishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The catch map; a fishery's page; the pin and bounds rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatchMapTest extends AppHarness
{
    /** Opens the map from the home grid at Linear Fisheries with fisheries shown, and waits for its first load. */
    private CatchMapActivity openMap()
    {
        // Turns on fishery pins, which the wait for "Linear Fisheries" below depends on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_fisheries", true).commit();
        HashMap<String, Object> camera = new HashMap<String, Object>();
        camera.put("catch_map_lat", 51.7125f);
        camera.put("catch_map_lng", -1.3915f);
        // Saves the camera the map restores on start: the point submitCatch uses, 51.7125,
        // -1.3915, at zoom 11.
        camera.put("catch_map_zoom", 11f);
        camera.put("catch_map_search_text", "");
        AppHelper.savePreferences(app, camera);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView)home.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Grid entry 4 opens the map. The click only records the intent, which the next line
            // builds into the activity.
            if (grid.getAdapter().getItemId(i) == 4) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 4);
            }
        }
        CatchMapActivity map = Robolectric.buildActivity(CatchMapActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitForPins(map, "Linear Fisheries");
        return map;
    }

    private static ViewGroup mapView(CatchMapActivity activity)
    {
        // The fragment tagged "map" holds pins and info windows as child views of its own view.
        return (ViewGroup)activity.getSupportFragmentManager().findFragmentByTag("map").getView();
    }

    /** The titles of the pins on the map, as their views describe them. */
    private static List<String> pins(CatchMapActivity activity)
    {
        List<String> titles = new ArrayList<String>();
        ViewGroup map = mapView(activity);
        for (int i = 0; i < map.getChildCount(); i++) {
            // TextView children are info windows and buttons, not pins, so they are left out.
            if (!(map.getChildAt(i) instanceof TextView)) {
                titles.add(String.valueOf(map.getChildAt(i).getContentDescription()));
            }
        }
        return titles;
    }

    /** The debounce after the camera stops runs on the clock, so the clock moves on while waiting. */
    private static void waitForPins(CatchMapActivity activity, String title)
    {
        idleUntil(() -> {
            // Each poll moves the clock on 500 ms, so a pending debounce eventually fires, and
            // then checks for the pin. idleUntil still bounds the wait to ten seconds of real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return pins(activity).contains(title);
        });
    }

    /** Taps the pin, then its info window. */
    private static void openPin(CatchMapActivity activity, String title)
    {
        ViewGroup map = mapView(activity);
        for (int i = 0; i < map.getChildCount(); i++) {
            if (title.equals(map.getChildAt(i).getContentDescription())) {
                // Clicking the pin opens its info window, which the second loop finds as the
                // visible TextView that is not a Button.
                map.getChildAt(i).performClick();
            }
        }
        for (int i = 0; i < map.getChildCount(); i++) {
            View child = map.getChildAt(i);
            if (child instanceof TextView && !(child instanceof Button) && child.getVisibility() == View.VISIBLE) {
                // The info window's text must start with the pin's title; clicking it starts the
                // pin's activity.
                assertTrue(((TextView)child).getText().toString().startsWith(title));
                child.performClick();
            }
        }
    }

    private static CameraPosition cameraOf(LocationActivity activity)
    {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment)activity.getSupportFragmentManager().findFragmentByTag("map")).getMapAsync(m -> map[0] = m);
        idleUntil(() -> map[0] != null);
        return map[0].getCameraPosition();
    }

    @Test
    public void mapShowsPinsOfTheAreaSearchesAndOpensACatch() throws Exception
    {
        // A fresh angler owns only the two catches below. Both share one place, so the test
        // expects a single pin titled with the angler's name, as for a pin of several catches in
        // markersFollowTheirPinsAndFisheries.
        signInNewUser("Map Tester");
        submitCatch(AppHelper.getSessionId(app), "Perch", "i20");
        int catchId = submitCatch(AppHelper.getSessionId(app), "Zander", "i40");
        CatchMapActivity activity = openMap();

        List<String> shown = pins(activity);
        assertTrue(shown.contains("Map Tester"));
        // Before the search there is no single-catch pin for either catch, and there are no pins
        // for the Barbel catch or for Colwick Country Park, which lies in the area the locale test
        // queries.
        assertFalse(shown.contains("Zander"));
        assertFalse(shown.contains("Barbel"));
        assertFalse(shown.contains("Colwick Country Park"));

        MenuItem search = ((Toolbar)activity.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView)MenuItemCompat.getActionView(search)).setQuery("zander", true);
        // Only the zander catch matches, so it stands alone as a single-catch pin titled by its
        // description, and the grouped pin goes.
        idleUntil(() -> pins(activity).contains("Zander"));
        assertFalse(pins(activity).contains("Map Tester"));
        assertEquals("Showing catches matching \"zander\"", ((TextView)activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.criteria_banner).getVisibility());

        openPin(activity, "Zander");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatchViewActivity.class.getName(), intent.getComponent().getClassName());
        // The catch id travels as a long in the CATCH_VIEW_EXTRA bundle, even though submitCatch
        // returned an int.
        assertEquals(catchId, intent.getBundleExtra("com.prilelix.fishing.CATCH_VIEW_EXTRA").getLong("catch_id"));

        // A search sent before the map has come waits for the map's first load.
        CatchMapActivity early = Robolectric.buildActivity(CatchMapActivity.class,
                CatchMapActivity.createIntent(app, AppHelper.getSessionId(app), new LatLng(51.7125, -1.3915))).create().start().resume().get();
        // This runs before the new activity's first load. The Perch pin appearing shows that the
        // search was kept and applied afterwards.
        early.applySearch("perch", true);
        waitForPins(early, "Perch");
    }

    @Test
    public void fisheryPinOpensItsPageAndItsPlaceOnTheMap()
    {
        signIn();
        CatchMapActivity activity = openMap();
        openPin(activity, "Linear Fisheries");

        FisheryViewActivity fishery = Robolectric.buildActivity(FisheryViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView page = (WebView)fishery.findViewById(R.id.webView1);
        // The page loads from the server's displayfishery.php with id 1, the id of Linear
        // Fisheries.
        assertEquals(server.url() + "/displayfishery.php?id=1", shadowOf(page).getLastLoadedUrl());

        shadowOf(fishery).clickMenuItem(R.id.action_show_map);
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class,
                shadowOf(fishery).getNextStartedActivity()).setup().get();
        // LocationActivity centres on the fishery's own position at zoom 18, not on the catch
        // map's saved camera.
        CameraPosition camera = cameraOf(location);
        assertEquals(51.7120, camera.target.latitude, 1e-9);
        assertEquals(-1.3920, camera.target.longitude, 1e-9);
        assertEquals(18, camera.zoom, 0);
        assertEquals("Linear Fisheries", ((TextView)location.findViewById(R.id.toolbar_title)).getText().toString());

        // The page may finish loading after the fragment has gone.
        fishery.getSupportFragmentManager().beginTransaction()
                .remove(fishery.getSupportFragmentManager().findFragmentByTag("fishery")).commitNow();
        // The test passes if onPageFinished returns without throwing after the fishery fragment
        // has been removed.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void markersFollowTheirPinsAndFisheries()
    {
        // Two pins of the same angler that differ in catch count and place.
        ArrayList<ApiClient.CatchPin> pins = ApiClient.CatchPin.parseList((JSONObject)JSONValue.parse("{\"catchPins\": ["
                + "{\"catchCount\": 1, \"lat\": 51.5, \"lng\": -1.25, \"firstName\": \"Ann\", \"lastName\": \"Pike\", \"catchId\": 42, \"userId\": 7, \"description\": \"Perch\"},"
                + "{\"catchCount\": 3, \"lat\": 51.12341, \"lng\": -0.1, \"firstName\": \"Ann\", \"lastName\": \"Pike\", \"catchId\": 43, \"userId\": 7, \"description\": \"Roach\"}]}"));
        MapMarker single = new MapMarker(pins.get(0), "1 catch");
        // A single-catch pin is kind 1, keyed by catch id, titled by its description and showing
        // the angler's name as snippet.
        assertEquals(1, single.kind);
        assertEquals(42, single.id);
        assertEquals("Perch", single.title);
        assertEquals("Ann Pike", single.snippet);
        assertEquals("t1i42", single.getKey());
        assertFalse(single.isFeatured());
        assertFalse(single.isMarkerOf(null));
        MapMarker several = new MapMarker(pins.get(1), "3 catches");
        // A pin of several catches is kind 2, carries the user id, is titled by the angler's name
        // and takes the caller's count text as snippet.
        assertEquals(2, several.kind);
        assertEquals(7, several.id);
        assertEquals("Ann Pike", several.title);
        assertEquals("3 catches", several.snippet);
        // Its key adds a position part after "t2i7", built from lat 51.12341 and lng -0.1, with
        // the decimal point and minus sign written as underscores. Two places of one angler
        // therefore get different keys.
        assertEquals("t2i751_124:__1", several.getKey());
        // JSON without catchPins gives an empty list, not null.
        assertTrue(ApiClient.CatchPin.parseList(new JSONObject()).isEmpty());

        ArrayList<ApiClient.Fishery> fisheries = ApiClient.Fishery.parseList((JSONObject)JSONValue.parse("{\"fisheries\": ["
                + "{\"id\": 1, \"name\": \"Linear\", \"catId\": 1, \"lat\": 51.7, \"lng\": -1.4},"
                + "{\"id\": 2, \"name\": \"Ferry\", \"catId\": 0, \"lat\": 52.56, \"lng\": -0.298},"
                + "{\"id\": 4, \"name\": \"Theale\", \"catId\": 2, \"lat\": 51.433, \"lng\": -1.075}]}"));
        MapMarker one = new MapMarker(fisheries.get(0));
        // Fishery kind follows catId: catId 1 gives kind 4, catId 0 gives kind 3 and featured,
        // catId 2 gives kind 0 and not featured.
        assertEquals(4, one.kind);
        assertEquals("t4i1", one.getKey());
        assertEquals("Linear", one.title);
        assertEquals(51.7, one.position.latitude, 0);
        MapMarker zero = new MapMarker(fisheries.get(1));
        assertEquals(3, zero.kind);
        assertTrue(zero.isFeatured());
        assertEquals("t3i2", zero.getKey());
        MapMarker other = new MapMarker(fisheries.get(2));
        assertFalse(other.isFeatured());
        // Of the three, only the kind 0 fishery's key carries a position, "51_433:_1_075" from
        // 51.433 and -1.075.
        assertEquals("t0i451_433:_1_075", other.getKey());
        assertTrue(ApiClient.Fishery.parseList(new JSONObject()).isEmpty());
    }

    @Test
    public void areaIsSentWithDecimalPointsWhateverTheLocale()
    {
        Locale locale = Locale.getDefault();
        // German formatting uses a comma as the decimal separator. The test checks that the bounds
        // still reach the server in a form that selects the right area.
        Locale.setDefault(Locale.GERMANY);
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("text", "");
            // These bounds should hold catch 4 and Colwick Country Park but not catch 1, as the
            // assertions below expect.
            params.put("pos", new LatLngBounds(new LatLng(52.9, -1.2), new LatLng(53.0, -1.0)));
            List<Integer> catches = new ArrayList<Integer>();
            for (ApiClient.CatchPin pin : ApiClient.CatchPin.parseList(new ApiClient().getCatchPins(params))) {
                catches.add(pin.getCatchId());
            }
            // Catch 4 inside and catch 1 outside, so a misread area shows up in one check or the
            // other.
            assertTrue(catches.contains(4));
            assertFalse(catches.contains(1));
            ArrayList<ApiClient.Fishery> fisheries = ApiClient.Fishery.parseList(new ApiClient().getFisheries(params));
            assertEquals(1, fisheries.size());
            assertEquals("Colwick Country Park", fisheries.get(0).getName());

            params.remove("pos");
            // Without pos no area filter applies, and all five fisheries come back.
            assertEquals(5, ApiClient.Fishery.parseList(new ApiClient().getFisheries(params)).size());
        } finally {
            // The default locale is JVM-wide, so restoring it keeps the German setting from
            // reaching later tests.
            Locale.setDefault(locale);
        }
    }
}
