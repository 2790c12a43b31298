// Stand-in for the JSON-RPC library the app names com.a.a: a JSON-RPC 2.0 request (method, named params, id).
package com.a.a;

import java.util.Map;

public class f
{
    final String method;
    final Map<String, ?> params;
    final Object id;

    public f(String method, Map<String, ?> params, Object id)
    {
        this.method = method;
        this.params = params;
        this.id = id;
    }

    /**
     * The request as JSON text.
     */
    public String toString()
    {
        net.a.a.d request = new net.a.a.d();

        request.put("jsonrpc", "2.0");
        request.put("method", method);
        request.put("params", params);
        request.put("id", id);

        return request.toString();
    }
}
