/*
 * Checks the catch list in its search and diary modes against the local server, and tests the
 * catch model, adapter and paging helpers directly. Each UI test saves list preferences, starts
 * the home screen and clicks a grid entry by item id. It then builds CatchListActivity from the
 * started intent and polls the adapter while server pages load on other threads. Submitted catches
 * are deleted again, in a finally block for the search test, so the server's demo data stays as
 * other tests expect. The last test builds JSON by hand and needs no screen.
 */
package com.prilelix.fishing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minidev.json.JSONObject;

/** The catch search list, the diary and deleting a catch, and the list rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatchListTest extends AppHarness
{
    /** Opens the home screen, taps the grid item with the given id and follows to the catch list it starts. */
    private CatchListActivity openFromHome(final long itemId)
    {
        // Fixes the two preferences the list reads on start, an empty search and list type 1, so a
        // stored search or layout choice cannot change what the list shows.
        HashMap<String, Object> prefs = new HashMap<String, Object>();
        prefs.put("catch_list_search_text", "");
        prefs.put("catch_view_list_type", 1);
        AppHelper.savePreferences(app, prefs);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = (GridView)home.findViewById(R.id.gridview);
        // The grid fills asynchronously, so the test waits for the entry with this id before
        // clicking. The click only records the started intent, which is then built into a real
        // activity.
        idleUntil(() -> position(grid, itemId) >= 0);
        int position = position(grid, itemId);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, itemId);
        Intent next = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(CatchListActivity.class, next).setup().get();
    }

    private static int position(GridView grid, long id)
    {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == id) {
                return i;
            }
        }
        // -1 means no entry with that id yet, which keeps idleUntil in openFromHome waiting.
        return -1;
    }

    private static List<Long> ids(CatchListAdapter adapter)
    {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The more-marker row reports item id 0, so it appears in this list as 0L.
            ids.add(adapter.getItemId(i));
        }
        return ids;
    }

    private static String text(View row, int id)
    {
        return ((TextView)row.findViewById(id)).getText().toString();
    }

    private static void idleFrames()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void searchListPagesSearchesRefreshesAndSwitchesLayout()
    {
        int session = signIn();
        List<Integer> made = new ArrayList<Integer>();
        try {
            for (int i = 0; i < 6; i++) {
                // Weights use buildRangeString's form, "i" for imperial followed by ounces, so
                // "i15" is 15 oz. Only the first catch gets a distinct description, for the search
                // below.
                made.add(submitCatch(session, i == 0 ? "Golden orfe" : "Roach", "i" + (10 + i)));
            }
            CatchListActivity activity = openFromHome(1);
            final GridView grid = (GridView)activity.findViewById(R.id.gridView);
            final CatchListAdapter adapter = (CatchListAdapter)grid.getAdapter();
            idleUntil(() -> !adapter.isEmpty());

            // The first page holds ten catches plus a trailing null item, the more-marker, hence
            // 11 rows with getItem(10) null.
            assertEquals(11, adapter.getCount());
            assertNull(adapter.getItem(10));
            // Newest first: the last catch made, weight "i15", heads the list as "Roach - 15oz"
            // with the demo angler's name.
            assertEquals((long)made.get(5), adapter.getItemId(0));
            View row = adapter.getView(0, null, grid);
            assertEquals("Roach - 15oz", text(row, R.id.label_description));
            assertEquals("Dana Brook", text(row, R.id.user));

            // Selecting the marker row asks for the next page. The loop repeats until the last row
            // is a real catch, meaning no marker is left and every page has loaded.
            while (adapter.getItem(adapter.getCount() - 1) == null) {
                grid.setSelection(adapter.getCount() - 1);
                idleFrames();
                idleUntil(() -> !adapter.isUpdatesPending());
            }
            List<Long> all = ids(adapter);
            for (long user = 1; user <= 3; user++) {
                // Every catch the server holds for users 1 to 3 must appear in the fully paged
                // list.
                for (JsonObject c : server.catchesOf(user)) {
                    assertTrue(all.contains(c.get("id").getAsLong()));
                }
            }

            Toolbar toolbar = (Toolbar)activity.findViewById(R.id.main_toolbar);
            MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
            search.expandActionView();
            ((SearchView)search.getActionView()).setQuery("golden orfe", true);
            // Matching ignores case, since "golden orfe" finds "Golden orfe", and the list shrinks
            // to that one catch.
            idleUntil(() -> adapter.getCount() == 1);
            assertEquals((long)made.get(0), adapter.getItemId(0));
            assertEquals("Showing catches matching \"golden orfe\"", text(activity.findViewById(R.id.criteria_banner), R.id.textView));

            activity.findViewById(R.id.criteria_banner).findViewById(R.id.imageView).performClick();
            // The banner's close icon asks for confirmation. Accepting clears the search, so the
            // list returns to its 11-row first page and the banner hides.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleUntil(() -> adapter.getCount() == 11);
            assertEquals(View.GONE, activity.findViewById(R.id.criteria_banner).getVisibility());

            final int newest = submitCatch(session, "Chub", "i40");
            made.add(newest);
            shadowOf(activity).clickMenuItem(R.id.action_refresh);
            // Refresh reloads from the server, so the catch just submitted becomes row 0.
            idleUntil(() -> adapter.getItemId(0) == newest);

            shadowOf(activity).clickMenuItem(R.id.action_list);
            idleFrames();
            // action_list toggles between the one-column list and a two-column grid, and back
            // again.
            assertEquals(2, grid.getNumColumns());
            // The grid cell shows the converted weight: "i40" is 40 oz, that is 2 lb 8 oz.
            assertEquals("2lb 8oz", text(adapter.getView(0, null, grid), R.id.weight));
            shadowOf(activity).clickMenuItem(R.id.action_list);
            idleFrames();
            assertEquals(1, grid.getNumColumns());
        } finally {
            for (int id : made) {
                // Deletes each catch this test made, even after a failed assertion, so later tests
                // see the same server data.
                deleteCatch(session, id);
            }
        }
    }

    @Test
    public void diaryListsOwnCatchesAndLongPressDeletes()
    {
        int session = signIn();
        final int catchId = submitCatch(session, "Crucian carp", "i20");
        CatchListActivity activity = openFromHome(2);
        final GridView grid = (GridView)activity.findViewById(R.id.gridView);
        final CatchListAdapter adapter = (CatchListAdapter)grid.getAdapter();
        idleUntil(() -> !adapter.isEmpty());

        List<Long> own = new ArrayList<Long>();
        for (JsonObject c : server.catchesOf(1)) {
            own.add(c.get("id").getAsLong());
        }
        List<Long> shown = ids(adapter);
        // Removes the marker's id 0 so that only real catch ids are compared with the server's
        // list for user 1.
        shown.remove(0L);
        // The first page shows at most ten catches, in the same order as the server's list for
        // user 1.
        assertEquals(own.subList(0, Math.min(10, own.size())), shown);
        // Diary rows show an empty angler name.
        assertEquals("", text(adapter.getView(0, null, grid), R.id.user));

        // Lets the grid lay out, so that getChildAt(0) returns a row view for the long-press.
        idleFrames();
        // The listener must return true to consume the long-press, and the id passed is the new
        // catch's.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, catchId));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this catch?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion runs through the server: the test waits until the row leaves the adapter, then
        // checks that the server no longer holds the catch.
        idleUntil(() -> !ids(adapter).contains((long)catchId));
        for (JsonObject c : server.catchesOf(1)) {
            assertFalse(c.get("id").getAsLong() == catchId);
        }
    }

    @Test
    public void catchModelAndPagingRules()
    {
        JSONObject extra = new JSONObject();
        extra.put("weight_metric", "1.25kg");
        extra.put("weight_imperial", "2lb 12oz");
        extra.put("location_fields", tz("Asia/Tokyo"));
        JSONObject data = new JSONObject();
        data.put("extra", extra);
        data.put("caught", 1500000000L);
        ApiClient.Catch c = new ApiClient.Catch(data);
        // getWeight takes the unit, 1 metric and 0 imperial, and returns the server's preformatted
        // string, or "-" when there is no extra data.
        assertEquals("1.25kg", c.getWeight(1));
        assertEquals("2lb 12oz", c.getWeight(0));
        assertEquals("-", new ApiClient.Catch(new JSONObject()).getWeight(1));
        // 1500000000 seconds after the epoch is 02:40 UTC. The tz field sets the zone, so Tokyo at
        // UTC+9 shows 11:40, and changing tz to UTC on the same Catch shows 2:40.
        assertTrue(c.formatLocalTime("caught", true).contains("11:40"));
        extra.put("location_fields", tz("UTC"));
        assertTrue(c.formatLocalTime("caught", true).contains("2:40"));
        // Weather and wind are absent from this data and come back as "-".
        assertEquals("-", c.getWeatherSummary());
        assertEquals("-", c.getWindSpeed(1));
        data.put("id", 7L);
        CatchListAdapter list = new CatchListAdapter(app, false, 0, 1);
        list.addMoreMarker();
        list.addCatch(new ApiClient.Catch(data));
        assertTrue(list.removeCatchById(7));
        // The marker is a row of its own, so after catch 7 is removed by id one row is left, the
        // marker.
        assertEquals(1, list.getCount());

        JSONObject page = new JSONObject();
        page.put("count", 25L);
        page.put("nextOffset", 10L);
        page.put("remain", 15L);
        // parseCounts returns count, nextOffset and remain in that order. With remain missing it
        // returns zeros for all three, not just the missing one.
        assertArrayEquals(new int[] {25, 10, 15}, ApiClient.Catch.parseCounts(page));
        page.remove("remain");
        assertArrayEquals(new int[] {0, 0, 0}, ApiClient.Catch.parseCounts(page));

        // buildRangeString puts the unit letter, "i" for 0 and "m" for 1, before the plain number.
        assertEquals("i80", ApiClient.buildRangeString(0, 80));
        assertEquals("m2500", ApiClient.buildRangeString(1, 2500));
    }

    private static JSONObject tz(String zone)
    {
        // Builds a location_fields object holding only a time-zone name under tz.
        JSONObject fields = new JSONObject();
        fields.put("tz", zone);
        return fields;
    }
}
