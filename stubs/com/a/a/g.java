// Stand-in for the JSON-RPC library the app names com.a.a: a JSON-RPC 2.0 reply, either a result or an error.
package com.a.a;

public class g
{
    private final Object result;
    private final a_2 error;

    public g(Object result, a_2 error)
    {
        this.result = result;
        this.error = error;
    }

    /**
     * True when the server answered with a result rather than an error.
     */
    public boolean f()
    {
        return error == null;
    }

    /**
     * The result: a net.a.a.d for an object, a net.a.a.a_2 for an array, else a String, Long, Double or Boolean.
     */
    public Object d()
    {
        return result;
    }

    public a_2 e()
    {
        return error;
    }
}
