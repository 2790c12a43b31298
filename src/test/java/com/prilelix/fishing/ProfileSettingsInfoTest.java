/*
 * Drives the profile, settings, help and about screens under Robolectric against the harness's
 * server, and checks that the register and profile forms refuse bad input without changing what
 * that server holds. Most tests start MainActivity through startHome, which stores a session id in
 * preferences before setup, then reach a screen by a menu click or openGridItem and build the
 * started intent into the real activity. Profile tests first create a user directly through
 * ApiClient with a unique email and sign in with it. After acting, they read the stored user back
 * with server.user to check what was saved or left unchanged.
 */
package com.prilelix.fishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;

/** The profile, settings, help and about screens; the profile and register forms' refusals. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsInfoTest extends AppHarness
{
    /**
     * Writes the session id to preferences before building MainActivity so the home screen finds
     * it at setup, then waits until BillingManager is no longer loading before handing the
     * activity back.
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

    /** Opens the home grid's item of that type and returns the screen it starts. */
    private static Intent openGridItem(MainActivity home, long type)
    {
        GridView grid = (GridView)home.findViewById(R.id.gridview);
        // Walks adapter ids from position 0 until one equals the type, so a type the grid does not
        // hold runs past the adapter's end; callers pass 11 for settings and 9 for help.
        int position = 0;
        while (grid.getAdapter().getItemId(position) != type) {
            position++;
        }
        // The click passes the type as the item id along with the position found.
        grid.performItemClick(null, position, type);
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * The nanoTime in the email gives each call a new user on the shared server; password
     * catch123, country IE and category Game are the values the profile test expects back.
     */
    private String registerAngler(String name) throws Exception
    {
        String email = "profile." + System.nanoTime() + "@angler.example";
        Bundle args = new Bundle();
        args.putString("user_id", email);
        args.putString("password", "catch123");
        args.putString("name", name);
        args.putString("country_code", "IE");
        args.putString("category", "Game");
        new ApiClient().register(app, args);
        return email;
    }

    /**
     * Reads, through the WebView's shadow, the last URL loaded into the WebView inside the given
     * view.
     */
    private static String urlOf(View page)
    {
        return shadowOf((WebView)page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void profileLoadsEditsAndSaves() throws Exception
    {
        String email = registerAngler("Ada Perch");
        MainActivity home = startHome(signIn(email, "catch123"));
        shadowOf(home).clickMenuItem(R.id.action_profile);
        // The profile screen is built from the intent the home screen started when its profile
        // menu item was clicked.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The fields are read only once the splash layout is gone, which marks the end of loading
        // the profile.
        idleUntil(() -> profile.findViewById(R.id.splash_layout).getVisibility() == View.GONE);
        assertEquals("Ada Perch", ((EditText)profile.findViewById(R.id.name)).getText().toString());
        assertEquals("Game", ((Button)profile.findViewById(R.id.category)).getText().toString());
        // The stored country code IE is shown as the country name.
        assertEquals("Ireland", ((Button)profile.findViewById(R.id.nationality)).getText().toString());

        ((EditText)profile.findViewById(R.id.name)).setText("Ada Roach");
        ((EditText)profile.findViewById(R.id.password)).setText("newpass1");
        ((EditText)profile.findViewById(R.id.confirm_password)).setText("newpass1");
        profile.findViewById(R.id.category).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Choosing the first category in the dialog is what later reads back from the server as
        // "Coarse".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A camera photo cancelled leaves no picture to send.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Both the camera and the gallery intents get a resolving activity, so the picture chooser
        // has something to start.
        for (Intent source : new Intent[] { new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI) }) {
            ResolveInfo photos = new ResolveInfo();
            photos.activityInfo = new ActivityInfo();
            photos.activityInfo.packageName = "com.example.photos";
            photos.activityInfo.name = "com.example.photos.Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(source, photos);
        }
        profile.findViewById(R.id.picture).performClick();
        // The first chooser item starts the camera capture for a result, as the next two lines
        // confirm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Cancelling the camera leaves no picture, so the save sends none and has_picture stays
        // false.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_CANCELED, null);
        shadowOf(profile).clickMenuItem(R.id.action_submit);
        // Saving is asynchronous; the activity finishing marks that the server has answered.
        idleUntil(profile::isFinishing);

        JsonObject user = server.user(email);
        // The edited name "Ada Roach" is stored with "Roach" as the last name.
        assertEquals("Roach", user.get("last_name").getAsString());
        assertEquals("newpass1", user.get("pwd").getAsString());
        assertEquals("Coarse", user.get("category").getAsString());
        assertEquals("IE", user.get("country_code").getAsString());
        assertFalse(user.get("has_picture").getAsBoolean());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        // The default passed is also empty, so this holds whether the saved login password was
        // cleared or removed.
        assertEquals("", AppHelper.getStringPref(app, "login_pwd", ""));
    }

    @Test
    public void settingsShowTheThreeChoicesAndTheOtherScreensReadThem()
    {
        MainActivity home = startHome(0);
        // Grid item 11 opens the settings screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, openGridItem(home, 11)).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        assertEquals(3, screen.getPreferenceCount());
        assertEquals("weight", screen.getPreference(0).getKey());
        assertEquals("show_fisheries", screen.getPreference(1).getKey());
        assertEquals("search_range", screen.getPreference(2).getKey());
        // The -1 default shows that weight is already stored as 0 before any choice is made.
        assertEquals(0, AppHelper.getIntPref(app, "weight", -1));

        ListView list = settings.getListView();
        // Position 0 is the weight list; choosing its item 1 is what sets weight to 1, checked at
        // the end.
        shadowOf(list).performItemClick(0);
        AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(units).clickOnItem(1);
        // The list preference closes its dialog by a post to the dialog's window, which the host never attaches.
        units.dismiss();
        // Clicking the second preference toggles show_fisheries on without a dialog; the third
        // opens the range list.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);
        AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
        // The range list's item 2 stores 25.
        shadowOf(range).clickOnItem(2);
        range.dismiss();
        // The default 10 differs from 25, so the wait ends only once the chosen range is written.
        idleUntil(() -> AppHelper.getIntPref(app, "search_range", 10) == 25);

        assertEquals(1, AppHelper.getIntPref(app, "weight", 0));
        assertTrue(AppHelper.getBooleanPref(app, "show_fisheries", false));
    }

    @Test
    public void helpLoadsTheServersHelpPage()
    {
        MainActivity home = startHome(0);
        // Grid item 9 opens the help screen.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, openGridItem(home, 9)).setup().get();
        // The help page comes from the server's base URL, not from a fixed address.
        assertEquals(server.url() + "/help.htm", urlOf(help.getWindow().getDecorView()));
    }

    @Test
    public void aboutShowsTheLicenceTabThenThePrivacyTab()
    {
        MainActivity home = startHome(0);
        shadowOf(home).clickMenuItem(R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TabLayout tabs = (TabLayout)about.findViewById(R.id.tabLayout);
        ViewPager pager = (ViewPager)about.findViewById(R.id.pager);
        assertEquals(2, tabs.getTabCount());
        assertEquals(about.getString(R.string.label_license), tabs.getTabAt(0).getText().toString());
        assertEquals(about.getString(R.string.label_privacy), tabs.getTabAt(1).getText().toString());
        // The adapter returns the fragment of the current page, page 0 being the licence tab,
        // whose WebView shows the server's about page.
        Fragment page = (Fragment)pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertEquals(server.url() + "/about.htm", urlOf(page.getView()));

        // Selecting the tab moves the pager, which the wait below confirms before reading the
        // page.
        tabs.getTabAt(1).select();
        idleUntil(() -> pager.getCurrentItem() == 1);
        page = (Fragment)pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // The privacy tab loads a fixed outside address rather than a page of the server.
        assertEquals("https://termsfeed.com/privacy-policy/PRIVACY_POLICY_ID", urlOf(page.getView()));
    }

    @Test
    public void registerAndProfileFormsRefuseMissingOrMismatchedFields() throws Exception
    {
        // The register form needs no session or starting intent.
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText userId = (EditText)form.findViewById(R.id.user_id);
        EditText pwd = (EditText)form.findViewById(R.id.password);
        EditText confirm = (EditText)form.findViewById(R.id.confirm_password);
        // With every field empty, the user id is the first field refused.
        shadowOf(form).clickMenuItem(R.id.action_submit);
        assertEquals(form.getString(R.string.error_user_id), userId.getError().toString());

        userId.setText("refused." + System.nanoTime() + "@angler.example");
        ((EditText)form.findViewById(R.id.name)).setText("Refused Angler");
        // "short" fails the password rule, while "longenough" below passes it.
        pwd.setText("short");
        shadowOf(form).clickMenuItem(R.id.action_submit);
        assertEquals(form.getString(R.string.error_password), pwd.getError().toString());

        pwd.setText("longenough");
        confirm.setText("different1");
        shadowOf(form).clickMenuItem(R.id.action_submit);
        assertEquals(form.getString(R.string.error_password_mismatch), confirm.getError().toString());

        confirm.setText("longenough");
        shadowOf(form).clickMenuItem(R.id.action_submit);
        // With id, name and matching passwords set but no nationality chosen, the form refuses in
        // a dialog rather than on a field.
        assertEquals(form.getString(R.string.error_nationality), HomeAndAccountTest.dialogMessage());
        // No user is created on the server, and the form stays open.
        assertNull(server.user(userId.getText().toString()));
        assertFalse(form.isFinishing());

        String email = registerAngler("Bea Tench");
        signIn(email, "catch123");
        // This time ProfileActivity is built without an intent, relying on the session from
        // signIn.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idleUntil(() -> profile.findViewById(R.id.splash_layout).getVisibility() == View.GONE);
        EditText name = (EditText)profile.findViewById(R.id.name);
        // An empty name is refused on the name field before any save is attempted.
        name.setText("");
        shadowOf(profile).clickMenuItem(R.id.action_submit);
        assertEquals(profile.getString(R.string.error_name), name.getError().toString());
        name.setText("Bea Tench");
        ((EditText)profile.findViewById(R.id.password)).setText("newpass1");
        shadowOf(profile).clickMenuItem(R.id.action_submit);
        assertEquals(profile.getString(R.string.error_password_confirm),
                ((EditText)profile.findViewById(R.id.confirm_password)).getError().toString());
        assertFalse(profile.isFinishing());
        // Neither refused submit reached the server, so the password is still the registered one.
        assertEquals("catch123", server.user(email).get("pwd").getAsString());
    }
}
