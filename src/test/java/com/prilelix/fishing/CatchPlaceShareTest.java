/*
 * Drives the catch view in Robolectric against the harness's server and checks two ways out of it:
 * tapping the small map opens a full map centred on the catch, and sharing posts the catch to the
 * server and ends in a confirmation dialog. Both tests open the catch through openCatch, which
 * waits until the fragment tagged "catch_view" holds its catch before any tap, because the map and
 * the share action need that data.
 */
package com.prilelix.fishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The catch's place on a full map; sharing a catch. */
@RunWith(RobolectricTestRunner.class)
public class CatchPlaceShareTest extends AppHarness
{
    private CatchViewActivity openCatch(int session, long catchId)
    {
        CatchViewActivity activity = Robolectric.buildActivity(CatchViewActivity.class,
                CatchViewActivity.createIntent(app, session, catchId, false)).setup().get();
        final CatchViewFragment fragment = (CatchViewFragment)activity.getSupportFragmentManager().findFragmentByTag("catch_view");
        // Loading is asynchronous, so returning before hasCatch is true would let the later taps
        // act on an empty view.
        idleUntil(fragment::hasCatch);
        return activity;
    }

    @Test
    public void smallMapOpensThePlaceOfTheCatch()
    {
        CatchViewActivity activity = openCatch(signIn(), 3);
        CatchViewFragment fragment = (CatchViewFragment)activity.getSupportFragmentManager().findFragmentByTag("catch_view");

        // The click goes to the root view of the child fragment tagged "map", the view a user taps
        // on the small map.
        fragment.getChildFragmentManager().findFragmentByTag("map").getView().performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        // getMapAsync delivers the map in a callback, and a lambda cannot assign a local, so the
        // one-element array carries it out; idleUntil then waits for it to be filled.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment)location.getSupportFragmentManager().findFragmentByTag("map")).getMapAsync(m -> map[0] = m);
        idleUntil(() -> map[0] != null);

        CameraPosition camera = map[0].getCameraPosition();
        // Catch 3 must be centred at latitude 52.5605, longitude -0.2975 and zoom 18, with its
        // species as the toolbar title.
        assertEquals(52.5605, camera.target.latitude, 1e-9);
        assertEquals(-0.2975, camera.target.longitude, 1e-9);
        assertEquals(18, camera.zoom, 0);
        assertEquals("Bream", ((TextView)location.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void shareSendsTheCatchToTheServer()
    {
        // The share runs with no current Facebook access token set, and it must still reach the
        // server.
        AccessToken.setCurrentAccessToken(null);
        // The count is taken first so the wait below can tell the new publication apart from any
        // already recorded.
        int before = server.published().size();
        CatchViewActivity activity = openCatch(signIn(), 2);

        shadowOf(activity).clickMenuItem(R.id.action_share);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.imageView1).performClick();
        idleUntil(() -> server.published().size() > before);

        List<JsonObject> published = server.published();
        JsonObject last = published.get(published.size() - 1);
        // The newest publication must name user 1, which relies on signIn having signed in as that
        // user, and catch 2.
        assertEquals(1, last.get("user_id").getAsLong());
        assertEquals(2, last.get("catch_id").getAsLong());
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals(activity.getString(R.string.catch_shared_on_facebook),
                ((TextView)done.findViewById(android.R.id.message)).getText().toString());
    }
}
