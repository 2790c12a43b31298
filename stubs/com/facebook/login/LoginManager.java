// Stand-in for the Facebook SDK's LoginManager: a login always succeeds without showing anything. Its result arrives,
// posted on the main looper, through the CallbackManager given to registerCallback, which hands the callback a
// LoginResult whose AccessToken (now the current one) holds the asked permissions; a result other than RESULT_OK
// reads as cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager
{
    private static final int LOGIN_REQUEST_CODE = 0xFB01;
    private static LoginManager instance = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CallbackManager callbackManager = null;
    private Collection<String> askedPermissions = null;

    public static synchronized LoginManager getInstance()
    {
        if (instance == null) {
            instance = new LoginManager();
        }

        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
    {
        this.callbackManager = callbackManager;

        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    AccessToken accessToken = new AccessToken(new HashSet<String>(askedPermissions));

                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions)
    {
        final CallbackManager resultTarget = callbackManager;

        askedPermissions = permissions;

        handler.post(new Runnable() {
            @Override
            public void run() {
                resultTarget.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
            }
        });
    }
}
