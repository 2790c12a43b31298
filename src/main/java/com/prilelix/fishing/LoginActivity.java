/*
 * Login screen that signs a user in with a user name and password, registers a new account,
 * requests a password reset or runs Google sign-in. onCreate fills the fields from the launch
 * bundle and wires the buttons. A password login goes through ApiClient and then applyLoginResult,
 * which stores the session in preferences and AppHelper and finishes with a positive result only
 * when the session id is nonzero. Registration and Google sign-in come back through
 * onActivityResult under request codes 1 and 5. signInClient is built at the end of onCreate, so
 * the Google button works only after onCreate has run.
 */
package com.prilelix.fishing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

/**
 * Implements the reset-fragment listener so the PasswordResetFragment shown from the
 * forgot-password label can call onResetRequested with the email to reset.
 */
public final class LoginActivity extends com.prilelix.fishing.BaseActivity implements PasswordResetFragment.PasswordResetFragmentListener {
    @Override
    public void onResetRequested(String email) {
        // The spinner is shown before the request and hidden again in both callbacks, so it is
        // cleared whether the reset succeeds or fails.
        AppHelper.setProgressVisible(this, true);
        ApiClient.getInstance(this).resetPassword(email, new ApiClient.Callback() {
            @Override
            public void onSuccess(ApiClient.JsonModel response) {
                AppHelper.setProgressVisible(LoginActivity.this, false);
                Activity activity = LoginActivity.this;
                AppHelper.showMessage(activity, activity.getString(R.string.title_information), LoginActivity.this.getString(R.string.info_password_reset));
            }

            @Override
            public void onError(Error error, int errorCode) {
                String msg;
                AppHelper.setProgressVisible(LoginActivity.this, false);
                // Only the server code -32001 gets a specific message, that the email was not
                // recognised; every other error code shows the fixed text "Internal error".
                if (errorCode == -32001) {
                    msg = LoginActivity.this.getString(R.string.error_email_not_recognised);
                } else {
                    msg = "Internal error";
                }
                Activity activity = LoginActivity.this;
                AppHelper.showMessage(activity, activity.getString(R.string.title_problem), msg);
            }
        });
    }

    /**
     * Stays null until onCreate has finished; the Google button handler checks for null before
     * asking it for a sign-in intent.
     */
    private GoogleSignInClient signInClient;
    /**
     * Single instance that exposes createIntent, the way other screens build a launch intent
     * carrying prefilled credentials.
     */
    public static final Companion Companion = new Companion();

    private void attemptLogin(String userName, String password) {
        HashMap<String, Object> loginData = new HashMap<>(5);
        loginData.put("login_user", userName);
        // The password is not kept on the device; the empty value also clears one kept before.
        loginData.put("login_pwd", "");
        // The user name is saved before the network call, so it is kept even when the login then
        // fails.
        AppHelper.savePreferences(this, loginData);
        AppHelper.setProgressVisible(this, true);
        ApiClient.getInstance(this).login(userName, password, AppHelper.deviceId, new ApiClient.Callback() {
            @Override
            public void onSuccess(ApiClient.JsonModel response) {
                // The cast relies on the login call delivering a LoginResponse. The result is
                // applied before the spinner is hidden, so the spinner is cleared even if
                // applyLoginResult has just finished the activity.
                applyLoginResult((ApiClient.LoginResponse) response);
                AppHelper.setProgressVisible(LoginActivity.this, false);
            }

            @Override
            public void onError(Error error, int errorCode) {
                AppHelper.setProgressVisible(LoginActivity.this, false);
                Activity activity = LoginActivity.this;
                // Login errors use a dialog showing the error's own message, unlike the reset
                // path, which maps error codes to fixed strings.
                AppHelper.showDialog(activity, activity.getString(R.string.title_problem), error.getMessage(), null);
            }
        });
    }

    private void openRegister() {
        startActivityForResult(new Intent(this, RegisterActivity.class), 1);
    }

    /**
     * User id, name and email are copied into AppHelper even when the session fails. A session id
     * of 0 means no session: for example, id 0 with isAdmin true still stores is_admin false and
     * leaves the screen open.
     */
    private void applyLoginResult(ApiClient.LoginResponse loginResult) {
        int id = loginResult.getSessionId();
        boolean admin = false;
        AppHelper.setUserId(loginResult.getUserId());
        AppHelper.setUserName(loginResult.getUserName());
        AppHelper.setUserEmail(loginResult.getEmail());
        HashMap<String, Object> sessionData = new HashMap<>(5);
        if (id != 0) {
            admin = loginResult.isAdmin();
        }
        sessionData.put("session_id", Integer.valueOf(id));
        sessionData.put("is_admin", Boolean.valueOf(admin));
        String asBase64 = loginResult.getThumbImageData();
        sessionData.put("profile_thumb_image_data", asBase64);
        AppHelper.savePreferences(this, sessionData);
        // The subscribed flag simply mirrors the admin flag, so a failed session also clears it.
        AppHelper.setSubscribed(admin);
        if (id != 0) {
            // -1 is Activity.RESULT_OK and tells the caller that a session was established.
            setResult(-1);
            finish();
        }
    }

    /**
     * Acts only on RESULT_OK. A missing intent or extra becomes an empty string, so the fields are
     * always set and never left at null.
     */
    private void handleRegisterResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String extraUserName;
            if (data != null) {
                extraUserName = data.getStringExtra("user_name");
            } else {
                extraUserName = null;
            }
            String userName = extraUserName == null ? "" : extraUserName;
            String password = "";
            if (data != null) {
                String extraPassword = data.getStringExtra("password");
                if (extraPassword != null) {
                    password = extraPassword;
                }
            }
            // The account just registered is placed into the fields, but the user still has to
            // press sign in.
            fillCredentials(userName, password);
            AppHelper.showMessage(this, getString(R.string.title_register_done), getString(R.string.register_done));
        }
    }

    private void handleGoogleSignIn(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when the sign-in task failed; the catch reports its
            // status code.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String idToken = null;
            String idToken2 = account != null ? account.getIdToken() : null;
            if (account != null) {
                idToken = account.getIdToken();
            }
            // authToken becomes the account's ID token, or null when the task returned no account.
            AppHelper.authToken = idToken;
            AppHelper.showMessage(this, "DONE", idToken2);
        } catch (ApiException e) {
            AppHelper.showMessage(this, "signInResult:failed code=" + e.getStatusCode(), e.toString());
        }
    }

    private void fillCredentials(String userName, String password) {
        TextView userNameView = (TextView) findViewById(R.id.user_name);
        userNameView.setText(userName);
        TextView passwordView = (TextView) findViewById(R.id.password);
        passwordView.setText(password);
    }

    // Request code 1 comes back from registration, 5 from Google sign-in.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes other than 1 and 5 are passed to the base class so its own requests still get
        // their results.
        if (requestCode != 1) {
            if (requestCode != 5) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleGoogleSignIn(task);
            }
        } else {
            handleRegisterResult(resultCode, data);
        }
    }

    public final GoogleSignInClient getSignInClient() {
        return this.signInClient;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String password = "";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Intent intent = getIntent();
        // The key and the inner names match those written by Companion.createIntent. A missing
        // intent or bundle leaves both fields empty.
        Bundle bundleExtra = intent != null ? intent.getBundleExtra("com.prilelix.fishing.LOGIN_ACTIVITY_EXTRA") : null;
        String extraUserName = bundleExtra != null ? bundleExtra.getString("user_name") : null;
        String userName = extraUserName == null ? "" : extraUserName;
        if (bundleExtra != null) {
            String extraPassword = bundleExtra.getString("password");
            if (extraPassword != null) {
                password = extraPassword;
            }
        }
        AppHelper.applyAllerFont(this, (TextView) findViewById(R.id.user_name));
        AppHelper.applyAllerFont(this, (TextView) findViewById(R.id.password));
        AppHelper.applyAllerFont(this, findViewById(R.id.sign_in));
        AppHelper.applyAllerFont(this, findViewById(R.id.sign_up));
        AppHelper.applyAllerFont(this, findViewById(R.id.textView1));
        // The launch values are written into the views after the fonts are applied, before any
        // click handler can read them.
        fillCredentials(userName, password);
        ((Button) findViewById(R.id.sign_in)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read when the button is clicked, so any edits made after
                // prefilling are sent.
                String enteredUserName = ((EditText) findViewById(R.id.user_name)).getText().toString();
                String enteredPassword = ((EditText) findViewById(R.id.password)).getText().toString();
                attemptLogin(enteredUserName, enteredPassword);
            }
        });
        ((Button) findViewById(R.id.sign_up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRegister();
            }
        });
        ((TextView) findViewById(R.id.label_forgot_password)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset dialog starts with whatever is currently in the user-name field.
                android.support.v4.app.DialogFragment newFragment = PasswordResetFragment.newInstance(((EditText) findViewById(R.id.user_name)).getText().toString());
                newFragment.show(getSupportFragmentManager(), "resetPassword");
            }
        });
        ((Button) findViewById(R.id.sign_in_google)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleSignInClient client = getSignInClient();
                Intent signInIntent = client != null ? client.getSignInIntent() : null;
                // Request code 5 routes the returned intent to handleGoogleSignIn through
                // onActivityResult.
                startActivityForResult(signInIntent, 5);
            }
        });
        // An account left from an earlier Google sign-in restores AppHelper.authToken at startup,
        // without any user action.
        GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (lastAccount != null) {
            lastAccount.getIdToken();
            AppHelper.authToken = lastAccount.getIdToken();
        }
        // Default sign-in options plus an ID-token request for the given server client id; the
        // token is what handleGoogleSignIn stores.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com").build();
        this.signInClient = GoogleSignIn.getClient(this, gso);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Both values go into one nested bundle under the same extra key that onCreate reads. Null
         * arguments arrive in onCreate as empty fields.
         */
        public final Intent createIntent(Context context, String userName, String password) {
            Intent intent = new Intent(context, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("user_name", userName);
            bundle.putString("password", password);
            intent.putExtra("com.prilelix.fishing.LOGIN_ACTIVITY_EXTRA", bundle);
            return intent;
        }
    }
}
