// Stand-in for Google Play services' GoogleSignIn: no Google account is ever signed in, and a sign-in's result is a
// Task that fails with ApiException 12501 (cancelled).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn
{
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn()
    {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        return null;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        return Task.forFailure(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
    }
}
