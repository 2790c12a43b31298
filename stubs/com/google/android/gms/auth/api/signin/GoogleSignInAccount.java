// Stand-in for Google Play services' GoogleSignInAccount: a signed-in Google account. No account is ever signed in
// with the stand-in, so none is made.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount
{
    private final String idToken;

    private GoogleSignInAccount(String idToken)
    {
        this.idToken = idToken;
    }

    public String getIdToken()
    {
        return idToken;
    }
}
