// Stand-in for the JSON-RPC library the app names com.a.a: a JSON-RPC 2.0 error reply, with the server's message and code.
package com.a.a;

public class a_2 extends Exception
{
    private final int code;

    public a_2(String message, int code)
    {
        super(message);
        this.code = code;
    }

    /**
     * The JSON-RPC error code, e.g. -32601 for an unknown method.
     */
    public int a()
    {
        return code;
    }
}
