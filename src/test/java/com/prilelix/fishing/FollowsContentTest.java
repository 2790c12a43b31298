/*
 * Drives the follows list and the extra-content screens through their activities, checking what
 * reaches the harness's server and what each screen shows. The follow test sets a device location
 * through AppHelper, adds a follow by tapping the map in LocationActivity and passing its result
 * back, opens that follow's catches and deletes it again; the method run after each test clears
 * the location so later tests do not inherit it. The content test walks from the section index to
 * a venue section, its items and the video player, then detaches and reattaches the content
 * fragment. The last test checks radius strings directly through ApiClient.Follow.
 */
package com.prilelix.fishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The follows list and extra content, driven from their screens. */
@RunWith(RobolectricTestRunner.class)
public class FollowsContentTest extends AppHarness
{
    @After
    public void resetLocation()
    {
        AppHelper.setLocation(null);
    }

    private static String rowText(ListView list, int position)
    {
        // Passing no view to reuse builds the row fresh from the adapter's data.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView)row.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void followANewPlaceOpenItsCatchesAndDeleteIt() throws Exception
    {
        // A new user has no saved follows, so the server list below holds exactly the follow this
        // test adds.
        long userId = signInNewUser("Follow Tester");
        AppHelper.setLocation(new LatLng(52.5600, -0.2980));
        FollowsListActivity follows = Robolectric.buildActivity(FollowsListActivity.class,
                FollowsListActivity.createIntent(app)).setup().get();
        ListView list = (ListView)follows.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(follows).clickMenuItem(R.id.action_new);
        ShadowActivity.IntentForResult pick = shadowOf(follows).getNextStartedActivityForResult();
        LocationActivity map = Robolectric.buildActivity(LocationActivity.class, pick.intent).setup().get();
        View area = map.findViewById(R.id.main_layout);
        int[] at = new int[2];
        area.getLocationInWindow(at);
        // Aims at the centre of main_layout in window coordinates, 10 pixels higher, so the picked
        // point lies a little north of the starting location.
        float x = at[0] + area.getWidth() / 2f, y = at[1] + area.getHeight() / 2f - 10;
        // A down then an up event at the same point make one tap on the map.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            map.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(map).clickMenuItem(R.id.action_done);
        // The map's result code and intent are passed back to the follows list as on return from
        // the picker.
        shadowOf(follows).receiveResult(pick.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        idleUntil(() -> list.getAdapter().getCount() == 2);

        assertEquals("Ferry Meadows Lakes", rowText(list, 1));
        List<JsonObject> saved = server.followsOf(userId);
        assertEquals(1, saved.size());
        assertEquals("Ferry Meadows Lakes", saved.get(0).get("description").getAsString());
        // The radius is saved in the letter-and-number form that followRadiusInMilesOrKilometres
        // parses.
        assertEquals("m10", saved.get(0).get("radius").getAsString());
        // Because the tap was above centre, the saved latitude must exceed the 52.5600 set as the
        // location.
        assertTrue(saved.get(0).get("lat").getAsDouble() > 52.5600);
        long followId = saved.get(0).get("id").getAsLong();

        // Tapping the follow opens a catch list searched by spot, keyed by the follow's id.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(follows).getNextStartedActivity();
        Bundle extra = open.getBundleExtra("com.prilelix.fishing.CATCH_LIST_EXTRA");
        assertEquals(CatchListFragment.VIEW_TYPE_SPOT, extra.getInt("view_type"));
        assertEquals(followId, extra.getLong("search_data"));
        CatchListActivity catches = Robolectric.buildActivity(CatchListActivity.class, open).setup().get();
        GridView grid = (GridView)catches.findViewById(R.id.gridView);
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // The first catch listed for this follow must have id 3.
        assertEquals(3, grid.getAdapter().getItemId(0));

        // The long-click listener is called directly with no row view; it must return true and
        // raise a delete confirmation.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, followId));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertTrue(server.followsOf(userId).isEmpty());
    }

    @Test
    public void extraContentSectionsItemsAndPlay()
    {
        ContentListActivity activity = Robolectric.buildActivity(ContentListActivity.class,
                ContentListActivity.createIntent(app)).setup().get();
        ListView index = (ListView)activity.findViewById(R.id.listView);
        idleUntil(() -> index.getAdapter().getCount() == 2);
        // The two section titles may arrive in either order, so the position of "Venues" is found
        // first.
        int venues = "Venues".equals(index.getAdapter().getItem(0)) ? 0 : 1;
        assertEquals("Tutorials", index.getAdapter().getItem(1 - venues));
        assertEquals("Venues", index.getAdapter().getItem(venues));

        shadowOf(index).performItemClick(venues);
        // The section layout fills asynchronously with two children: a header and a RecyclerView
        // of its items.
        idleUntil(() -> activity.findViewById(R.id.layout1) != null
                && ((ViewGroup)activity.findViewById(R.id.layout1)).getChildCount() == 2);
        LinearLayout sections = (LinearLayout)activity.findViewById(R.id.layout1);
        assertEquals("Venues", ((TextView)sections.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        RecyclerView items = (RecyclerView)sections.getChildAt(1);
        assertEquals(2, items.getAdapter().getItemCount());

        View later = items.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Spring on Lough Ree", ((TextView)later.findViewById(R.id.textView1)).getText().toString());
        // The later item shows text starting "Available on", and tapping it below starts no
        // activity.
        assertTrue(((TextView)later.findViewById(R.id.textView3)).getText().toString().startsWith("Available on"));
        ContentItemAdapter adapter = (ContentItemAdapter)items.getAdapter();
        // One holder bound first to position 0 and then to position 1 checks that rebinding sets
        // the availability text again instead of keeping the state left by the first item.
        ContentItemAdapter.ContentItemViewHolder reused = adapter.createViewHolder(items, 0);
        adapter.bindViewHolder(reused, 0);
        adapter.bindViewHolder(reused, 1);
        assertEquals(View.VISIBLE, reused.availabilityView.getVisibility());
        assertEquals(((TextView)later.findViewById(R.id.textView3)).getText().toString(),
                reused.availabilityView.getText().toString());
        later.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        View now = items.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Winter on the Trent", ((TextView)now.findViewById(R.id.textView1)).getText().toString());
        now.performClick();
        // Tapping the first item starts HLSContentActivity, which must point its VideoView at the
        // item's stream on the harness's server.
        Intent play = shadowOf(activity).getNextStartedActivity();
        Activity player = Robolectric.buildActivity(HLSContentActivity.class, play).setup().get();
        VideoView video = (VideoView)player.findViewById(R.id.video_view);
        assertEquals(server.url() + "/media/trent-winter.m3u8", shadowOf(video).getVideoURIString());

        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment list = fragments.findFragmentByTag("content");
        // Detaching and reattaching rebuilds the fragment's view; the sections must come back
        // once, neither duplicated nor empty.
        fragments.beginTransaction().detach(list).commitNow();
        fragments.beginTransaction().attach(list).commitNow();
        sections = (LinearLayout)activity.findViewById(R.id.layout1);
        assertEquals(2, sections.getChildCount());
        assertEquals("Venues", ((TextView)sections.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals(2, ((RecyclerView)sections.getChildAt(1)).getAdapter().getItemCount());
    }

    @Test
    public void followRadiusInMilesOrKilometres() throws Exception
    {
        // Unit 1 with value 25 builds "k25".
        assertEquals("k25", ApiClient.Follow.buildRadiusString(1, 25));
        ApiClient.Follow kilometres = new ApiClient.Follow(new JSONObject("{\"radius\":\"k16\"}"));
        assertEquals(1, kilometres.getRadiusUnit());
        assertEquals(16, kilometres.getRadiusValue());
        // 16 km is about 9.94 miles, so the expected 9 means the fraction is dropped.
        assertEquals(9, kilometres.getRadiusMiles());
        ApiClient.Follow miles = new ApiClient.Follow(new JSONObject("{\"radius\":\"m20\"}"));
        assertEquals(0, miles.getRadiusUnit());
        // For "m20" the unit is 0 and the miles equal the stored value.
        assertEquals(20, miles.getRadiusMiles());
    }
}
