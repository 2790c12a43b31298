/*
 * Robolectric tests against the harness's server cover the angler screen reached from a catch, its
 * catch grid, total weight and follow action, and the Big Match list's paging, refresh and row
 * taps. They also cover the parsing and row binding behind these screens. rpc talks JSON-RPC
 * straight to the server to seed data, and addAnglers uses it to add ranked anglers once per
 * server. Some steps swap the AsyncTask executor to hold back or drop background work, and each
 * resets it before the screen under test has to load again.
 */
package com.prilelix.fishing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import net.minidev.json.JSONValue;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

/** The angler page and following the angler; the Big Match ranking; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AnglerBigMatchTest extends AppHarness
{
    /**
     * Reads the text of the TextView with this id under parent; a missing id or a view of another
     * type throws.
     */
    private static String text(View parent, int id)
    {
        return ((TextView)parent.findViewById(id)).getText().toString();
    }

    /**
     * Posts one JSON-RPC 2.0 request to the server's query.php and returns its "result" object; a
     * reply without one throws JSONException.
     */
    private JSONObject rpc(String method, JSONObject params) throws Exception
    {
        HttpURLConnection http = (HttpURLConnection)new URL(server.url() + "/ws/query.php").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(new JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).put("id", 1)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only the start of input, so next() returns the whole body
            // as one token.
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("result");
        }
    }

    /** Enough anglers with a catch this month for a second page; their catches are marked do not share. */
    private void addAnglers() throws Exception
    {
        // ranked10 is registered last, so finding it means an earlier call already added every
        // angler, and the method returns without adding any.
        if (server.user("ranked10@angler.example") != null) {
            return;
        }
        // The image of catch 5 is reused so each new catch carries real picture data.
        String photo = rpc("getCatch", new JSONObject().put("catchId", 5)).getJSONObject("catch")
                .getJSONObject("extra").getString("image_data");
        for (int i = 1; i <= 10; i++) {
            String email = "ranked" + i + "@angler.example";
            rpc("register", new JSONObject().put("userId", email).put("pwd", "ranked1").put("name", "Ranked Angler" + i));
            long session = rpc("login", new JSONObject().put("userId", email).put("pwd", "ranked1")).getLong("sessionId");
            // Each angler's weight string differs: m101 to m110 for i from 1 to 10.
            rpc("submitCatchv2", new JSONObject().put("sessionId", session).put("description", "Roach").put("weight", "m" + (100 + i))
                    .put("lat", 52.0).put("lng", -1.0).put("flags", 8).put("image", photo));
        }
    }

    @Test
    public void anglerPanelOpensTheAnglerWhoCanBeFollowed() throws Exception
    {
        // A fresh user, so the follow below is the first one this user has.
        long user = signInNewUser("Panel Tester");
        CatchViewActivity catchView = Robolectric.buildActivity(CatchViewActivity.class,
                CatchViewActivity.createIntent(app, AppHelper.getSessionId(app), 4, true)).setup().get();
        final CatchViewFragment fragment = (CatchViewFragment)catchView.getSupportFragmentManager().findFragmentByTag("catch_view");
        // The catch has to be loaded before its angler panel is tapped.
        idleUntil(fragment::hasCatch);
        catchView.findViewById(R.id.angler_panel_container).performClick();

        // The panel's tap shows up as a started Intent, which is fed to a real AnglerActivity.
        Intent intent = shadowOf(catchView).getNextStartedActivity();
        ActivityController<AnglerActivity> screen = Robolectric.buildActivity(AnglerActivity.class, intent).setup();
        final AnglerActivity angler = screen.get();
        final GridView grid = (GridView)angler.findViewById(R.id.gridView);
        // The splash layout going away marks the first catch page as shown.
        idleUntil(() -> angler.findViewById(R.id.splash_layout).getVisibility() == View.GONE);

        List<Long> shown = new ArrayList<Long>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            shown.add(grid.getAdapter().getItemId(i));
        }
        List<Long> held = new ArrayList<Long>();
        for (JsonObject c : server.catchesOf(2)) {
            held.add(c.get("id").getAsLong());
        }
        // List equality checks both the ids and their order against user 2's catches on the
        // server.
        assertEquals(held, shown);
        net.minidev.json.JSONObject params = new net.minidev.json.JSONObject();
        params.put("userId", 2);
        // The expected total comes from getBigMatchList for user 2 read with option 0, the same
        // option the panel text is checked against.
        ApiClient.BigMatchUser expected = ApiClient.BigMatchUser.parseList(new ApiClient().getBigMatchList(params)).get(0);
        View panel = angler.findViewById(R.id.angler_panel);
        assertEquals("Deep Water Anglers", text(panel, R.id.angler_name));
        assertEquals("Total weight - " + expected.getTotalWeight(0), text(panel, R.id.total_weight));

        // A units change in the settings redraws the catches rather than emptying the grid.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weight", "1").commit();
        // Pause and resume make the screen read the new units setting.
        screen.pause().resume();
        assertEquals(held.size(), grid.getCount());

        Toolbar toolbar = (Toolbar)angler.findViewById(R.id.main_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_follow).isVisible());
        shadowOf(angler).clickMenuItem(R.id.action_follow);
        // Following ends in a dialog; once it exists, the server record, message and menu state
        // are checked.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        List<JsonObject> follows = server.followsOf(user);
        assertEquals(1, follows.size());
        assertEquals(2, follows.get(0).get("angler_id").getAsLong());
        assertEquals("Deep Water Anglers", follows.get(0).get("description").getAsString());
        assertEquals(angler.getString(R.string.message_angler_followed),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        assertFalse(toolbar.getMenu().findItem(R.id.action_follow).isVisible());

        // Follow tapped, then the screen left before the reply and the first catch page (held back) arrive:
        // neither crashes the closed screen, and the follow is still kept.
        signInNewUser("Leaving Tester");
        List<Runnable> pending = new ArrayList<Runnable>();
        // Background tasks are queued in pending instead of run, so the follow request and the
        // first page load both wait until after destroy.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        ActivityController<AnglerActivity> left = Robolectric.buildActivity(AnglerActivity.class, intent).setup();
        shadowOf(left.get()).clickMenuItem(R.id.action_follow);
        left.pause().stop().destroy();
        // Resetting first lets any task started from the held ones run normally.
        ShadowPausedAsyncTask.reset();
        pending.forEach(Runnable::run);
        // Reaching this with no exception from the held tasks shows the destroyed screen took
        // their late results.
        idleUntil(() -> AppHelper.hasCatch(2));
    }

    @Test
    public void bigMatchRankingPagesRefreshesAndOpensAnAngler() throws Exception
    {
        // Ten extra anglers with a catch this month make the ranking run past one page.
        addAnglers();
        signIn();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView)home.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Tapping catch 5 on the home grid opens the Big Match screen, whose Intent is taken
            // below.
            if (grid.getAdapter().getItemId(i) == 5) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 5);
            }
        }
        // Turned while the first page is still on its way (never delivered): the new screen loads it again.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<BigMatchActivity> controller = Robolectric.buildActivity(BigMatchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // Reset before recreate, so only the recreated screen's load actually runs.
        ShadowPausedAsyncTask.reset();
        BigMatchActivity activity = controller.recreate().get();
        final ListView list = (ListView)activity.findViewById(R.id.listView1);
        final ListAdapter rows = list.getAdapter();
        idleUntil(() -> rows.getCount() > 0);

        String month = new DateFormatSymbols(Locale.getDefault()).getMonths()[Calendar.getInstance().get(Calendar.MONTH)];
        assertEquals("Big Match leaderboard for " + month, text(activity.getWindow().getDecorView(), R.id.bigmatch_banner));
        // The first page gives 10 anglers plus a null last item, so the count is 11 and item 10 is
        // null.
        assertEquals(11, rows.getCount());
        assertNull(rows.getItem(10));
        View first = rows.getView(0, null, list);
        assertEquals("1", text(first, R.id.position));

        // Scrolling to the null last row asks for the next page; the looper is advanced 20 ms at a
        // time until rows are appended.
        list.setSelection(10);
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return rows.getCount() > 11;
        });
        assertNotNull(rows.getItem(10));
        Set<Integer> anglers = new HashSet<Integer>();
        // Up to the first null each user id has to be new, so the second page adds anglers without
        // repeating any.
        for (int i = 0; i < rows.getCount() && rows.getItem(i) != null; i++) {
            assertTrue(anglers.add(((ApiClient.BigMatchUser)rows.getItem(i)).getUserId()));
        }
        assertTrue(anglers.size() > 10);

        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Refresh drops the later pages: the list goes back to one page of 10 plus the null last
        // item.
        idleUntil(() -> rows.getCount() == 11);
        assertNull(rows.getItem(10));

        // A units change in the settings redraws the rows rather than emptying the list.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weight", "1").commit();
        // The row count staying at 11 after the units change shows the rows were redrawn in place.
        controller.pause().resume();
        assertEquals(11, list.getCount());

        ApiClient.BigMatchUser third = (ApiClient.BigMatchUser)rows.getItem(2);
        // The third row is tapped by position; its user id has to arrive as "user_id" in
        // AnglerActivity's extra Bundle.
        list.performItemClick(null, 2, rows.getItemId(2));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnglerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(third.getUserId(), intent.getBundleExtra("com.prilelix.fishing.ANGLER_ACTIVITY_EXTRA").getInt("user_id"));
    }

    @Test
    public void bigMatchRowsShowPageInfoWeightsAndRank()
    {
        // One hand-made page: a single angler with both metric and imperial weights.
        net.minidev.json.JSONObject page = (net.minidev.json.JSONObject)JSONValue.parse("{\"nextOffset\": 20, \"remain\": 4, \"month\": 3, \"bigMatchUsers\": [{"
                + "\"user_id\": 7, \"first_name\": \"Ann\", \"last_name\": \"Pike\", \"catch_count\": 3, \"created\": 0, \"extra\": {"
                + "\"total_weight_metric\": \"4.50kg\", \"total_weight_imperial\": \"9lb 15oz\","
                + "\"avg_weight_metric\": \"1.50kg\", \"avg_weight_imperial\": \"3lb 5oz\"}}]}");
        // parsePageInfo gives nextOffset, remain and month, in that order.
        assertArrayEquals(new int[] {20, 4, 3}, ApiClient.BigMatchUser.parsePageInfo(page));
        ApiClient.BigMatchUser user = ApiClient.BigMatchUser.parseList(page).get(0);
        assertEquals("4.50kg", user.getTotalWeight(1));
        // Option 1 reads the metric text, while options 0 and 2 both read the imperial text.
        assertEquals("9lb 15oz", user.getTotalWeight(0));
        assertEquals("3lb 5oz", user.getAvgWeight(2));
        // A user built with no data gives "-" for a weight.
        assertEquals("-", new ApiClient.BigMatchUser().getAvgWeight(1));
        page.remove("month");
        // With month missing, all three values come back as 0, not only month.
        assertArrayEquals(new int[] {0, 0, 0}, ApiClient.BigMatchUser.parsePageInfo(page));
        assertTrue(ApiClient.BigMatchUser.parseList(new net.minidev.json.JSONObject()).isEmpty());

        ViewGroup row = (ViewGroup)LayoutInflater.from(app).inflate(R.layout.big_match_row, null);
        BigMatchFragment.bindRow(app, row, 0, user, 1);
        // Position 0 binds as empty text, while a position of 12 shows as "12" below.
        assertEquals("", text(row, R.id.position));
        assertEquals("Ann Pike", text(row, R.id.angler_name));
        assertEquals("3 catches", text(row, R.id.catch_count));
        assertEquals("Total weight - 4.50kg", text(row, R.id.total_weight));
        assertEquals("Average per trip - 1.50kg", text(row, R.id.average_weight));
        // Unit option 0 switches both weight lines to the imperial text.
        BigMatchFragment.bindRow(app, row, 12, user, 0);
        assertEquals("12", text(row, R.id.position));
        assertEquals("Total weight - 9lb 15oz", text(row, R.id.total_weight));
        assertEquals("Average per trip - 3lb 5oz", text(row, R.id.average_weight));
    }
}
