/*
 * Exercises the catch view and its comment screens under Robolectric, using the harness's sign-in,
 * catch and comment helpers, with its server as the record of what was saved. Most tests go
 * through open, which builds the activity from createIntent and idles until the splash layout is
 * gone, so the catch's fields are filled before any assertion. Tests that create a catch delete it
 * in a finally block, and the weight-unit preference is removed after use, so no state leaks
 * between tests. Native graphics mode lets decoded bitmaps report their real sizes, which the
 * 600-pixel checks rely on.
 */
package com.prilelix.fishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/** The catch view, adding a comment, the comment list, the full-size photo, and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatchViewTest extends AppHarness
{
    /** The catch view as a tap in the search list opens it (angler link shown), idled until the catch is shown. */
    private ActivityController<CatchViewActivity> open(int sessionId, long catchId)
    {
        ActivityController<CatchViewActivity> controller = Robolectric.buildActivity(CatchViewActivity.class,
                CatchViewActivity.createIntent(app, sessionId, catchId, true)).setup();
        final Activity activity = controller.get();
        idleUntil(() -> activity.findViewById(R.id.splash_layout).getVisibility() == View.GONE);
        return controller;
    }

    private void setWeightUnit(String unit)
    {
        // The "weight" preference picks the unit: below, "0" gives pounds and ounces and "1" gives
        // kilograms; commit writes synchronously so the view reads the new value at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weight", unit).commit();
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static String commentText(View row)
    {
        // textView3 in a comment row holds the comment's text.
        return ((TextView)row.findViewById(R.id.textView3)).getText().toString();
    }

    private void saveComment(int sessionId, long catchId, String text)
    {
        Bundle args = new Bundle();
        args.putLong("session_id", sessionId);
        args.putLong("catch_id", catchId);
        args.putString("comment", text);
        // Saves straight through ApiClient, bypassing the screens, so a test can set up many
        // comments quickly; the session id is stored as a long under "session_id".
        new ApiClient().saveComment(args);
    }

    @Test
    public void catchViewShowsPhotoDetailsUnitsWeatherAnglerAndFirstComments()
    {
        setWeightUnit("0");
        try {
            int session = signIn();
            ActivityController<CatchViewActivity> controller = open(session, 1);
            CatchViewActivity activity = controller.get();

            // With native graphics this is the real width of the loaded photo.
            assertEquals(600, ((ImageView)activity.findViewById(R.id.image)).getDrawable().getIntrinsicWidth());
            assertEquals("Mirror carp", text(activity, R.id.label_description));
            assertEquals("Weight: 23lb 4oz, bait: Boilie", text(activity, R.id.label_weight_bait));
            assertEquals("Linear Fisheries", text(activity, R.id.venue));
            assertEquals("14", text(activity, R.id.peg_beat));
            // Catch 1's weather fields are expected to show "-" for every value.
            assertEquals("-", text(activity, R.id.weather_summary));
            assertEquals("Wind speed: -", text(activity, R.id.weather_wind_speed));
            assertEquals("Wind direction: -", text(activity, R.id.weather_wind_direction));
            assertEquals("Temperature: -", text(activity, R.id.weather_temp));

            View panel = activity.findViewById(R.id.angler_panel);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.label_show_more).getVisibility());
            assertEquals("Dana Brook", ((TextView)panel.findViewById(R.id.angler_name)).getText().toString());

            List<JsonObject> comments = server.commentsOf(1);
            ViewGroup shown = (ViewGroup)activity.findViewById(R.id.layout_comments);
            // At most five comments are shown inline, plus one extra child when there are more
            // than five; with 12 comments this gives 5 + 1 = 6, as commentListLoadsTheNextPage
            // also checks.
            assertEquals(Math.min(5, comments.size()) + (comments.size() > 5 ? 1 : 0), shown.getChildCount());
            for (int i = 0; i < Math.min(5, comments.size()); i++) {
                // The inline rows follow the server's order for the first five comments.
                assertEquals(comments.get(i).get("comment").getAsString(), commentText(shown.getChildAt(i)));
            }

            setWeightUnit("1");
            // Pausing and resuming makes the view reread the unit; 23lb 4oz is 23.25 lb, and 23.25
            // × 0.4536 is about 10.546, shown as 10.55kg.
            controller.pause().resume();
            assertEquals("Weight: 10.55kg, bait: Boilie", text(activity, R.id.label_weight_bait));

            // A two-pane list shows another catch in the same view: its labels show that catch's values.
            assertEquals("Location: Linear Fisheries", text(activity, R.id.label_location));
            final CatchViewFragment fragment = (CatchViewFragment)activity.getSupportFragmentManager().findFragmentByTag("catch_view");
            // loadCatch reuses the same fragment, so this checks that the labels are replaced
            // rather than left over from catch 1.
            fragment.loadCatch(session, 3, true);
            idleUntil(fragment::hasCatch);
            assertEquals("Bream", text(activity, R.id.label_description));
            assertEquals("Location: Ferry Meadows Lakes", text(activity, R.id.label_location));
        } finally {
            // Removing the key restores the default unit for later tests even if an assertion
            // above fails.
            PreferenceManager.getDefaultSharedPreferences(app).edit().remove("weight").commit();
        }
    }

    @Test
    public void addCommentFromTheMenuRefusesAnEmptyOne()
    {
        int session = signIn();
        // A fresh catch has no comments yet, so the empty check and the index 0 lookup below see
        // only this test's comment.
        long catchId = submitCatch(session, "Rudd", "i12");
        try {
            CatchViewActivity view = open(session, catchId).get();

            shadowOf(view).clickMenuItem(R.id.action_new_comment);
            // The comment form is started for a result; its intent is reused below to deliver that
            // result back.
            ShadowActivity.IntentForResult request = shadowOf(view).getNextStartedActivityForResult();
            final NewCommentActivity form = Robolectric.buildActivity(NewCommentActivity.class, request.intent).setup().get();

            shadowOf(form).clickMenuItem(R.id.action_submit);
            EditText field = (EditText)form.findViewById(R.id.comment_text);
            // Submitting the empty field sets an error on it and must save nothing on the server.
            assertEquals("Please enter a comment.", field.getError().toString());
            assertTrue(server.commentsOf(catchId).isEmpty());

            field.setText("Lovely colours on that rudd");
            shadowOf(form).clickMenuItem(R.id.action_submit);
            // Waiting for the form to finish also waits for the save, since the server is checked
            // right after.
            idleUntil(form::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
            assertEquals("Lovely colours on that rudd", server.commentsOf(catchId).get(0).get("comment").getAsString());

            // Feeding the form's result to the catch view must make it show the new comment first
            // and raise a toast.
            shadowOf(view).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
            ViewGroup shown = (ViewGroup)view.findViewById(R.id.layout_comments);
            assertEquals("Lovely colours on that rudd", commentText(shown.getChildAt(0)));
            assertEquals("Your comment has been saved.", ShadowToast.getTextOfLatestToast());
        } finally {
            deleteCatch(session, catchId);
        }
    }

    @Test
    public void commentListLoadsTheNextPage()
    {
        int session = signIn();
        long catchId = submitCatch(session, "Ide", "i30");
        try {
            // Twelve comments: more than the five shown inline and more than the ten of the full
            // list's first page.
            for (int i = 1; i <= 12; i++) {
                saveComment(session, catchId, "Comment " + i);
            }
            CatchViewActivity view = open(session, catchId).get();
            ViewGroup shown = (ViewGroup)view.findViewById(R.id.layout_comments);
            assertEquals(6, shown.getChildCount());

            view.findViewById(R.id.layout_comments_container).performClick();
            CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class,
                    shadowOf(view).getNextStartedActivity()).setup().get();
            final ListView listView = (ListView)list.findViewById(R.id.listView);
            final ListAdapter adapter = listView.getAdapter();
            // The first page holds ten comments; the eleventh entry is a null placeholder marking
            // that more remain.
            idleUntil(() -> adapter.getCount() == 11);
            assertNull(adapter.getItem(10));

            // Scrolling on while the next page is asked for asks for it once.
            List<Runnable> held = new ArrayList<Runnable>();
            // Async tasks are captured instead of run, so the test can count how many page
            // requests start while the first is still pending.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            // Selecting the placeholder at position 10 starts the next page load; moving to 9
            // after 100 ms scrolls again while that load is held.
            listView.setSelection(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            listView.setSelection(9);
            shadowOf(Looper.getMainLooper()).idle();
            // The override is lifted before the held task runs so later tasks execute normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
            // Exactly one held task means the second scroll did not ask for the same page again.
            assertEquals(1, held.size());
            held.get(0).run();
            // After the second page the placeholder is gone and the last two comments fill
            // positions 10 and 11.
            idleUntil(() -> adapter.getCount() == 12 && adapter.getItem(11) != null);
            List<JsonObject> comments = server.commentsOf(catchId);
            for (int i = 0; i < 12; i++) {
                assertEquals(comments.get(i).get("comment").getAsString(), ((ApiClient.Comment)adapter.getItem(i)).getComment());
            }
        } finally {
            deleteCatch(session, catchId);
        }
    }

    @Test
    public void tappingThePhotoViewsItThroughTheFileProvider() throws IOException
    {
        CatchViewActivity view = open(signIn(), 4).get();

        // Tapping the photo hands it to a viewer by content URI with read permission, not by file
        // path.
        view.findViewById(R.id.image).performClick();
        Intent viewer = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertTrue(viewer.getType().startsWith("image/"));
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content://com.prilelix.fishing.fileprovider/images/FishOnPreview.jpg", viewer.getData().toString());
        // The file behind the URI sits in the images folder of the app's files directory and
        // decodes to the same 600-pixel width as the shown photo.
        byte[] shared = Files.readAllBytes(new File(app.getFilesDir(), "images/FishOnPreview.jpg").toPath());
        assertEquals(600, BitmapFactory.decodeByteArray(shared, 0, shared.length).getWidth());
    }

    @Test
    public void commentPagingRulesAndAMissingCatch()
    {
        // Builds a comments page by hand: 12 in all, next offset 10 and 2 remaining, with one row.
        JSONObject page = new JSONObject();
        page.put("count", 12L);
        page.put("nextOffset", 10L);
        page.put("remain", 2L);
        JSONObject row = new JSONObject();
        row.put("comment", "Nice one");
        JSONArray list = new JSONArray();
        list.add(row);
        page.put("list", list);
        JSONObject response = new JSONObject();
        response.put("comments", page);
        // parsePageInfo copies nextOffset and remain into a Bundle under next_offset and remain.
        Bundle info = ApiClient.Comment.parsePageInfo(response);
        assertEquals(10L, info.getLong("next_offset"));
        assertEquals(2L, info.getLong("remain"));
        assertEquals("Nice one", ApiClient.Comment.parseList(response).get(0).getComment());
        // With remain given as the string "2" instead of a number, parsePageInfo returns null
        // rather than a partial Bundle.
        page.put("remain", "2");
        assertNull(ApiClient.Comment.parsePageInfo(response));
        // A response without a comments object parses to an empty list.
        assertTrue(ApiClient.Comment.parseList(new JSONObject()).isEmpty());

        // Catch 999999 is expected not to exist, so loading it ends in a problem dialog.
        CatchViewActivity view = Robolectric.buildActivity(CatchViewActivity.class,
                CatchViewActivity.createIntent(app, signIn(), 999999, true)).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog problem = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals("This catch is no longer available",
                ((TextView)problem.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog must close the catch view.
        problem.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(view::isFinishing);
    }
}
