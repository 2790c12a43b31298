/*
 * Robolectric tests of LoginActivity started from its companion's intent with a prefilled user
 * name and password. They cover the server's refusal and then a successful sign-in that closes the
 * screen, handing off to registration, password reset, and a cancelled Google sign-in. Dialog text
 * is read through HomeAndAccountTest.dialogMessage.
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
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The other sign-in screen, started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppHarness
{
    /**
     * createIntent carries the two field values, and setup() takes the activity through resume so
     * the fields are already filled.
     */
    private LoginActivity start(String user, String pwd)
    {
        return Robolectric.buildActivity(LoginActivity.class, LoginActivity.Companion.createIntent(app, user, pwd)).setup().get();
    }

    private static String text(Activity activity, int id)
    {
        return ((EditText)activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signInShowsTheServersRefusalThenSignsInAndCloses()
    {
        LoginActivity login = start("team@deepwater.example", "wrong1");
        assertEquals("team@deepwater.example", text(login, R.id.user_name));
        login.findViewById(R.id.sign_in).performClick();
        // A refused sign-in shows the server's message and leaves the activity open.
        idleUntil(() -> HomeAndAccountTest.dialogMessage() != null && HomeAndAccountTest.dialogMessage().contains("Wrong password"));
        assertFalse(login.isFinishing());

        ((EditText)login.findViewById(R.id.password)).setText("deepwater1");
        login.findViewById(R.id.sign_in).performClick();
        // A successful sign-in finishes the activity with RESULT_OK. It stores the session and
        // user name and leaves the password preference empty.
        idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(AppHelper.getSessionId(app) != 0);
        assertEquals("team@deepwater.example", AppHelper.getStringPref(app, "login_user", ""));
        assertEquals("", AppHelper.getStringPref(app, "login_pwd", ""));
    }

    @Test
    public void registerForgotPasswordAndGoogleSignIn()
    {
        LoginActivity login = start("", "");
        login.findViewById(R.id.sign_up).performClick();
        ShadowActivity.IntentForResult register = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
        // Registration is started with request code 1. The user name and password extras in its
        // result are expected to fill both fields and bring up the registration-done message.
        assertEquals(1, register.requestCode);
        shadowOf(login).receiveResult(register.intent, Activity.RESULT_OK,
                new Intent().putExtra("user_name", "niamh@angler.example").putExtra("password", "loughree1"));
        assertEquals("niamh@angler.example", text(login, R.id.user_name));
        assertEquals("loughree1", text(login, R.id.password));
        assertEquals(login.getString(R.string.register_done), HomeAndAccountTest.dialogMessage());

        login.findViewById(R.id.label_forgot_password).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        // The reset dialog starts with the address already in the user name field.
        assertEquals("niamh@angler.example", ((EditText)reset.findViewById(R.id.email)).getText().toString());
        // The reset count is noted beforehand, so the check reads the one entry added by this
        // click by its index.
        int resets = server.passwordResets().size();
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> login.getString(R.string.info_password_reset).equals(HomeAndAccountTest.dialogMessage()));
        assertEquals("niamh@angler.example", server.passwordResets().get(resets));

        login.findViewById(R.id.sign_in_google).performClick();
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        // Google sign-in uses request code 5. A cancelled result with no data is expected to show
        // a message containing 12501, leave the auth token null and keep the screen open.
        assertEquals(5, google.requestCode);
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        assertTrue(HomeAndAccountTest.dialogMessage().contains("12501"));
        assertNull(AppHelper.authToken);
        assertFalse(login.isFinishing());
    }
}
