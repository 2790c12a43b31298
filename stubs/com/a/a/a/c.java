// Stand-in for the JSON-RPC library the app names com.a.a: the options of a client (com.a.a.a.b).
package com.a.a.a;

public class c
{
    boolean followRedirects = false;

    /**
     * Whether the client follows HTTP redirects.
     */
    public void a(boolean followRedirects)
    {
        this.followRedirects = followRedirects;
    }
}
