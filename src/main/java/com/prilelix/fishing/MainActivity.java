/*
 * Runs the home screen: a grid of section tiles that changes with sign-in state, an options menu,
 * and the sign-in, password-reset and registration flows. On first creation it asks for the
 * accounts permission to set up billing, and starts a background GCM token fetch whose result
 * triggers a server session check; that check either marks the user signed in or clears the stored
 * session. Alert dialogs carry an id, and onDialogAction uses it to reopen the login or reset
 * dialog after an error. A GoogleApiClient connects in onStart and disconnects in onStop; once
 * connected it asks for location permission and stores fused location fixes for the map and
 * new-catch screens. The resolvingError flag and the GCM token are kept across recreation through
 * the saved instance state.
 */
package com.prilelix.fishing;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PasswordResetFragment.PasswordResetFragmentListener, BillingManager.SetupListener, LoginDialogFragment.LoginListener {
    /**
     * Dialog ids passed to showAlertDialog: onDialogAction reopens the login dialog for
     * LOGIN_DIALOG (1) and the reset dialog for RESET_PASSWORD_DIALOG (2); any other id, such as
     * NO_DIALOG or DialogInterface.BUTTON_POSITIVE (-1), just dismisses.
     */
    private static int NO_DIALOG = 0;
    private static int RESET_PASSWORD_DIALOG = 2;
    private static int LOGIN_DIALOG = 1;
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Kept distinct from request code 1, which onActivityResult treats as the registration result.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    /**
     * True while a Play services resolution or error dialog is pending; it stops onStart from
     * connecting and makes onConnectionFailed return early.
     */
    private boolean resolvingError = false;
    private GoogleApiClient googleApiClient;
    /**
     * Null until GcmTokenTask finishes, then the trimmed token, which is empty if the fetch
     * failed; it is sent with both login and checkSession.
     */
    private String gcmRegId = null;

    //region overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The frame is inflated without a parent so activity_main and the toolbar can be placed
        // into its main_layout and base_layout before it becomes the content view.
        ViewGroup layout = (ViewGroup)layoutInflater.inflate(R.layout.standard_layout, null, false);

        layoutInflater.inflate(R.layout.activity_main, (ViewGroup)layout.findViewById(R.id.main_layout), true);
        AppHelper.addToolbar(this, (ViewGroup)layout.findViewById(R.id.base_layout), 0);

        AppHelper.setViewAlpha(layout.findViewById(R.id.imageView), 0.1f);

        setContentView(layout);

        GridView gv = (GridView)layout.findViewById(R.id.gridview);
        // The id comes from ItemAdapter.getItemId, which returns the tile's type, not its
        // position; for example, when signed out, position 1 is Follows with type 7, so
        // openSection(7, 0) opens FollowsListActivity.
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (id == 11) {
                    AppHelper.openSettings(MainActivity.this);
                } else if (id == 10) {
                    AppHelper.openAbout(MainActivity.this);
                } else if (id == 9) {
                    AppHelper.openHelp(MainActivity.this);
                } else if (id != -1) {
                    openSection((int)id, 0);
                }
            }
        });

        // The grid starts in signed-out form; the session check or a sign-in rebuilds it.
        populateGrid(false);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppHelper.setAppVersion(packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            AppHelper.setAppVersion("0.0", 0);
        }

        // These startup steps (billing, token fetch, preference defaults) run only on a fresh
        // start; after recreation only the saved flag and token are restored.
        if (savedInstanceState == null) {
            // Permission request code 1; billing is set up whether or not the permission is
            // granted, with an empty user when it is denied.
            requestPermission(Manifest.permission.GET_ACCOUNTS, getString(R.string.alert_get_accounts_rationale), 1, new PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    String billingUser = "";
                    String user;
                    AccountManager accountManager = AccountManager.get(MainActivity.this);

                    Log.d("MainActivity", "Searching for Google accounts ...");
                    Account accounts[] = accountManager.getAccountsByType("com.google");
                    if (accounts.length != 0) {
                        // The last Google account returned is used; with no Google accounts, the
                        // user is an empty string.
                        user = accounts[accounts.length - 1].name;
                    } else {
                        user = billingUser;
                    }

                    BillingManager.getInstance().setup(MainActivity.this, user);
                }

                @Override
                public void onPermissionDenied() {
                    BillingManager.getInstance().setup(MainActivity.this, "");
                }
            });


            //GCM
            new GcmTokenTask().execute(new Context[]{this});


            //prefs
            PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
            int version = AppHelper.versionToNumber(AppHelper.getStringPref(this, "version_name", "0.0"), false);
            int currentVersion = AppHelper.versionToNumber("", false);
            // When the two version numbers differ, the version_name preference is overwritten with
            // AppHelper.getAppVersion().
            if (currentVersion != version) {
                HashMap<String, Object> prefs = new HashMap<String, Object>(3);
                prefs.put("version_name", AppHelper.getAppVersion());
                AppHelper.savePreferences(this, prefs);
            }
        } else {
            resolvingError = savedInstanceState.getBoolean(STATE_RESOLVING_ERROR);
            gcmRegId = savedInstanceState.getString("gcm_reg_id");
        }

        // The client is built on every creation, including recreation, because onStart needs it to
        // connect.
        buildApiClient();
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, resolvingError);
        outState.putString("gcm_reg_id", gcmRegId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While a resolution is pending, connecting is left to onActivityResult once the
        // resolution returns OK.
        if (!resolvingError) {
            googleApiClient.connect();
        }

    }

    @Override
    protected void onStop() {
        // Pairs with connect in onStart, so location updates stop while the activity is not
        // visible.
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // BillingManager is a shared instance; it is disposed when this activity is destroyed.
        BillingManager.getInstance().dispose();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu  menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConsumeFinished(BillingManager billingManager, String purchaseToken) {
        // Shows a confirmation first, then hands on to BaseActivity's handling.
        AppHelper.showMessage(this, "Consume Purchase", "DONE");
        super.onConsumeFinished(billingManager, purchaseToken);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A session id of 0 means signed out: only sign-in and register are shown. Any other value
        // shows sign-out, settings and profile instead.
        if (AppHelper.getSessionId(this) != 0) {
            menu.findItem(R.id.action_signin).setVisible(false);
            menu.findItem(R.id.action_signout).setVisible(true);
            menu.findItem(R.id.action_settings).setVisible(true);
            menu.findItem(R.id.action_register).setVisible(false);
            menu.findItem(R.id.action_profile).setVisible(true);
        } else {
            menu.findItem(R.id.action_signin).setVisible(true);
            menu.findItem(R.id.action_signout).setVisible(false);
            menu.findItem(R.id.action_settings).setVisible(false);
            menu.findItem(R.id.action_register).setVisible(true);
            menu.findItem(R.id.action_profile).setVisible(false);
        }

        ActionBar actionBar = getSupportActionBar();
        // Up navigation is turned off on this screen.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every item handled here; unknown items take the superclass result.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_settings:
                AppHelper.openSettings(this);
                break;

            case R.id.action_help:
                AppHelper.openHelp(this);
                break;

            case R.id.action_about:
                AppHelper.openAbout(this);
                break;

            case R.id.action_signin:
                showLoginDialog();
                break;

            case R.id.action_signout:
                signOut();
                break;

            case R.id.action_register:
                startRegistration();
                break;

            case R.id.action_profile:
                openProfile();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 1 is the RegisterActivity started by startRegistration.
            case 1:
                onRegisterResult(resultCode);
                break;

            case REQUEST_RESOLVE_ERROR:
                // The flag is cleared whatever the result, so a later failure can start a new
                // resolution; the client reconnects only on RESULT_OK and only if it is not
                // already connecting or connected.
                resolvingError = false;
                if (resultCode == RESULT_OK) {
                    if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                        googleApiClient.connect();
                    }
                }

                break;
        }
    }

    //region fragment callbacks
    @Override
    public void onResetRequested(String email) {
        // Captured so the callbacks can hide the progress indicator on this activity.
        final Activity parent = this;

        AppHelper.setProgressVisible(this, true);
        ApiClient.getInstance(this).resetPassword(email, new ApiClient.Callback() {
            @Override
            public void onSuccess(ApiClient.JsonModel response) {
                AppHelper.setProgressVisible(parent, false);
                // BUTTON_POSITIVE (-1) matches neither dialog id, so OK just closes the alert.
                showAlertDialog(DialogInterface.BUTTON_POSITIVE, getString(R.string.title_information), getString(R.string.info_password_reset), null);
            }

            @Override
            public void onError(Error err, int errorCode) {
                AppHelper.setProgressVisible(parent, false);

                String message;
                // server error code for an unknown e-mail address
                if (errorCode == -32001) {
                    message = getString(R.string.error_email_not_recognised);
                } else {
                    // Any other server code shows a fixed generic message.
                    message = "Internal error";
                }

                // The RESET_PASSWORD_DIALOG id makes OK reopen the reset dialog so the user can
                // try another address.
                showAlertDialog(RESET_PASSWORD_DIALOG, getString(R.string.title_problem), message, null);
            }
        });
    }

    @Override
    public void onForgotPassword(DialogFragment dialog) {
        showResetPasswordDialog();
    }

    @Override
    public void onSignIn(DialogFragment dialog) {
        // The casts assume the callback comes from a LoginDialogFragment.
        String userName = ((LoginDialogFragment)dialog).getUserName();
        String password = ((LoginDialogFragment)dialog).getPassword();

        HashMap<String, Object> prefs = new HashMap<String, Object>(5);
        prefs.put("login_user", userName);
        // The password is not kept on the device; the empty value also clears one kept before.
        prefs.put("login_pwd", "");
        AppHelper.savePreferences(this, prefs);

        AppHelper.setProgressVisible(this, true);
        final Activity parent = this;
        // gcmRegId may still be null here if the token task has not finished yet.
        ApiClient.getInstance(this).login(userName, password, gcmRegId, new ApiClient.Callback() {
            @Override
            public void onSuccess(ApiClient.JsonModel response) {
                // The login result is applied before the progress indicator is hidden.
                handleLoginResult((ApiClient.LoginResponse)response);

                AppHelper.setProgressVisible(parent, false);
            }

            @Override
            public void onError(Error err, int errorCode) {
                AppHelper.setProgressVisible(parent, false);
                // The LOGIN_DIALOG id makes OK reopen the login dialog with the saved user name.
                showAlertDialog(LOGIN_DIALOG, getString(R.string.title_problem), err.getMessage(), null);
            }
        });
    }
    //endregion

    //endregion

    //region utils
    private void showAlertDialog(final int dialogId, String title, String message, final String buttonText ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(title);

        // A forced inverse background is applied only below Honeycomb.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            builder.setInverseBackgroundForced(true);
        }

        // The button label defaults to the system OK text; a click passes dialogId to
        // onDialogAction.
        builder.setPositiveButton((buttonText == null) ? getString(android.R.string.ok) : buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onDialogAction(dialogId);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onRegisterResult(int resultCode) {
        // Only RESULT_OK shows the completion alert; a cancelled registration shows nothing.
        if (resultCode == RESULT_OK) {
            showAlertDialog(DialogInterface.BUTTON_POSITIVE, getString(R.string.title_register_done), getString(R.string.register_done), null);
        }
    }

    private void onDialogAction(int dialogId) {
        if (dialogId == LOGIN_DIALOG) {
            showLoginDialog();
        } else  if (dialogId == RESET_PASSWORD_DIALOG) {
            showResetPasswordDialog();
        }
    }
    //endregion

    //region dialogs
    private void startRegistration() {
        startActivityForResult(new Intent(this, RegisterActivity.class), 1);
    }

    private void openProfile() {
        startActivity(new Intent(this, ProfileActivity.class));
    }

    private void showResetPasswordDialog() {
        String userName;

        // The reset dialog is pre-filled with the last user name saved by onSignIn.
        userName = AppHelper.getStringPref(this, "login_user", "");

        // Create the fragment and show it as a dialog.
        android.support.v4.app.DialogFragment newFragment = PasswordResetFragment.newInstance(userName);
        newFragment.show(getSupportFragmentManager(), "resetPassword");
    }

    private void showLoginDialog() {
        String userName, password;

        userName = AppHelper.getStringPref(this, "login_user", "");
        // onSignIn stores login_pwd as an empty string, so after a sign-in attempt this field
        // starts empty.
        password = AppHelper.getStringPref(this, "login_pwd", "");

        // Create the fragment and show it as a dialog.
        android.support.v4.app.DialogFragment newFragment = LoginDialogFragment.newInstance(userName, password);
        newFragment.show(getSupportFragmentManager(), "login");
    }
    //endregion

    private void handleLoginResult(ApiClient.LoginResponse response) {
        boolean isAdmin;
        // A session id of 0 is a failed sign-in; the grid is rebuilt for whichever state results.
        int sessionId = response.getSessionId();

        populateGrid(sessionId != 0);

        AppHelper.setCatches(response.getFollows());
        AppHelper.setCatchLimit(response.getMaxFollows());
        AppHelper.setRmAnglerId(response.getRmAnglerId());

        HashMap<String, Object> prefs = new HashMap<String, Object>(5);
        // Admin rights count only with a valid session; with session 0, isAdmin is false whatever
        // the response says.
        if (sessionId == 0) isAdmin = false; else isAdmin = response.isAdmin();
        prefs.put("session_id", new Integer(sessionId));
        prefs.put("is_admin", new Boolean(isAdmin));
        prefs.put("profile_thumb_image_data", response.getThumbImageData());
        AppHelper.savePreferences(this, prefs);
        // The subscribed state follows the admin flag worked out above.
        AppHelper.setSubscribed(isAdmin);

        // On success the menu is re-prepared to show the signed-in items, and a toast confirms.
        if (sessionId != 0) {
            supportInvalidateOptionsMenu();
            Toast.makeText(this, R.string.signin_success, Toast.LENGTH_SHORT).show();

            // Only for one specific saved user name, a dialog offers to consume an in-app product
            // through BillingManager; onConsumeFinished then reports DONE.
            if (AppHelper.getStringPref(this, "login_user", "").equals("qa.account@mail.example")) {
                AppHelper.showDialog(this, "Consume", "Press OK to consume Ad purchase", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BillingManager.getInstance().confirmConsume(MainActivity.this, "gfiap005");
                    }
                });
            }
        }
    }

    //region checkSession
    private void updateProfile(int sessionId, String gcmRegId) {
        // Called once the GCM token arrives, with the stored session id. A successful check
        // applies the user data; any error clears the local session.
        final Activity parent = this;

        AppHelper.setProgressVisible(this, true);
        ApiClient.getInstance(this).checkSession(sessionId, gcmRegId, new ApiClient.Callback() {
            @Override
            public void onSuccess(ApiClient.JsonModel response) {
                handleUserResult((ApiClient.CheckSessionResponse) response);

                AppHelper.setProgressVisible(parent, false);
            }

            @Override
            public void onError(Error err, int errorCode) {
                clearSession();

                AppHelper.setProgressVisible(parent, false);
            }
        });

    }

    private void handleUserResult(ApiClient.CheckSessionResponse response) {
        // A valid session shows the signed-in grid, stores the admin flag under is_admin_user and
        // resets the subscribed state to false.
        populateGrid(true);

        AppHelper.setCatches(response.getFollows());
        AppHelper.setCatchLimit(response.getMaxFollows());
        AppHelper.setRmAnglerId(response.getRmAnglerId());

        HashMap<String, Object> prefs = new HashMap<String, Object>(1);
        prefs.put("is_admin_user", response.isAdmin());
        AppHelper.savePreferences(this, prefs);
        AppHelper.setSubscribed(false);

        supportInvalidateOptionsMenu();
    }

    private void clearSession() {
        // Writes session 0 and a false is_admin_user flag, then rebuilds the grid as signed out,
        // clears catches and re-prepares the menu.
        HashMap<String, Object> prefs = new HashMap<String, Object>(20);
        prefs.put("session_id", new Integer(0));
        prefs.put("is_admin_user", new Boolean(false));
        AppHelper.savePreferences(this, prefs);
        AppHelper.setSubscribed(false);

        populateGrid(false);
        AppHelper.clearCatches();
        supportInvalidateOptionsMenu();
    }
    //endregion

    private void signOut() {
        // Sign-out clears only local state; no server call is made.
        clearSession();
    }

    private void populateGrid(boolean loggedIn) {
        // A new adapter replaces the old one, so every tile is rebuilt from the loggedIn flag.
        GridView gv = (GridView)findViewById(R.id.gridview);
        gv.setAdapter(new ItemAdapter(this, loggedIn));
    }

    private void openSection(int type, long id) {
        // Types match the ids given in ItemAdapter; callers here pass id 0, which goes on to
        // CatchListActivity. Types without a case, such as 3, do nothing.
        switch (type) {
            case 1:
                startActivity(CatchListActivity.createIntent(this, AppHelper.getSessionId(this), CatchListFragment.VIEW_TYPE_SEARCH, id));
                break;

            case 2:
                startActivity(CatchListActivity.createIntent(this, AppHelper.getSessionId(this), CatchListFragment.VIEW_TYPE_USER, id));
                break;

            case 4:
                // Map and new-catch screens receive the last fix stored by the location listener.
                startActivity(CatchMapActivity.createIntent(this, AppHelper.getSessionId(this), AppHelper.getLocation()));
                break;

            case 5:
                startActivity(BigMatchActivity.createIntent(this));
                break;

            case 6:
                startActivity(ContentListActivity.createIntent(this));
                break;

            case 7:
                startActivity(FollowsListActivity.createIntent(this));
                break;

            case 8:
                startActivity(SubmitCatchActivity.newIntent(this, AppHelper.getLocation()));
                break;
        }
    }

    //region gcm
    private class GcmTokenTask extends AsyncTask {
        private Context context;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchToken((Context[])params);
        }

        protected String fetchToken(Context ...contexts) {
            // The first argument must be a Context; execute passes this activity, and it is kept
            // for reading the session id later.
            context = contexts[0];
            // Stays empty if getToken throws, and that empty token is still passed on to
            // updateProfile.
            String token = "";

            try {
                InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                token = instanceID.getToken(new String("YOUR_GCM_SENDER_ID"), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            } catch (Exception ex) {}

            return token;
        }

        @Override
        protected void onPostExecute(Object token) {
            onTokenReceived((String)token);
        }

        protected void onTokenReceived(String token) {
            // The token is trimmed before it is stored and sent to the server.
            gcmRegId = token.trim();
            updateProfile(AppHelper.getSessionId(context), gcmRegId);
        }
    };
    //endregion

    //region grid adapter
    public class ItemAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Bundle> items;

        public ItemAdapter(Context c, boolean loggedIn){
            context = c;

            // Capacity 11 is only an initial size hint; the list holds 8 or 10 items.
            items = new ArrayList<Bundle>(11);
            items.add(createItem(R.drawable.rm_home_catches, getString(R.string.tab_search), 1));
            if (loggedIn) {
                items.add(createItem(R.drawable.rm_home_my_diary, getString(R.string.tab_diary), 2));
            }
            items.add(createItem(R.drawable.rm_home_my_follows, getString(R.string.tab_follows), 7));
            items.add(createItem(R.drawable.rm_home_map_search, getString(R.string.tab_map), 4));
            if (loggedIn) {
                items.add(createItem(R.drawable.rm_home_new_catch, "New Catch", 8));
            }
            items.add(createItem(R.drawable.rm_home_big_match, getString(R.string.tab_bigmatch), 5));
            items.add(createItem(R.drawable.rm_home_extra, getString(R.string.tab_content), 6));
            items.add(createItem(R.drawable.rm_home_settings, "Settings", 11));
            items.add(createItem(R.drawable.rm_home_help, "Help", 9));
            items.add(createItem(R.drawable.rm_home_about, "About", 10));
        }

        private Bundle createItem(int resId, final String text, final int id) {
           Bundle info = new Bundle();
           info.putInt("image_id", resId);
           info.putString("label", text);
           info.putInt("type", id);

           return info;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // Returning the type lets the grid click listener dispatch on the section rather than
            // on the position.
            return items.get(position).getInt("type");
        }

        // returns the grid cell for the item, reusing convertView when given
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            TextView textView;
            View grid;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                grid = inflater.inflate(R.layout.home_page_cell, parent, false);
            } else {
                grid = convertView;
            }

            imageView = (ImageView)grid.findViewById(R.id.imageView);
            textView = (TextView)grid.findViewById(R.id.textView);

            // The font, image and label are set on every call, so a recycled cell never keeps the
            // previous tile's content.
            AppHelper.applyEdoFont(context, textView);

            Bundle info = items.get(position);
            imageView.setImageResource(info.getInt("image_id"));
            textView.setText(info.getString("label"));

            return grid;
        }
    }
    //endregion

    //region google connection
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (resolvingError) {
            // Already attempting to resolve an error.
            return;
        } else if (result.hasResolution()) {
            try {
                // The flag is set before starting the resolution so repeated failures do not
                // launch it twice; onActivityResult clears it.
                resolvingError = true;
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                googleApiClient.connect();
            }
        } else {
            // Show an error dialog for the failure
            showErrorDialog(result.getErrorCode());
            // The flag stays set while the error dialog is up; onErrorDialogDismissed clears it.
            resolvingError = true;
        }
    }

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // Read back under the same key in ErrorDialogFragment.onCreateDialog.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onErrorDialogDismissed() {
        // Clearing the flag lets the next onStart connect again.
        resolvingError = false;
    }

    // A fragment to display an error dialog
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * A public no-argument constructor is needed so the framework can recreate the fragment.
         */
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);

            // The Play services dialog reports its resolution back with REQUEST_RESOLVE_ERROR,
            // handled in onActivityResult.
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        /**
         * The cast assumes the fragment is hosted by MainActivity.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((MainActivity)getActivity()).onErrorDialogDismissed();
        }
    }
    ///endregion

    //region location manager
    protected synchronized void buildApiClient() {
        // Only the location API is added; this activity receives both the connection and the
        // failure callbacks.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Permission request code 2; if it is denied, no updates are requested and the stored
        // location is left unchanged.
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.alert_location_rationale), 2, new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                requestLocationUpdates();
            }

            @Override
            public void onPermissionDenied() {
            }
        });
    }

    private void requestLocationUpdates() {
        try {
            // High accuracy, with interval and fastest interval both 5 * 60 * 1000 = 300000 ms
            // (five minutes); a SecurityException, for example if permission was revoked, leaves
            // updates off.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(5 * 60 * 1000).setFastestInterval(5 * 60 * 1000), new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    // Null fixes are skipped, so the previous location stays stored.
                    if (location != null) {
                        AppHelper.setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                }
            });
        } catch (SecurityException exception) {
            //ignore
        }

    }
    //endregion

    //region billing
    @Override
    public void onSuccess(BillingManager manager) {
        // Billing setup succeeded. The banner shows only if AppHelper.showAds allows it, and the
        // trial notice shows while sub_notice_shown is false.
        if (AppHelper.showAds()) {
            showAdBanner();
        }

        if (BillingManager.getInstance().hasTrial() && !AppHelper.getBooleanPref(this, "sub_notice_shown", false)) {
            AppHelper.showDialog(this, getString(R.string.title_notice), getString(R.string.subscription_notice), getString(R.string.button_view), true, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The notice is marked as shown only when the positive button is pressed;
                        // any other choice lets it appear after the next billing setup.
                        HashMap<String, Object> prefs = new HashMap<String, Object>(1);
                        prefs.put("sub_notice_shown", new Boolean(true));
                        AppHelper.savePreferences(MainActivity.this, prefs);

                        startActivity(new Intent(MainActivity.this, SubscriptionNoticeActivity.class));
                    }
                }
            });
        }
    }

    @Override
    public void onError(String message) {
        // On a billing error the banner is shown without checking showAds, then the message is
        // displayed.
        showAdBanner();
        AppHelper.showMessage(this, getString(R.string.title_problem), message);
    }
    //endregion
}
