// Stand-in for the Facebook SDK's AccessToken: the token of the signed-in Facebook user with its granted
// permissions; it never expires. The current token lives as long as the process.
package com.facebook;

import java.util.Set;

public final class AccessToken
{
    private static AccessToken currentAccessToken = null;

    private final Set<String> permissions;

    public AccessToken(Set<String> permissions)
    {
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken()
    {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken)
    {
        currentAccessToken = accessToken;
    }

    public Set<String> getPermissions()
    {
        return permissions;
    }

    public boolean isExpired()
    {
        return false;
    }
}
