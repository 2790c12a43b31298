/*
 * Robolectric tests drive the home screen and the registration form against the harness's server,
 * and check the home grid, the options menu and the stored session through sign-in, sign-out,
 * password reset, registration and the session check at start. They also parse a login answer with
 * ApiClient.LoginResponse directly. Each scenario that needs the home screen goes through
 * startHome, which writes the session id to preferences before the activity is built, so the
 * caller decides what session the screen finds at start. The other helpers read state back through
 * Robolectric shadows and fill the sign-in dialog. Asynchronous work is awaited with idleUntil
 * before anything is asserted. The grid holds 8 items signed out and 10 signed in.
 */
package com.prilelix.fishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** The home screen, signing in and out, password reset, registration and the session check at start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeAndAccountTest extends AppHarness
{
    /**
     * Saves the session id first, because the activity reads it while setup() creates it; 0 means
     * signed out throughout these tests. It then waits until the BillingManager singleton stops
     * loading, so callers get a screen whose start-up work has settled.
     */
    private MainActivity startHome(int sessionId)
    {
        HashMap<String, Object> prefs = new HashMap<String, Object>();
        prefs.put("session_id", sessionId);
        AppHelper.savePreferences(app, prefs);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> !BillingManager.getInstance().isLoading());
        return home;
    }

    /**
     * The cast to GridView and the call on its adapter mean the grid must already have an adapter,
     * so tests whose count may still change wrap this call in idleUntil.
     */
    private static int gridCount(Activity home)
    {
        return ((GridView)home.findViewById(R.id.gridview)).getAdapter().getCount();
    }

    /**
     * Builds a fresh RoboMenu and runs onCreateOptionsMenu and then onPrepareOptionsMenu, the same
     * order the framework uses. Item visibility therefore reflects the session at the moment of
     * the call, and calling it again after a sign-in shows the new state without recreating the
     * activity.
     */
    private static Menu menuOf(Activity home)
    {
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * LoginActivityTest reuses this helper, so it is package visible. It returns null when no
     * dialog was shown or the latest one is no longer showing, which lets idleUntil conditions
     * test for null before calling contains. Otherwise it returns the text of the dialog's
     * standard message view.
     */
    static String dialogMessage()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView)dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /**
     * Waits until the latest alert dialog is showing and also has the user name field. Without
     * that field check, an earlier message dialog, such as the server's refusal, could be taken
     * for the login dialog. The dialog comes back filled in but not yet submitted.
     */
    private static AlertDialog openLogin(MainActivity home, String user, String pwd)
    {
        shadowOf(home).clickMenuItem(R.id.action_signin);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.user_name) != null);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)login.findViewById(R.id.user_name)).setText(user);
        ((EditText)login.findViewById(R.id.password)).setText(pwd);
        return login;
    }

    @Test
    public void homeSignedOutShowsEightItemsAndTheMenuFollowsTheSession()
    {
        MainActivity home = startHome(0);
        // The grid may be filled after setup, so the test waits for the eight signed-out items
        // before reading the first item's label bundle.
        idleUntil(() -> gridCount(home) == 8);
        GridView grid = (GridView)home.findViewById(R.id.gridview);
        assertEquals(home.getString(R.string.tab_search), ((Bundle)grid.getAdapter().getItem(0)).getString("label"));
        Menu menu = menuOf(home);
        assertTrue(menu.findItem(R.id.action_signin).isVisible());
        assertTrue(menu.findItem(R.id.action_register).isVisible());
        assertFalse(menu.findItem(R.id.action_signout).isVisible());
        assertFalse(menu.findItem(R.id.action_profile).isVisible());
        assertFalse(menu.findItem(R.id.action_settings).isVisible());

        // signIn is called after the home screen has started, and only the menu is rebuilt. The
        // flipped visibility therefore has to come from the session as it stands when the menu is
        // prepared.
        signIn();
        menu = menuOf(home);
        assertFalse(menu.findItem(R.id.action_signin).isVisible());
        assertFalse(menu.findItem(R.id.action_register).isVisible());
        assertTrue(menu.findItem(R.id.action_signout).isVisible());
        assertTrue(menu.findItem(R.id.action_profile).isVisible());
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
    }

    @Test
    public void signInFromTheMenuShowsTheServersRefusalThenSignsIn()
    {
        MainActivity home = startHome(0);
        AlertDialog login = openLogin(home, "demo@angler.example", "wrong");
        // A wrong password is sent first. The refusal text comes from the server, so the wait
        // matches part of it rather than a string resource.
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> dialogMessage() != null && dialogMessage().contains("Wrong password"));

        // The sign-in dialog is opened again from the menu for the second, correct attempt.
        login = openLogin(home, "demo@angler.example", "catch123");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Success is detected by the stored session id becoming non-zero; the toast and the
        // ten-item grid are checked only after that.
        idleUntil(() -> AppHelper.getSessionId(app) != 0);
        assertEquals(home.getString(R.string.signin_success), ShadowToast.getTextOfLatestToast());
        assertEquals(10, gridCount(home));
        // The user name is kept in preferences, while the password preference is expected to read
        // back as empty.
        assertEquals("demo@angler.example", AppHelper.getStringPref(app, "login_user", ""));
        assertEquals("", AppHelper.getStringPref(app, "login_pwd", ""));
    }

    @Test
    public void signOutClearsTheSession()
    {
        // Starts with a live session, so the grid is awaited at its signed-in count of ten first.
        MainActivity home = startHome(signIn());
        idleUntil(() -> gridCount(home) == 10);
        shadowOf(home).clickMenuItem(R.id.action_signout);
        // The checks follow the menu click directly with no idle wait, so sign-out has to clear
        // the session, shrink the grid to eight and empty the catches synchronously.
        assertEquals(0, AppHelper.getSessionId(app));
        assertEquals(8, gridCount(home));
        assertTrue(AppHelper.getCatches().isEmpty());
    }

    @Test
    public void forgotPasswordSendsTheResetOrSaysTheAddressIsUnknown()
    {
        MainActivity home = startHome(0);
        // The forgot-password link sits inside the sign-in dialog. The wait for the email field
        // makes sure the reset dialog, and not the sign-in dialog, is the latest one.
        openLogin(home, "", "").findViewById(R.id.label_forgot_password).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.email) != null);
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)reset.findViewById(R.id.email)).setText("niamh@angler.example");
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> home.getString(R.string.info_password_reset).equals(dialogMessage()));
        // A known address produces the reset information message and is recorded by the server.
        assertTrue(server.passwordResets().contains("niamh@angler.example"));

        openLogin(home, "", "").findViewById(R.id.label_forgot_password).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.email) != null);
        reset = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)reset.findViewById(R.id.email)).setText("nobody@angler.example");
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An address the server does not know produces the not-recognised message, and no reset is
        // recorded for it.
        idleUntil(() -> home.getString(R.string.error_email_not_recognised).equals(dialogMessage()));
        assertFalse(server.passwordResets().contains("nobody@angler.example"));
    }

    @Test
    public void registerWithCategoryCountryAndPicture() throws Exception
    {
        MainActivity home = startHome(0);
        shadowOf(home).clickMenuItem(R.id.action_register);
        // The form is started for a result. The same intent builds RegisterActivity here and is
        // later used to deliver the form's result back to the home screen.
        Intent start = shadowOf(home).getNextStartedActivityForResult().intent;
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class, start).setup().get();

        // nanoTime makes the address new on every run, so the first submission creates a fresh
        // user and the second one further down is a duplicate.
        String email = "reg." + System.nanoTime() + "@angler.example";
        ((EditText)form.findViewById(R.id.user_id)).setText(email);
        ((EditText)form.findViewById(R.id.name)).setText("Rowan Pike");
        ((EditText)form.findViewById(R.id.password)).setText("secret99");
        ((EditText)form.findViewById(R.id.confirm_password)).setText("secret99");

        form.findViewById(R.id.category).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The fifth entry of the category list is expected to set the button text to Predator.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("Predator", ((Button)form.findViewById(R.id.category)).getText().toString());

        form.findViewById(R.id.nationality).performClick();
        // The country list fills after the dialog opens, so the test waits until it holds more
        // than ten entries before searching it.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() > 10);
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        int ireland = 0;
        // A linear scan finds the position of Ireland, because its index depends on the loaded
        // list.
        while (!"Ireland".equals(countries.getListView().getItemAtPosition(ireland))) {
            ireland++;
        }
        shadowOf(countries).clickOnItem(ireland);
        assertEquals("Ireland", ((Button)form.findViewById(R.id.nationality)).getText().toString());

        // Registers an activity for the gallery pick intent in Robolectric's package manager, so
        // the picture click has something to resolve to.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        form.findViewById(R.id.picture).performClick();
        Intent picked = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picked.getAction());
        // A small 40 by 30 JPEG written to the cache directory stands in for the chosen picture.
        // It is delivered as a file Uri in the pick result.
        File jpeg = new File(app.getCacheDir(), "me.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        assertEquals(form.getString(R.string.pic_selected), ((TextView)form.findViewById(R.id.picture)).getText().toString());

        shadowOf(form).clickMenuItem(R.id.action_submit);
        // Submitting is asynchronous; the form finishing marks a successful registration.
        idleUntil(form::isFinishing);
        JsonObject user = server.user(email);
        assertNotNull(user);
        // Only the first word of the entered name is expected in first_name, the chosen country is
        // expected as its IE code, and the picture is expected to arrive as has_picture.
        assertEquals("Rowan", user.get("first_name").getAsString());
        assertEquals("IE", user.get("country_code").getAsString());
        assertEquals("Predator", user.get("category").getAsString());
        assertTrue(user.get("has_picture").getAsBoolean());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        // The result intent carries the new user name and password back to the caller.
        assertEquals(email, result.getStringExtra("user_name"));
        assertEquals("secret99", result.getStringExtra("password"));

        // Feeding the form's result to the home screen should bring up the registration-done
        // message.
        shadowOf(home).receiveResult(start, Activity.RESULT_OK, result);
        assertEquals(home.getString(R.string.register_done), dialogMessage());

        // A second form with the same address picks its country through onCountrySelected with a
        // null view, which skips the country dialog.
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class, start).setup().get();
        ((EditText)again.findViewById(R.id.user_id)).setText(email);
        ((EditText)again.findViewById(R.id.name)).setText("Rowan Pike");
        ((EditText)again.findViewById(R.id.password)).setText("secret99");
        ((EditText)again.findViewById(R.id.confirm_password)).setText("secret99");
        again.onCountrySelected(null, "Ireland", "IE");
        shadowOf(again).clickMenuItem(R.id.action_submit);
        // The server refuses the duplicate address, and the form stays open.
        idleUntil(() -> dialogMessage() != null && dialogMessage().contains("already registered"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void sessionCheckAtStartLoadsFollowsOrSignsOut()
    {
        int session = signIn();
        // Clearing the catches and zeroing the catch limit means the wait below can only end once
        // the start-up session check has loaded them again.
        AppHelper.setCatches(null);
        AppHelper.setCatchLimit(0);
        MainActivity home = startHome(session);
        idleUntil(() -> AppHelper.getCatchLimit() == 10);
        // The reloaded catches are expected to match the server's follows for user 1 one for one.
        assertEquals(server.followsOf(1).size(), AppHelper.getCatches().size());
        assertEquals(10, gridCount(home));

        // 12345 is a session id the server does not know. The start-up check is expected to sign
        // out, resetting the session to 0, shrinking the grid to eight and emptying the catches.
        MainActivity stale = startHome(12345);
        idleUntil(() -> AppHelper.getSessionId(app) == 0);
        assertEquals(8, gridCount(stale));
        assertTrue(AppHelper.getCatches().isEmpty());
    }

    @Test
    public void loginAnswerReadsSessionFollowsAndTheirRadius() throws Exception
    {
        // LoginResponse is an inner class, so it is created through an ApiClient instance.
        ApiClient.LoginResponse login = ApiClient.getInstance(app).new LoginResponse();
        login.setJson(new JSONObject("{\"sessionId\": 104242, \"isAdmin\": 1, \"rm_angler_id\": 2, \"max_follows\": 10,"
                + " \"follows\": [{\"id\": 7, \"angler_id\": 3, \"radius\": \"m0\"},"
                + " {\"id\": 8, \"lat\": 51.75, \"lng\": -1.25, \"radius\": \"k10\", \"description\": \"Oxford\"},"
                + " {\"id\": 9, \"radius\": \"m20\"}, {\"id\": 10, \"angler_id\": 4}]}"));
        // The header fields map directly: sessionId, isAdmin as a boolean from 1, rm_angler_id and
        // max_follows.
        assertEquals(104242, login.getSessionId());
        assertTrue(login.isAdmin());
        assertEquals(2, login.getRmAnglerId());
        assertEquals(10, login.getMaxFollows());
        ArrayList<ApiClient.Follow> follows = login.getFollows();
        assertEquals(4, follows.size());
        assertEquals(3, follows.get(0).getAnglerId());
        // A radius string is a letter followed by digits. k10 gives unit 1 and value 10, which
        // comes out as 6 miles. m20 gives unit 0 and 20 miles. A follow with no radius has value
        // 0.
        assertEquals(1, follows.get(1).getRadiusUnit());
        assertEquals(10, follows.get(1).getRadiusValue());
        assertEquals(6, follows.get(1).getRadiusMiles());
        assertEquals("Oxford", follows.get(1).getDescription());
        assertEquals(0, follows.get(2).getRadiusUnit());
        assertEquals(20, follows.get(2).getRadiusMiles());
        assertEquals(0, follows.get(3).getRadiusValue());
        // buildRadiusString goes the other way, so unit 1 with value 10 gives back k10.
        assertEquals("k10", ApiClient.Follow.buildRadiusString(1, 10));

        // An answer carrying only sessionId falls back to no follows, not admin, and a max_follows
        // of 0.
        login.setJson(new JSONObject("{\"sessionId\": 5}"));
        assertTrue(login.getFollows().isEmpty());
        assertFalse(login.isAdmin());
        assertEquals(0, login.getMaxFollows());
    }
}
