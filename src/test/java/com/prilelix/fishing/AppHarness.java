package com.prilelix.fishing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import server.Server;

/**
 * The host's part, for the tests and the start example: the replacement server on a free local port, the
 * server setting pointed at it, the store's billing stand-in registered as the billing service, and the
 * permissions the app asks for granted, as the user would.
 */
public abstract class AppHarness
{
    protected static Server server;
    protected Application app;

    @Before
    public void setUpHost()
    {
        if (server == null) {
            server = Server.start(0);
        }
        System.setProperty("fishing.server", server.url());
        app = RuntimeEnvironment.getApplication();
        // Each test has a new application with its own preferences; AppHelper keeps the first ones it opened.
        ReflectionHelpers.setStaticField(AppHelper.class, "prefs", new SharedPreferences[] {null, null});
        // The FileProvider keeps the folders of the first test's application; each test has its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());

        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", UnpaidBillingService.class.getName()), new UnpaidBillingService());
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Signs the demo angler in through the app's login call and keeps the session as MainActivity does. */
    protected int signIn()
    {
        return signIn("demo@angler.example", "catch123");
    }

    /** Registers a new angler (e-mail unique to this run, password catch123) and signs in as them; returns the user id. */
    protected long signInNewUser(String name)
    {
        String email = name.toLowerCase().replace(' ', '.') + "." + System.nanoTime() + "@angler.example";
        Bundle args = new Bundle();
        args.putString("user_id", email);
        args.putString("password", "catch123");
        args.putString("name", name);
        args.putString("country_code", "GB");
        try {
            if (new ApiClient().register(app, args) == null) {
                throw new AssertionError("register failed");
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        signIn(email, "catch123");
        return server.user(email).get("id").getAsLong();
    }

    protected int signIn(String email, String password)
    {
        final ApiClient.JsonModel[] answer = new ApiClient.JsonModel[1];
        ApiClient.getInstance(app).login(email, password, "", new ApiClient.Callback()
        {
            public void onSuccess(ApiClient.JsonModel response)
            {
                answer[0] = response;
            }

            public void onError(Error error, int code)
            {
                throw new AssertionError(error.getMessage());
            }
        });
        idleUntil(() -> answer[0] != null);
        ApiClient.LoginResponse login = (ApiClient.LoginResponse)answer[0];
        AppHelper.setCatches(login.getFollows());
        AppHelper.setCatchLimit(login.getMaxFollows());
        AppHelper.setRmAnglerId(login.getRmAnglerId());
        HashMap<String, Object> prefs = new HashMap<String, Object>();
        prefs.put("session_id", login.getSessionId());
        AppHelper.savePreferences(app, prefs);
        return login.getSessionId();
    }

    /**
     * Submits a catch of the signed-in angler through the app's ApiClient.submitCatch (a small photo taken
     * as a JPEG file, place near Oxford); returns its id. The photo needs @GraphicsMode(NATIVE) on the test.
     */
    protected int submitCatch(int sessionId, String description, String weight)
    {
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(90, 110, 60));
        File file = new File(app.getCacheDir(), "test-catch.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Bundle args = new Bundle();
        args.putInt("sessionId", sessionId);
        args.putString("description", description);
        args.putString("weight", weight);
        args.putString("bait", "Worm");
        args.putDouble("lat", 51.7125);
        args.putDouble("lng", -1.3915);
        args.putString("imageFile", file.getPath());
        int catchId = new ApiClient().submitCatch(app, args).getCatchId();
        if (catchId == 0) {
            throw new AssertionError("the server refused the catch");
        }
        return catchId;
    }

    /** Deletes a catch of the signed-in angler through the app's ApiClient.deleteCatch (a test's own catch). */
    protected void deleteCatch(int sessionId, long catchId)
    {
        Bundle args = new Bundle();
        args.putInt("session_id", sessionId);
        args.putInt("catch_id", (int)catchId);
        new ApiClient().deleteCatch(args);
    }

    /** Runs the main looper until the condition holds: the app's server calls answer on other threads. */
    protected static void idleUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
