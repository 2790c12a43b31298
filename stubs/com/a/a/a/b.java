// Stand-in for the JSON-RPC library the app names com.a.a: a JSON-RPC 2.0 client that posts each request to one URL
// over HTTP (HttpURLConnection) and blocks until the reply has been read, so it must not run on the main thread.
package com.a.a.a;

import com.a.a.a_2;
import com.a.a.f;
import com.a.a.g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class b
{
    private final URL url;
    private final c options = new c();

    public b(URL url)
    {
        this.url = url;
    }

    public c b()
    {
        return options;
    }

    /**
     * Sends the request. A transport failure or a reply that is not JSON-RPC throws; a JSON-RPC error
     * comes back in the reply (g.e()).
     */
    public g a(f request) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try
        {
            byte[] body = request.toString().getBytes("UTF-8");

            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(options.followRedirects);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream out = connection.getOutputStream();

            out.write(body);
            out.close();

            // Servers may send a JSON-RPC error with an HTTP error status: its body is read all the same.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();

            if (in == null)
            {
                throw new IOException("HTTP " + connection.getResponseCode() + " with no body");
            }

            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1)
            {
                text.write(buffer, 0, count);
            }

            in.close();

            return parse(text.toString("UTF-8"));
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static g parse(String text) throws IOException
    {
        Object reply;

        try
        {
            reply = net.a.a.i.a(text);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Reply is not JSON: " + e.getMessage(), e);
        }

        if (!(reply instanceof net.a.a.d))
        {
            throw new IOException("Reply is not a JSON-RPC object");
        }

        net.a.a.d json = (net.a.a.d) reply;

        if (json.get("error") instanceof net.a.a.d)
        {
            net.a.a.d error = (net.a.a.d) json.get("error");
            Object code = error.get("code");

            return new g(null, new a_2(String.valueOf(error.get("message")),
                code instanceof Number ? ((Number) code).intValue() : 0));
        }

        if (!json.containsKey("result"))
        {
            throw new IOException("Reply has neither result nor error");
        }

        return new g(json.get("result"), null);
    }
}
