/*
 * Talks to one JSON-RPC web service at the server's /ws/query.php and wraps its replies in lenient
 * model classes. Asynchronous calls go through sendRpc, which posts a Volley request, fills a
 * JsonModel subclass from the reply's result object and hands it to a Callback. Synchronous calls
 * go through executeCall, which sends through a JSONRPC2Session, returns the raw result map and
 * records lastError. Both paths add the same device, bundle and locale blocks to the parameters.
 * The session exists only on instances made by the no-argument constructor and the request queue
 * only on those made from a Context, so each path needs its own kind of instance.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Synchronous JSON-RPC session, set only by the no-argument constructor and used by
     * executeCall.
     */
    private JSONRPC2Session client;
    /**
     * Error from the most recent executeCall: cleared on success and on a thrown exception, set
     * when the server returns an error. All synchronous calls on the instance share it, so it
     * describes only the latest one.
     */
    private JSONRPC2Error lastError;
    /**
     * Volley queue used by sendRpc. Only the Context constructor sets it, so instances made
     * without a Context cannot send asynchronous calls.
     */
    private RequestQueue requestQueue;
    /**
     * Process-wide instance, created lazily by getInstance.
     */
    private static ApiClient instance;

    public ApiClient()
    {
        try
        {
            // The endpoint URL is built once here. A malformed server URL is only logged and
            // leaves client null, after which every executeCall ends in its catch and returns
            // null.
            URL server = new URL(String.format("%s/ws/query.php", AppHelper.getServerUrl()));

            client = new JSONRPC2Session(server);
            // Makes the session accept replies whose JSON-RPC version marker does not match.
            client.getOptions().ignoreVersion(true);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
    }

    public ApiClient(Context context) {
        // Uses the application context, so the queue does not hold on to the caller's Activity or
        // other short-lived context.
        this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads racing on the first call cannot create two instances. The
     * instance it builds carries only the Volley queue, not the synchronous session.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Packs paging arguments under the Bundle keys and types that getCommentList reads: offset as
     * a long and count as an int. That method checks only that the key is present, so storing
     * either value under another type makes it read 0.
     */
    public static Bundle buildPageArgs(long sessionId, long catchId, int pageStart, int pageSize)
    {
        Bundle args = new Bundle();

        args.putLong("catch_id", catchId);
        args.putLong("session_id", sessionId);
        args.putLong("offset", pageStart);
        args.putInt("count", pageSize);

        return args;
    }

    /**
     * Arguments for facebookPublish. The type is fixed at 1 and stored as an int to match its
     * getInt read.
     */
    public static Bundle buildPublishArgs(long sessionId, long catchId)
    {
        Bundle args = new Bundle();

        args.putLong("session_id", sessionId);
        args.putLong("catch_id", catchId);
        args.putInt("type", 1);

        return args;
    }

    /**
     * Unit 0 gives an "i" prefix and any other unit gives "m", followed by the value: (0, 5) gives
     * "i5" and (1, 20) gives "m20".
     */
    public static String buildRangeString(int unit, int value)
    {
        return String.format("%s%d", unit == 0 ? "i" : "m", value);
    }

    /**
     * Writes the colour's red, green and blue components as "r;g;b" under three graph keys,
     * creating the map when data is null. For "#336699" each key gets "51;102;153". An unparseable
     * colour string makes Color.parseColor throw, which is swallowed, so data comes back without
     * the keys.
     */
    public static net.minidev.json.JSONObject addGraphColours(net.minidev.json.JSONObject data, String strColour)
    {
        if (data == null)
        {
            data = new net.minidev.json.JSONObject();
        }

        try
        {
            int colour = Color.parseColor(strColour);

            data.put("graph_colour", String.format("%d;%d;%d", Color.red(colour), Color.green(colour), Color.blue(colour)));
            data.put("graph_margin_colour", String.format("%d;%d;%d", Color.red(colour), Color.green(colour), Color.blue(colour)));
            data.put("graph_border_colour", String.format("%d;%d;%d", Color.red(colour), Color.green(colour), Color.blue(colour)));
        }
        catch (IllegalArgumentException e) { }

        return data;
    }

    /**
     * Stores the width as a decimal string, not a number, and creates the map when data is null.
     */
    public static net.minidev.json.JSONObject addGraphWidth(net.minidev.json.JSONObject data, int width)
    {
        if (data == null)
        {
            data = new net.minidev.json.JSONObject();
        }

        data.put("graph_width", Integer.toString(width));

        return data;
    }

    /**
     * Both sizes are stored as decimal strings, in a new map when data is null.
     */
    public static net.minidev.json.JSONObject addCatchMapSize(net.minidev.json.JSONObject data, int width, int height)
    {
        if (data == null)
        {
            data = new net.minidev.json.JSONObject();
        }

        data.put("catch_map_width", Integer.toString(width));
        data.put("catch_map_height", Integer.toString(height));

        return data;
    }

    /**
     * Adds the request to the Volley queue. When keepTrackOfIt is set, a random UUID becomes the
     * request tag and is returned so the caller can identify the request later. Otherwise the
     * returned tag is an empty string and the request gets no tag.
     */
    protected String enqueue(Request request, boolean keepTrackOfIt)
    {
        String tag = "";

        if (keepTrackOfIt) {
            tag = UUID.randomUUID().toString();
            request.setTag(tag);
        }

        requestQueue.add(request);

        return tag;
    }

    /**
     * Sends lastId as contentId. The reply reaches callback as a ContentResponse.
     */
    public void getContent(long sessionId, long lastId, final Callback callback)
    {
        try
        {
            JSONObject params = new JSONObject();

            params.put("sessionId", sessionId);
            params.put("contentId", lastId);

            sendRpc("getContent", params, callback, new ContentResponse());
        }
        catch (Exception e)
        {
            // Only building the JSON can throw here. The failure goes to the callback with code 0,
            // the same code used for network errors.
            e.printStackTrace();

            if (callback != null) {
                callback.onError(new Error(e.getMessage(), e), 0);
            }
        }
    }

    /**
     * Sends purchase data for server verification, with type fixed at 2 and data as purchaseId.
     * The reply arrives as a Subscription.
     */
    public void verifyPurchase(String accountId, String data, final Callback callback)
    {
        try
        {
            JSONObject params = new JSONObject();

            params.put("type", 2);
            params.put("accountId", accountId);
            params.put("purchaseId", data);

            sendRpc("verifyPurchase", params, callback, new Subscription());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (callback != null) {
                callback.onError(new Error(e.getMessage(), e), 0);
            }
        }
    }

    /**
     * Wraps params in a JSON-RPC 2.0 envelope and posts it to the same endpoint executeCall uses.
     * The device, bundle and locale blocks are added to the caller's params object itself, so
     * reusing that object for another call overwrites them. The given model instance is filled and
     * passed to onSuccess, so each call needs its own model.
     */
    private void sendRpc(final String method, JSONObject params, final Callback callback, final JsonModel model) throws JSONException
    {
        JSONObject device = new JSONObject();

        device.put("model", "android");
        device.put("systemVersion", Build.VERSION.RELEASE);

        params.put("device", device);

        JSONObject bundle = new JSONObject();

        bundle.put("iAd", 1);
        bundle.put("CFBundleVersion", AppHelper.getAppVersion());

        params.put("bundle", bundle);

        JSONObject locale = new JSONObject();
        Locale localeObj = Locale.getDefault();

        // preferredLanguageCode and languageCode both carry the bare language, such as "en".
        // localeId carries the full Locale.toString form, such as "en_GB".
        locale.put("preferredLanguageCode", localeObj.getLanguage());
        locale.put("languageCode", localeObj.getLanguage());
        locale.put("localeId", localeObj.toString());

        params.put("locale", locale);

        JSONObject data = new JSONObject();

        data.put("method", method);
        // Each request gets a fresh UUID, unlike executeCall, whose id is always 1.
        data.put("id", UUID.randomUUID().toString());
        data.put("jsonrpc", "2.0");
        data.put("params", params);

        String actionUrl = String.format("%s/ws/query.php", AppHelper.getServerUrl());

        // The request is enqueued without a tag, so the returned empty tag cannot single it out
        // later.
        enqueue(new JsonObjectRequest(Request.Method.POST, actionUrl, data, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response)
            {
                handleResponse(response);
            }

            public void handleResponse(JSONObject json)
            {
                if (callback != null)
                {
                    try
                    {
                        // optJSONObject returns null when result is missing or is not an object,
                        // so a reply whose result is an array, string or number falls through to
                        // the error branch.
                        JSONObject jsonResult = json.optJSONObject("result");

                        if (jsonResult != null)
                        {
                            model.setJson(jsonResult);

                            callback.onSuccess(model);
                        }
                        else
                        {
                            JSONObject jsonError = json.optJSONObject("error");

                            if (jsonError != null)
                            {
                                // Server-side errors pass on the server's message and numeric
                                // code. If either field is missing, the getter throws and the
                                // catch below reports code 0 instead.
                                callback.onError(new Error(jsonError.getString("message")), jsonError.getInt("code"));
                            }
                            else
                            {
                                // A reply with neither result nor error is reported through the
                                // catch below with code 0.
                                throw new Exception("Unexpected result from WS");
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // An exception thrown inside the callback's onSuccess also lands here, so
                        // the callback then receives an onError call after its success call.
                        callback.onError(new Error(e.getMessage(), e), 0);
                    }
                }
            }

        }, new Response.ErrorListener() {
            // Volley failures, such as timeouts, connection errors and HTTP error statuses, arrive
            // here with code 0. By code alone they cannot be told apart from local failures.
            public void onErrorResponse(VolleyError error)
            {
                if (callback != null) {
                    callback.onError(new Error(error.getMessage(), error), 0);
                }
            }
        }), false);
    }

    /**
     * Synchronous. Returns the raw result map, or null on failure, leaving the reason for
     * getLastError. Reads session_id and catch_id as longs and type as an int, the types
     * buildPublishArgs writes.
     */
    public net.minidev.json.JSONObject facebookPublish(Bundle args)
    {
        net.minidev.json.JSONObject result = null;

        try
        {
            net.minidev.json.JSONObject params = new net.minidev.json.JSONObject();

            params.put("sessionId", args.getLong("session_id"));
            params.put("catchId", args.getLong("catch_id"));
            params.put("type", args.getInt("type"));

            result = executeCall("facebookPublish", params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Offset and count default to 0 and 10 when absent. buildPageArgs supplies both.
     */
    public net.minidev.json.JSONObject getCommentList(Bundle args)
    {
        net.minidev.json.JSONObject result = null;

        try
        {
            net.minidev.json.JSONObject params = new net.minidev.json.JSONObject();

            params.put("sessionId", args.getLong("session_id"));
            params.put("catchId", args.getLong("catch_id"));
            params.put("offset", args.containsKey("offset") ? args.getLong("offset") : 0);
            params.put("count", args.containsKey("count") ? args.getInt("count") : 10);

            result = executeCall("getCommentList", params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Saves a comment. An absent id is sent as 0. Returns null when the call fails; otherwise it
     * wraps the reply so that CommentWrapper.getComment can pull out the saved comment.
     */
    public Comment.CommentWrapper saveComment(Bundle args)
    {
        Comment.CommentWrapper result = null;

        try
        {
            net.minidev.json.JSONObject params = new net.minidev.json.JSONObject();

            params.put("sessionId", args.getLong("session_id"));
            params.put("id", args.containsKey("id") ? args.getLong("id") : (long)0);
            params.put("catchId", args.getLong("catch_id"));
            params.put("userId", args.getLong("user_id"));
            params.put("comment", args.getString("comment"));

            net.minidev.json.JSONObject data = executeCall("saveComment", params);

            if (data != null)
            {
                result = new Comment.CommentWrapper(data);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds either a new follow or an update, and either an area follow or an angler follow. With
     * id absent or 0 a name is sent, while with an id the name is added only if given. With
     * angler_id absent or 0 the follow is described by lat, lng and a radius string; otherwise
     * only anglerId is sent.
     */
    public void saveFollow(Bundle args, final Callback callback)
    {
        try
        {
            JSONObject jsonParams = new JSONObject();

            jsonParams.put("sessionId", args.getLong("session_id"));

            if (!args.containsKey("id") || args.getLong("id") == 0)
            {
                jsonParams.put("name", args.getString("name"));
            }
            else
            {
                jsonParams.put("id", args.getLong("id"));

                if (args.containsKey("name"))
                {
                    jsonParams.put("name", args.getString("name"));
                }
            }

            if (!args.containsKey("angler_id") || args.getLong("angler_id") == 0)
            {
                jsonParams.put("lat", args.getDouble("lat"));
                jsonParams.put("lng", args.getDouble("lng"));
                // rangeType 0 gives an "m" prefix and any other value a "k" prefix, so rangeType 1
                // with range 25 is sent as "k25".
                jsonParams.put("range", Follow.buildRadiusString(args.getInt("rangeType"), args.getInt("range")));
            }
            else
            {
                jsonParams.put("anglerId", args.getLong("angler_id"));
            }

            sendRpc("saveFollow", jsonParams, callback, new SaveFollowResponse());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (callback != null) {
                callback.onError(new Error(e.getMessage(), e), 0);
            }
        }
    }

    /**
     * session_id is read with getInt, so it must have been put into the Bundle as an int. A long
     * stored under that key reads as 0.
     */
    public net.minidev.json.JSONObject deleteFollow(Bundle args)
    {
        net.minidev.json.JSONObject result = null;

        try
        {
            net.minidev.json.JSONObject params = new net.minidev.json.JSONObject();

            params.put("sessionId", args.getInt("session_id"));
            params.put("followId", args.getLong("follow_id"));

            result = executeCall("deleteFollow", params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Both ids are read with getInt, so both must be stored as ints in the Bundle.
     */
    public net.minidev.json.JSONObject deleteCatch(Bundle args)
    {
        net.minidev.json.JSONObject result = null;

        try
        {
            net.minidev.json.JSONObject params = new net.minidev.json.JSONObject();

            params.put("sessionId", args.getInt("session_id"));
            params.put("catchId", args.getInt("catch_id"));

            result = executeCall("deleteCatch", params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Turns a coordinate pair into a place description. The reply arrives as a GeocodeResult.
     */
    public void reverseGeocode(long sessionId, double lat, double lng, final Callback callback)
    {
        try
        {
            JSONObject jsonParams = new JSONObject();

            jsonParams.put("sessionId", sessionId);
            jsonParams.put("lat", lat);
            jsonParams.put("lng", lng);

            sendRpc("reverseGeocode", jsonParams, callback, new GeocodeResult());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (callback != null) {
                callback.onError(new Error(e.getMessage(), e), 0);
            }
        }
    }

    /**
     * Looks up an address string. The reply arrives as a GeocodeResult, read through getLatLng and
     * getDescription.
     */
    public void geocode(long sessionId, String address, final Callback callback)
    {
        try
        {
            JSONObject jsonParams = new JSONObject();

            jsonParams.put("sessionId", sessionId);
            jsonParams.put("address", address);

            sendRpc("geocode", jsonParams, callback, new GeocodeResult());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (callback != null) {
                callback.onError(new Error(e.getMessage(), e), 0);
            }
        }
    }

    /**
     * Synchronous registration. The place fields are always sent empty. A picture is taken from
     * image_file if present, else from image_uri; it is scaled to 600 pixels wide,
     * orientation-corrected and sent as Base64 JPEG text in profilePic. With neither key,
     * profilePic is empty. Stream failures throw IOException, while RPC failures return null and
     * leave the error for getLastError.
     */
    public net.minidev.json.JSONObject register(Context context, Bundle args) throws IOException
    {
        HashMap params = new HashMap(15);

        params.put("userId", args.getString("user_id"));
        params.put("pwd", args.getString("password"));
        params.put("name", args.getString("name"));
        params.put("place", "");
        params.put("placeLat", "");
        params.put("placeLng", "");
        params.put("countryCode", args.getString("country_code"));
        params.put("category", args.containsKey("category") ? args.getString("category") : "");

        Uri uri = null;

        // image_file wins when both keys are present.
        if (args.containsKey("image_file")) {
            uri = Uri.fromFile(new File(args.getString("image_file")));
        } else if (args.containsKey("image_uri")) {
            uri = Uri.parse(args.getString("image_uri"));
        }

        if (uri != null) {
            Bitmap image = loadScaledBitmap(context, uri);

            image = AppHelper.fixOrientation(image, context, uri);

            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            // Base64.DEFAULT wraps the encoded text into lines, so profilePic contains line
            // breaks.
            Base64OutputStream outWriter = new Base64OutputStream(outBuffer, Base64.DEFAULT);

            // compress must run before recycle, which frees the pixels. close must run before the
            // buffer is read, because the encoder writes its final characters and padding only on
            // close.
            image.compress(Bitmap.CompressFormat.JPEG, 50, outWriter);
            image.recycle();
            outWriter.flush();
            outWriter.close();

            params.put("profilePic", outBuffer.toString());
        }
        else {
            params.put("profilePic", "");
        }

        return executeCall("register", params);
    }

    /**
     * Handles the picture the same way as register, but sends session_id as an int and no userId
     * or place fields. Returns null when the call fails.
     */
    public ProfileUpdateResponse updateProfile(Context context, Bundle args) throws IOException
    {
        HashMap params = new HashMap(10);

        params.put("sessionId", args.getInt("session_id"));
        params.put("pwd", args.getString("password"));
        params.put("name", args.getString("name"));
        params.put("countryCode", args.getString("country_code"));
        params.put("category", args.containsKey("category") ? args.getString("category") : "");

        Uri uri = null;

        if (args.containsKey("image_file")) {
            uri = Uri.fromFile(new File(args.getString("image_file")));
        } else if (args.containsKey("image_uri")) {
            uri = Uri.parse(args.getString("image_uri"));
        }

        if (uri != null) {
            Bitmap image = loadScaledBitmap(context, uri);

            image = AppHelper.fixOrientation(image, context, uri);

            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            Base64OutputStream outWriter = new Base64OutputStream(outBuffer, Base64.DEFAULT);

            image.compress(Bitmap.CompressFormat.JPEG, 50, outWriter);
            image.recycle();
            outWriter.flush();
            outWriter.close();

            params.put("profilePic", outBuffer.toString());
        }
        else {
            params.put("profilePic", "");
        }

        net.minidev.json.JSONObject response = executeCall("updateProfile", params);

        return (response != null) ? new ProfileUpdateResponse(response) : null;
    }

    /**
     * Unlike the other methods, this one reads camelCase Bundle keys such as sessionId, imageFile
     * and imageUri. Optional fields fall back to empty strings and are passed on with whatever
     * type the Bundle holds. The image steps run whether or not a URI was found, and any exception
     * from them lands in the catch, so the method returns null.
     */
    public SubmitCatchResponse submitCatch(Context context, Bundle args)
    {
        SubmitCatchResponse result = null;

        try
        {
            net.minidev.json.JSONObject params = new net.minidev.json.JSONObject();

            params.put("sessionId", args.containsKey("sessionId") ? args.getInt("sessionId") : 0);
            params.put("description", args.containsKey("description") ? args.get("description") : "");
            params.put("weight", args.containsKey("weight") ? args.get("weight") : "");
            params.put("bait", args.containsKey("bait") ? args.get("bait") : "");
            params.put("notes", args.containsKey("notes") ? args.get("notes") : "");
            params.put("lat", args.containsKey("lat") ? args.get("lat") : "");
            params.put("lng", args.containsKey("lng") ? args.get("lng") : "");
            params.put("location", args.containsKey("location") ? args.get("location") : "");
            params.put("locationImage", "");
            params.put("peg", args.containsKey("peg") ? args.get("peg") : "");
            params.put("waterName", args.containsKey("waterName") ? args.get("waterName") : "");
            // The Bundle holds milliseconds and the server gets whole seconds: 90500 becomes 90.
            params.put("caught", args.containsKey("caught") ? args.getLong("caught") / 1000 : 0);
            // Only the key's presence counts, so doNotShare set to false still sends flag 8. This
            // is the same bit that Catch keeps as flagDoNotShare.
            params.put("flags", args.containsKey("doNotShare") ? 8 : 0);

            Uri uri = null;

            if (args.containsKey("imageFile")) {
                uri = Uri.fromFile(new File(args.getString("imageFile")));
            } else if (args.containsKey("imageUri")) {
                uri = Uri.parse(args.getString("imageUri"));
            }

            Bitmap image = loadScaledBitmap(context, uri);

            image = AppHelper.fixOrientation(image, context, uri);

            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            Base64OutputStream outWriter = new Base64OutputStream(outBuffer, Base64.DEFAULT);

            image.compress(Bitmap.CompressFormat.JPEG, 50, outWriter);
            image.recycle();
            outWriter.flush();
            outWriter.close();

            params.put("image", outBuffer.toString());

            // The server method name is submitCatchv2, not submitCatch.
            net.minidev.json.JSONObject response = executeCall("submitCatchv2", params);

            result = (response != null) ? new SubmitCatchResponse(response) : null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Decodes the image twice: first only its bounds, to learn the aspect ratio, then in full. It
     * then scales the image to 600 pixels wide, with a height that keeps the ratio. A 3000 by 4000
     * image gets a height of 4000 / 3000 * 600 = 800. Any exception is logged and gives null.
     */
    private Bitmap loadScaledBitmap(Context context, Uri uri)
    {
        final int targetWidth = 600;
        Bitmap result = null;

        try
        {
            // First pass only reads the image dimensions
            BitmapFactory.Options targetOption = new BitmapFactory.Options();
            targetOption.inJustDecodeBounds = true;

            InputStream bounds = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(bounds, null, targetOption);
            bounds.close();

            InputStream input = context.getContentResolver().openInputStream(uri);
            // The ratio is computed in float and then cast, which truncates: an image 1000 wide
            // and 1001 high gives 600.6, stored as 600.
            int targetHeight = (int)((float)targetOption.outHeight / (float)targetOption.outWidth * targetWidth);

            Bitmap rawBitmap = BitmapFactory.decodeStream(input);
            input.close();

            // filter false picks nearest-neighbour scaling rather than bilinear.
            result = Bitmap.createScaledBitmap(rawBitmap, targetWidth, targetHeight, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * deviceInfo is sent as URL-safe Base64 of its bytes in the platform default charset, without
     * line breaks, and null sends an empty string. The reply arrives as a CheckSessionResponse, an
     * inner class bound to this client.
     */
    public void checkSession(long sessionId, String deviceInfo, final Callback callback)
    {
        try
        {
            JSONObject params = new JSONObject();

            params.put("sessionId", sessionId);
            params.put("deviceInfo", deviceInfo != null ? Base64.encodeToString(deviceInfo.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) : "");

            sendRpc("checkSession", params, callback, new CheckSessionResponse());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (callback != null) {
                callback.onError(new Error(e.getMessage(), e), 0);
            }
        }
    }

    /**
     * Reads its arguments from a JSON map rather than a Bundle. Ids and offset default to 0 and
     * count to 10; present values pass through with their stored types.
     */
    public net.minidev.json.JSONObject getBigMatchList(net.minidev.json.JSONObject args)
    {
        net.minidev.json.JSONObject result = null;

        try
        {
            net.minidev.json.JSONObject params = new net.minidev.json.JSONObject();

            params.put("sessionId", args.containsKey("sessionId") ? args.get("sessionId") : 0);
            params.put("userId", args.containsKey("userId") ? args.get("userId") : 0);
            params.put("offset", args.containsKey("offset") ? args.get("offset") : 0);
            params.put("count", args.containsKey("count") ? args.get("count") : 10);

            result = executeCall("getBigMatchList", params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Encodes deviceInfo as checkSession does. The reply arrives as a LoginResponse carrying the
     * session id, user details and follows.
     */
    public void login(String username, String password, String deviceInfo, final Callback callback)
    {
        try
        {
            JSONObject params = new JSONObject();

            params.put("userId", username);
            params.put("pwd", password);
            params.put("deviceInfo", deviceInfo != null ? Base64.encodeToString(deviceInfo.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) : "");

            sendRpc("login", params, callback, new LoginResponse());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (callback != null) {
                callback.onError(new Error(e.getMessage(), e), 0);
            }
        }
    }

    /**
     * The reply is taken as a plain JsonModel, so any result object counts as success.
     */
    public void resetPassword(String userId, final Callback callback)
    {
        try
        {
            JSONObject params = new JSONObject();

            params.put("loginId", userId);

            sendRpc("resetPassword", params, callback, new JsonModel());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (callback != null) {
                callback.onError(new Error(e.getMessage(), e), 0);
            }
        }
    }

    /**
     * Sends options as format, adding a width of 600 when absent. The default is written into the
     * caller's own options object, so a reused map keeps it.
     */
    public net.minidev.json.JSONObject getCatch(int sessionId, int catchId, net.minidev.json.JSONObject options)
    {
        net.minidev.json.JSONObject result = null;

        try
        {
            net.minidev.json.JSONObject params = new net.minidev.json.JSONObject();

            params.put("sessionId", sessionId);
            params.put("catchId", catchId);

            if (options == null)
            {
                options = new net.minidev.json.JSONObject();
            }

            if (!options.containsKey("width"))
            {
                options.put("width", 600);
            }

            params.put("format", options);

            result = executeCall("getCatch", params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The optional pos entry must be a LatLngBounds. It becomes lat "north,south" and lng
     * "east,west" with six decimals, so north 52.5 and south 51 give "52.500000,51.000000".
     * Locale.ENGLISH keeps a dot as the decimal point whatever the device locale. Without pos,
     * both are "-".
     */
    public net.minidev.json.JSONObject getCatchPins(HashMap<String, Object> args)
    {
        net.minidev.json.JSONObject result = null;

        try
        {
            net.minidev.json.JSONObject params = new net.minidev.json.JSONObject();

            params.put("sessionId", args.containsKey("session_id") ? args.get("session_id") : 0);
            params.put("text", args.containsKey("text") ? args.get("text") : "");

            if (args.containsKey("pos"))
            {
                LatLngBounds bounds = (LatLngBounds)args.get("pos");

                params.put("lat", String.format(Locale.ENGLISH, "%f,%f", bounds.northeast.latitude, bounds.southwest.latitude));
                params.put("lng", String.format(Locale.ENGLISH, "%f,%f", bounds.northeast.longitude, bounds.southwest.longitude));
            }
            else
            {
                params.put("lat", "-");
                params.put("lng", "-");
            }

            // user_id may be of any type whose text is an integer. Text that is not a number
            // throws, and the method then returns null.
            params.put("userId", args.containsKey("user_id") ? Integer.valueOf(args.get("user_id").toString()) : 0);

            result = executeCall("getCatchPinList", params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Asks for up to 999 fisheries from offset 0 with no search text, optionally bounded by pos in
     * the same north,south and east,west form as getCatchPins.
     */
    public net.minidev.json.JSONObject getFisheries(HashMap<String, Object> args)
    {
        net.minidev.json.JSONObject result = null;

        try
        {
            net.minidev.json.JSONObject params = new net.minidev.json.JSONObject();

            params.put("sessionId", args.containsKey("session_id") ? args.get("session_id") : 0);
            params.put("offset", 0);
            params.put("count", 999);
            params.put("text", "");

            if (args.containsKey("pos"))
            {
                LatLngBounds bounds = (LatLngBounds)args.get("pos");

                params.put("lat", String.format(Locale.ENGLISH, "%f,%f", bounds.northeast.latitude, bounds.southwest.latitude));
                params.put("lng", String.format(Locale.ENGLISH, "%f,%f", bounds.northeast.longitude, bounds.southwest.longitude));
            }
            else
            {
                params.put("lat", "-");
                params.put("lng", "-");
            }

            result = executeCall("getFisheryList", params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Keys here are camelCase except catch_ids. When present, lat and lng must be Strings; missing
     * or empty values are sent as "-". rangeInMiles must be an Integer. A value of the wrong type
     * fails its cast, and the method returns null.
     */
    public net.minidev.json.JSONObject getCatchList(HashMap<String, Object> args)
    {
        net.minidev.json.JSONObject result = null;

        try
        {
            HashMap params = new HashMap(15);
            String strLat;
            String strLng;

            params.put("userId", args.containsKey("userId") ? args.get("userId") : 0);
            params.put("flags", args.containsKey("flags") ? args.get("flags") : 0);
            params.put("text", args.containsKey("text") ? args.get("text") : "");
            params.put("lat", TextUtils.isEmpty(strLat = args.containsKey("lat") ? (String)args.get("lat") : "") ? "-" : strLat);
            params.put("lng", TextUtils.isEmpty(strLng = args.containsKey("lng") ? (String)args.get("lng") : "") ? "-" : strLng);
            params.put("offset", args.containsKey("offset") ? args.get("offset") : 0);
            params.put("rangeInMiles", args.containsKey("rangeInMiles") ? ((Integer)args.get("rangeInMiles")).intValue() : 0);
            params.put("count", args.containsKey("count") ? args.get("count") : 10);
            params.put("sessionId", args.containsKey("sessionId") ? args.get("sessionId") : 0);
            params.put("catchIds", args.containsKey("catch_ids") ? args.get("catch_ids") : "");

            result = executeCall("getCatchList", params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * No try here. When the call fails, data is null; readMap then yields an empty map, so
     * getFullName gives "null null" and the other profile getters give null.
     */
    public UserProfile getUserProfile(Bundle args) {
        net.minidev.json.JSONObject params = new net.minidev.json.JSONObject();

        params.put("sessionId", args.get("session_id"));

        net.minidev.json.JSONObject data = executeCall("getUserProfile", params);

        return new UserProfile(data);
    }

    /**
     * Adds the device, bundle and locale blocks to args in place, then sends the request and waits
     * for the reply on the calling thread. On success, lastError is cleared and the result is
     * returned, which must be a JSON object. An RPC error is kept in lastError and gives null. Any
     * exception, including a non-object result or a null session, clears lastError and gives null,
     * so getLastError then returns an empty string.
     */
    private net.minidev.json.JSONObject executeCall(String method, Map<String, Object> args) {
        net.minidev.json.JSONObject result = null;

        try {
            Map device = new HashMap(2);

            device.put("model", "android");
            device.put("systemVersion", Build.VERSION.RELEASE);

            args.put("device", device);

            Map bundle = new HashMap(2);

            bundle.put("iAd", 1);
            bundle.put("CFBundleVersion", AppHelper.getAppVersion());

            args.put("bundle", bundle);

            Map locale = new HashMap(3);
            Locale localeObj = Locale.getDefault();

            locale.put("preferredLanguageCode", localeObj.getLanguage());
            locale.put("languageCode", localeObj.getLanguage());
            locale.put("localeId", localeObj.toString());

            args.put("locale", locale);

            JSONRPC2Response jsonResult = client.send(new JSONRPC2Request(method, args, defaultId()));

            if (jsonResult.indicatesSuccess()) {
                result = (net.minidev.json.JSONObject) jsonResult.getResult();
                lastError = null;
            } else {
                lastError = jsonResult.getError();
            }
        } catch (Exception e) {
            lastError = null;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Every synchronous request uses id 1.
     */
    private Integer defaultId() {
        return 1;
    }

    /**
     * Message of the last synchronous RPC error, or an empty string when there is none. The
     * no-error case is handled by catching the exception from calling getMessage on a null
     * lastError.
     */
    public String getLastError() {
        String msg;

        try {
            msg = lastError.getMessage();
        }
        catch (Exception e)
        {
            msg = "";
        }

        return msg;
    }

    /**
     * Base for replies parsed by sendRpc, holding an org.json object. It travels through Parcels
     * and Java serialization as its JSON text. Each typed reader returns 0, false or an empty
     * string when the key is missing or of the wrong type. The readers catch only JSONException,
     * so json must be non-null before any of them runs.
     */
    protected static class JsonModel
            implements Parcelable, Serializable, Cloneable
    {
        protected JSONObject json = null;
        /**
         * Always rebuilds a plain JsonModel from the JSON string written by writeToParcel.
         */
        public static final Parcelable.Creator<JsonModel> CREATOR = new Parcelable.Creator<JsonModel>() {
            public JsonModel createFromParcel(Parcel parcel)
            {
                return new JsonModel(parcel);
            }

            public JsonModel[] newArray(int size)
            {
                return new JsonModel[size];
            }
        };

        public JsonModel()
        {
        }

        public JsonModel(JSONObject json)
        {
            setJson(json);
        }

        /**
         * Missing or unreadable text yields an empty object rather than null.
         */
        public JsonModel(Parcel parcel)
        {
            try
            {
                json = new JSONObject(parcel.readString());
            }
            catch (Exception e)
            {
                json = new JSONObject();
            }
        }

        public void setJson(JSONObject json)
        {
            this.json = json;
        }

        /**
         * super.clone copies only the field reference, so the JSON is re-parsed from its text to
         * give the copy its own object.
         */
        protected Object clone()
            throws CloneNotSupportedException
        {
            JsonModel copy = (JsonModel)super.clone();

            try
            {
                copy.json = new JSONObject(copy.json.toString());
            }
            catch (JSONException e) { }

            return copy;
        }

        /**
         * Serializes the JSON as a single String object, which readObject reads back in the same
         * form.
         */
        private void writeObject(ObjectOutputStream out)
                throws IOException
        {
            out.writeObject(json.toString());
        }

        /**
         * Reads the single String and parses it, falling back to an empty object on any failure.
         */
        private void readObject(ObjectInputStream in)
        {
            try
            {
                json = new JSONObject((String)in.readObject());
            }
            catch (Exception e)
            {
                json = new JSONObject();
            }
        }

        protected boolean readBoolean(String key)
        {
            boolean result = false;

            try
            {
                result = json.getBoolean(key);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * getLong accepts a number or a numeric string, and 42.9 gives 42.
         */
        protected long readLong(String key)
        {
            long result = 0;

            try
            {
                result = json.getLong(key);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return result;
        }

        protected String readString(String key)
        {
            String result = "";

            try
            {
                result = json.getString(key);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return result;
        }

        protected int readInt(String key)
        {
            int result = 0;

            try
            {
                result = json.getInt(key);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return result;
        }

        protected double readDouble(String key)
        {
            double result = 0;

            try
            {
                result = json.getDouble(key);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Decodes a Base64 string from the extra object. A missing extra, a missing key or bad
         * Base64 all give null.
         */
        protected byte[] readBytes(String key)
        {
            byte[] result = null;

            try
            {
                JSONObject extra = json.getJSONObject("extra");

                result = Base64.decode(extra.getString(key), Base64.DEFAULT);
            }
            catch (Exception e) { }

            return result;
        }

        /**
         * Shared formatter for JsonModel dates. With node set, the time zone comes from
         * extra.node.tz, and an empty tz leaves the formatter's zone unchanged; without node, the
         * device zone is used. The field holds seconds and is multiplied by 1000 for Date, so 90
         * is formatted as 90000 milliseconds after the epoch. Any failure, such as a missing extra
         * or tz, returns an empty string.
         */
        private String formatDateWith(DateFormat fmt, String field, String node)
        {
            String result = "";

            try
            {
                if (node != null)
                {
                    JSONObject extra = json.getJSONObject("extra");
                    JSONObject value = extra.getJSONObject(node);
                    String tz = value.getString("tz");

                    if (tz != null && tz.length() != 0)
                    {
                        fmt.setTimeZone(TimeZone.getTimeZone(tz));
                    }
                }
                else
                {
                    fmt.setTimeZone(TimeZone.getDefault());
                }

                long value = readLong(field);

                Date dt = new Date(value * 1000);

                result = fmt.format(dt);
            }
            catch (Exception e) { }

            return result;
        }

        /**
         * Short date style in the device locale, with no time of day.
         */
        public String formatDate(String field, String node)
        {
            return formatDateWith(
                DateFormat.getDateInstance(DateFormat.SHORT), field, node
            );
        }

        public int describeContents()
        {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags)
        {
            // Writes the same JSON text that the Parcel constructor reads back.
            parcel.writeString(json.toString());
        }
    }

    /**
     * Base for replies from executeCall, holding a json-smart map. Its readers do not throw: a
     * missing key, a null data map or a value of the wrong shape gives 0, an empty string or null,
     * as each reader notes.
     */
    protected static class MapBackedModel
            implements Serializable
    {
        protected net.minidev.json.JSONObject data;

        public MapBackedModel()
        {
            data = new net.minidev.json.JSONObject();
        }

        public MapBackedModel(net.minidev.json.JSONObject data)
        {
            this.data = data;
        }

        /**
         * Parses the string written by Catch.writeToParcel. Any failure gives an empty map.
         */
        public MapBackedModel(Parcel parcel)
        {
            try
            {
                data = (net.minidev.json.JSONObject)net.minidev.json.JSONValue.parseWithException(parcel.readString());
            }
            catch (Exception e)
            {
                data = new net.minidev.json.JSONObject();
            }
        }

        /**
         * Date and time, both in short style.
         */
        public String formatTime(String field, String node)
        {
            return formatTimeWith(
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT), field, node
            );
        }

        /**
         * Follows the same rules as JsonModel's date formatting, but over the json-smart map. A
         * missing extra or node throws inside the try and gives an empty string, and
         * TimeZone.getTimeZone turns an unknown zone id into GMT.
         */
        private String formatTimeWith(DateFormat fmt, String field, String node)
        {
            String result = "";

            try
            {
                if (node != null)
                {
                    net.minidev.json.JSONObject extra = (net.minidev.json.JSONObject)data.get("extra");
                    net.minidev.json.JSONObject value = (net.minidev.json.JSONObject)extra.get(node);
                    String tz = (String)value.get("tz");

                    if (tz != null && tz.length() != 0)
                    {
                        fmt.setTimeZone(
                            TimeZone.getTimeZone(tz)
                        );
                    }
                }
                else
                {
                    fmt.setTimeZone(
                        TimeZone.getDefault()
                    );
                }

                // readLong gives 0 for a missing field, so the missing value is formatted as the
                // epoch rather than failing.
                long value = readLong(field);

                Date dt = new Date(value * 1000);

                result = fmt.format(dt);
            }
            catch (Exception e) { }

            return result;
        }

        /**
         * Decodes the Base64 text under extra.key into bytes. A missing extra or key, a non-string
         * value or bad Base64 gives null.
         */
        protected byte[] readBytes(String key)
        {
            byte[] result = null;

            try
            {
                net.minidev.json.JSONObject extra = (net.minidev.json.JSONObject)data.get("extra");

                result = Base64.decode((String)extra.get(key), Base64.DEFAULT);
            }
            catch (Exception e) { }

            return result;
        }

        /**
         * Any value is turned into its text form, so the number 5 reads as "5". A missing key
         * gives an empty string.
         */
        protected String readString(String key)
        {
            String result = "";

            try
            {
                result = data.get(key).toString();
            }
            catch (Exception e) { }

            return result;
        }

        /**
         * An Integer is used directly; anything else goes through its text, so a Long 7 or the
         * string "7" gives 7. "7.5", a value beyond int range or a missing key gives 0.
         */
        protected int readInt(String key)
        {
            Object value;
            int result = 0;

            try
            {
                if ((value = data.get(key)) instanceof Integer)
                {
                    result = ((Integer)value).intValue();
                }
                else
                {
                    result = Integer.parseInt(data.get(key).toString());
                }
            }
            catch (Exception err) { }

            return result;
        }

        /**
         * Works like readInt, for long: a Long is used directly, other values are parsed from
         * their text, and failures give 0.
         */
        protected long readLong(String key)
        {
            Object value;
            long result = 0;

            try
            {
                if ((value = data.get(key)) instanceof Long)
                {
                    result = ((Long)value).longValue();
                }
                else
                {
                    result = Long.parseLong(data.get(key).toString());
                }
            }
            catch (Exception err) { }

            return result;
        }

        /**
         * Parses the text of any value, so 1.5 and "1.5" both give 1.5. A missing or non-numeric
         * value gives 0.
         */
        protected double readDouble(String key)
        {
            double result = 0;

            try
            {
                result = Double.parseDouble(data.get(key).toString());
            }
            catch (Exception e) { }

            return result;
        }

        /**
         * A missing key gives null, not an empty map. Only a value that is not a JSON object, or a
         * null data map, gives a fresh empty map.
         */
        protected net.minidev.json.JSONObject readMap(String key)
        {
            net.minidev.json.JSONObject result = null;

            try
            {
                result = (net.minidev.json.JSONObject)data.get(key);
            }
            catch (Exception e)
            {
                result = new net.minidev.json.JSONObject();
            }

            return result;
        }
    }

    /**
     * Catch record from a catch list or a getCatch reply. It supports Parcelable through its JSON
     * text.
     */
    public static class Catch extends MapBackedModel
        implements Parcelable
    {
        int getId()
        {
            return readInt("id");
        }

        public void setId(long id)
        {
            // Stored as a Long. readInt then parses its text, so ids beyond the int range read
            // back as 0.
            data.put("id", new Long(id));
        }

        int getUserId()
        {
            return readInt("user_id");
        }

        String getDescription()
        {
            return readString("description");
        }

        String getBait()
        {
            return readString("bait");
        }

        String getNotes()
        {
            return readString("notes");
        }

        double getLat()
        {
            return readDouble("lat");
        }

        double getLng()
        {
            return readDouble("lng");
        }

        String getLocation()
        {
            return readString("location");
        }

        String getPeg()
        {
            return readString("peg");
        }

        String getWaterName()
        {
            return readString("water_name");
        }

        /**
         * Drops the space when the last name is empty: first "X" and last "" give "X", while first
         * "X" and last "Y" give "X Y".
         */
        String getAnglerName()
        {
            String firstName = getUserFirstName();
            String lastName = getUserLastName();

            if (lastName.length() == 0)
            {
                return firstName;
            }

            return String.format("%s %s", firstName, lastName);
        }

        /**
         * Reads the catch object nested under "catch". A null data map gives an empty Catch. A
         * missing key gives a Catch whose data is null, on which the readers return their
         * fallbacks.
         */
        @SuppressWarnings("unchecked")
        public static Catch parseCatch(net.minidev.json.JSONObject data)
        {
            Catch result = null;

            try
            {
                result = new Catch((net.minidev.json.JSONObject)data.get("catch"));
            }
            catch (Exception e)
            {
                result = new Catch();
            }

            return result;
        }

        /**
         * Builds one Catch per element of the catches array. A missing array gives an empty list,
         * and a single element that is not an object discards the whole list.
         */
        @SuppressWarnings("unchecked")
        public static ArrayList<Catch> parseList(net.minidev.json.JSONObject data)
        {
            ArrayList<Catch> result;

            try
            {
                net.minidev.json.JSONArray catches;

                if (data.containsKey("catches"))
                {
                    catches = (net.minidev.json.JSONArray)data.get("catches");
                }
                else
                {
                    catches = new net.minidev.json.JSONArray();
                }

                result = new ArrayList<Catch>(catches.size());

                for (int i = 0; i < catches.size(); i++)
                {
                    result.add(
                        new Catch((net.minidev.json.JSONObject)catches.get(i))
                    );
                }
            }
            catch (Exception e)
            {
                result = new ArrayList<Catch>();
            }

            return result;
        }

        /**
         * Returns {count, nextOffset, remain} in that order. If any of the three is missing or not
         * an integer, all three become 0.
         */
        public static int[] parseCounts(net.minidev.json.JSONObject data)
        {
            int[] result = new int[3];

            try
            {
                result[0] = Integer.parseInt(data.get("count").toString());
                result[1] = Integer.parseInt(data.get("nextOffset").toString());
                result[2] = Integer.parseInt(data.get("remain").toString());
            }
            catch (Exception e)
            {
                result[0] =
                result[1] =
                result[2] = 0;
            }

            return result;
        }

        /**
         * Bit values of the flags field. submitCatch sends 8 for doNotShare, matching
         * flagDoNotShare.
         */
        private final int flagOne = 1;
        private final int flagTwo = 2;
        private final int flagFour = 4;
        private final int flagDoNotShare = 8;

        /**
         * Tests bit 1 of flags. A missing flags field reads as 0 and gives false.
         */
        public boolean hasFlagOne()
        {
            boolean result;

            try
            {
                result = (readInt("flags") & flagOne) != 0;
            }
            catch (Exception err)
            {
                result = false;
            }

            return result;
        }

        private Catch(Parcel parcel)
        {
            super(parcel);
        }

        public Catch()
        {
        }

        public Catch(net.minidev.json.JSONObject data)
        {
            super(data);
        }

        public String getDataString()
        {
            return data.toString();
        }

        public static final Parcelable.Creator<Catch> CREATOR = new Parcelable.Creator<Catch>()
        {
            public Catch createFromParcel(Parcel parcel)
            {
                return new Catch(parcel);
            }

            public Catch[] newArray(int size)
            {
                return new Catch[size];
            }
        };

        /**
         * Unit 1 reads extra.weight_metric and any other unit reads extra.weight_imperial. A
         * missing extra keeps "-", but an extra without the key yields null.
         */
        public String getWeight(int unit)
        {
            String result = "-";

            try
            {
                net.minidev.json.JSONObject extra = (net.minidev.json.JSONObject)data.get("extra");

                result = (String)extra.get("weight" + (unit == 1 ? "_metric" : "_imperial"));
            }
            catch (Exception e) { }

            return result;
        }

        public int describeContents()
        {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags)
        {
            parcel.writeString(data.toString());
        }

        /**
         * A missing user map gives an empty string, while a user without first_name gives null.
         */
        public String getUserFirstName()
        {
            String result = "";

            try
            {
                net.minidev.json.JSONObject user = (net.minidev.json.JSONObject)data.get("user");

                result = (String)user.get("first_name");
            }
            catch (Exception e) { }

            return result;
        }

        public String getUserLastName()
        {
            String result = "";

            try
            {
                net.minidev.json.JSONObject user = (net.minidev.json.JSONObject)data.get("user");

                result = (String)user.get("last_name");
            }
            catch (Exception e) { }

            return result;
        }

        public byte[] getImageData()
        {
            return readBytes("image_data");
        }

        public byte[] getThumbImageData()
        {
            return readBytes("thumb_image_data");
        }

        public byte[] getWeatherImageData()
        {
            return readBytes("weather_image_data");
        }

        public byte[] getMapImageData()
        {
            return readBytes("map_image_data");
        }

        public byte[] getFlagImageData()
        {
            return readBytes("flag_image_data");
        }

        /**
         * Turns an empty decode into null, so callers need only a null check.
         */
        public byte[] getPressureImageData()
        {
            byte[] result = readBytes("pressure_image_data");

            return result == null || result.length == 0 ? null : result;
        }

        /**
         * Looks up field in extra.weather_wwol_fields. A missing field keeps defval. A non-string
         * value fails its cast before the assignment, so defval is kept then too.
         */
        protected String getWeatherField(String field, String defval)
        {
            String result = defval;

            try
            {
                net.minidev.json.JSONObject extra = (net.minidev.json.JSONObject)data.get("extra");
                net.minidev.json.JSONObject weather = (net.minidev.json.JSONObject)extra.get("weather_wwol_fields");

                Object value = weather.get(field);
                if (value != null)
                    result = (String)value;
            }
            catch (Exception e) { }

            return result;
        }

        public String getWeatherSummary()
        {
            return getWeatherField("summary", "-");
        }

        public String getWindDir()
        {
            return getWeatherField("windDir", "-");
        }

        public String getTempC()
        {
            return getWeatherField("tempC", "-");
        }

        public String getTempF()
        {
            return getWeatherField("tempF", "-");
        }

        /**
         * With useLocation true, the time is formatted in the zone stored in
         * extra.location_fields; with false, in the device zone. The argument is unboxed, so it
         * must not be null.
         */
        public String formatLocalTime(String field, Boolean useLocation)
        {
            return formatTime(field, useLocation ? "location_fields" : null);
        }

        /**
         * Unit 1 reads windSpeedK and any other unit reads windSpeedM. A missing weather map gives
         * "-", and a missing key gives null.
         */
        public String getWindSpeed(int unit)
        {
            String result = "-";

            try
            {
                net.minidev.json.JSONObject extra = (net.minidev.json.JSONObject)data.get("extra");
                net.minidev.json.JSONObject weather = (net.minidev.json.JSONObject)extra.get("weather_wwol_fields");

                result = (String)weather.get(unit == 1 ? "windSpeedK" : "windSpeedM");
            }
            catch (Exception e) { }

            return result;
        }

        /**
         * Builds the share text as lines joined by newlines. It starts with a header, the
         * description with imperial then metric weight, and the angler, bait and local catch time,
         * each block after a separator line. Then come a map link, optional peg, notes and venue
         * lines, and an optional weather block, each optional block preceded by its own separator.
         */
        String buildShareText(Context ctx)
        {
            ArrayList<String> parts = new ArrayList<String>(10);

            parts.add(
                String.format("%s %s",
                    ctx.getString(R.string.facebook_pub_url1),
                    ctx.getString(R.string.facebook_pub_url2)
                )
            );

            parts.add("- - - - - - - - - - - -");

            parts.add(
                String.format("%s - %s (%s)",
                    getDescription(),
                    getWeight(0),
                    getWeight(1)
                )
            );

            parts.add("- - - - - - - - - - - -");

            getAnglerName();

            parts.add(String.format("%s: %s", ctx.getString(R.string.facebook_pub_angler), getAnglerName()));
            parts.add(String.format("%s: %s", ctx.getString(R.string.facebook_pub_bait), getBait()));
            parts.add(String.format("%s: %s", ctx.getString(R.string.facebook_pub_time), formatLocalTime("caught", true)));

            // Formatted with Locale.ENGLISH so the coordinates keep a dot as the decimal point.
            // URLEncoder then turns "loc: 1.500000 2.250000" into "loc%3A+1.500000+2.250000".
            String queryString = String.format("loc: %s %s",
                String.format(Locale.ENGLISH, "%f", getLat()),
                String.format(Locale.ENGLISH, "%f", getLng())
            );

            try
            {
                parts.add(
                    String.format("%s: %s", ctx.getString(R.string.facebook_pub_location),
                        String.format("http://maps.google.com/maps?z=12&t=m&q=%s", URLEncoder.encode(queryString, "UTF-8"))
                    )
                );
            }
            catch (UnsupportedEncodingException e) { }

            String peg = getPeg(), notes = getNotes(), waterName = getWaterName();

            // The separator is added only when at least one of the three fields is non-empty, and
            // each line only for its own non-empty field.
            if (peg.length() != 0 || notes.length() != 0 || waterName.length() != 0)
            {
                parts.add("- - - - - - - - - - - -");

                if (peg.length() != 0)
                {
                    parts.add(String.format("%s: %s", ctx.getString(R.string.facebook_pub_peg), peg));
                }

                if (notes.length() != 0)
                {
                    parts.add(String.format("%s: %s", ctx.getString(R.string.facebook_pub_notes), notes));
                }

                if (waterName.length() != 0)
                {
                    parts.add(String.format("%s: %s", ctx.getString(R.string.facebook_pub_venue), waterName));
                }
            }

            String weatherSummary = getWeatherSummary();

            // Weather is skipped when the summary is empty or is the "-" placeholder that
            // getWeatherField returns for missing data.
            if (weatherSummary.length() != 0 && weatherSummary.compareTo("-") != 0)
            {
                parts.add("- - - - - - - - - - - -");
                parts.add(String.format("%s: %s", ctx.getString(R.string.facebook_pub_weather), weatherSummary));
                // getWindSpeed(0) reads windSpeedM and carries the miles abbreviation;
                // getWindSpeed(1) reads windSpeedK and carries the kilometres one.
                parts.add(String.format("%s: %s%s (%s%s)", ctx.getString(R.string.facebook_pub_wind_speed), getWindSpeed(0), ctx.getString(R.string.miles_abbrv), getWindSpeed(1), ctx.getString(R.string.kilometres_abbrv)));
                parts.add(String.format("%s: %s", ctx.getString(R.string.facebook_pub_wind_dir), getWindDir()));
                parts.add(String.format("%s: %s%s (%s%s)", ctx.getString(R.string.facebook_pub_temp), getTempC(), ctx.getString(R.string.centigrade_abbrv), getTempF(), ctx.getString(R.string.fahreheit_abbrv)));
            }

            return TextUtils.join("\n", parts);
        }
    }

    /**
     * Comment from a getCommentList reply, plus static helpers that put comment rows into a
     * ViewGroup and keep a see-more footer after them.
     */
    public static class Comment extends MapBackedModel
    {
        public Comment(net.minidev.json.JSONObject data)
        {
            super(data);
        }

        /**
         * Follows the same rules as Catch.parseList: a missing key gives an empty list, and any
         * non-object element discards the whole list.
         */
        private static ArrayList<Comment> parseListKey(net.minidev.json.JSONObject data, String key)
        {
            ArrayList<Comment> result;

            try
            {
                net.minidev.json.JSONArray comments;

                if (data.containsKey(key))
                {
                    comments = (net.minidev.json.JSONArray)data.get(key);
                }
                else
                {
                    comments = new net.minidev.json.JSONArray();
                }

                result = new ArrayList<Comment>(comments.size());

                for (int i = 0; i < comments.size(); i++)
                {
                    result.add(new Comment((net.minidev.json.JSONObject)comments.get(i)));
                }
            }
            catch (Exception e)
            {
                result = new ArrayList<Comment>();
            }

            return result;
        }

        /**
         * Reply of saveComment, with the saved comment under its comment key.
         */
        public static class CommentWrapper extends MapBackedModel
        {
            CommentWrapper(net.minidev.json.JSONObject data)
            {
                super(data);
            }

            /**
             * Wraps the map under comment. If that key is missing, the Comment has null data and
             * its readers return their fallbacks.
             */
            Comment getComment()
            {
                return new Comment((net.minidev.json.JSONObject)data.get("comment"));
            }
        }

        /**
         * Removes every child first when clearExisting is set, then inflates one row per comment.
         * With startPos -1, rows are appended in list order. Otherwise each row is inserted at
         * startPos and pushes earlier ones down, so comments A then B at position 0 end up as B
         * above A.
         */
        public static void showComments(Context ctx, ArrayList<Comment> comments, ViewGroup view, int startPos, boolean clearExisting)
        {
            if (clearExisting)
            {
                int i = view.getChildCount();

                // Removing from the last index downward keeps the remaining indices valid.
                while (i != 0)
                {
                    i--;
                    view.removeViewAt(i);
                }
            }

            for (Comment comment : comments)
            {
                ViewGroup commentView = bindCommentView(ctx, comment, null);

                if (startPos == -1)
                {
                    view.addView(commentView);
                }
                else
                {
                    view.addView(commentView, startPos);
                }
            }
        }

        /**
         * Inflates comment_entry when no view is given. It then fills the header as "name, created
         * time", the comment text and, if thumbnail bytes exist, a thumbnail. Any exception stops
         * the filling, but the view is still returned, possibly partly filled.
         */
        public static ViewGroup bindCommentView(Context context, Comment comment, ViewGroup view)
        {
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = (ViewGroup)inflater.inflate(R.layout.comment_entry, null, true);
            }

            try
            {
                TextView textView = (TextView)view.findViewById(R.id.textView4);

                AppHelper.applyAllerFont(context, textView);
                textView.setText(
                    String.format("%s, %s", comment.getFullName(), comment.getCreated())
                );

                textView = (TextView)view.findViewById(R.id.textView3);

                AppHelper.applyAllerFont(context, textView);
                textView.setText(comment.getComment());

                byte[] imageData = comment.getThumbImageData();

                if (imageData != null)
                {
                    AppHelper.addPhotoThumbnail(
                        context,
                        (ViewGroup)view.findViewById(R.id.comment_container),
                        R.id.commentThumbnailBg,
                        imageData,
                        8,
                        true,
                        0,
                        0
                    );
                }
            }
            catch (Exception e) { }

            return view;
        }

        /**
         * The see-more footer, if present, is left out of the count. While the footer stays last,
         * as addSeeMore leaves it, positions past the comment rows are ignored: with four comment
         * rows and the footer, position 4 does nothing.
         */
        public static void removeCommentAt(ViewGroup view, int position)
        {
            int count = view.getChildCount();

            View footer = view.findViewById(R.id.see_more);

            if (footer != null)
            {
                count--;
            }

            if (position < count)
            {
                view.removeViewAt(position);
            }
        }

        /**
         * Adds the footer only when none is present, so repeated calls leave a single footer.
         */
        public static void addSeeMore(Context ctx, ViewGroup view)
        {
            View footer = view.findViewById(R.id.see_more);

            if (footer == null)
            {
                LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View seeMore = inflater.inflate(R.layout.comment_see_more, null, true);

                AppHelper.applyEdoFont(ctx, seeMore.findViewById(R.id.see_more));

                view.addView(seeMore);
            }
        }

        /**
         * Comments sit under comments.list. A missing comments map or list gives an empty list.
         */
        public static ArrayList<Comment> parseList(net.minidev.json.JSONObject data)
        {
            ArrayList<Comment> result;

            try
            {
                net.minidev.json.JSONObject comments = (net.minidev.json.JSONObject)data.get("comments");

                result = parseListKey(comments, "list");
            }
            catch (Exception e)
            {
                result = new ArrayList<Comment>();
            }

            return result;
        }

        /**
         * Returns count, next_offset and remain from the comments map as longs. Each value is cast
         * to Long, so any other type or any missing value makes the whole result null rather than
         * zeros.
         */
        public static Bundle parsePageInfo(net.minidev.json.JSONObject data)
        {
            Bundle result;

            try
            {
                net.minidev.json.JSONObject comments = (net.minidev.json.JSONObject)data.get("comments");

                result = new Bundle();
                result.putLong("count", (Long)comments.get("count"));
                result.putLong("next_offset", (Long)comments.get("nextOffset"));
                result.putLong("remain", (Long)comments.get("remain"));
            }
            catch (Exception e)
            {
                result = null;
            }

            return result;
        }

        public String getCreated()
        {
            return formatTime("created", null);
        }

        public byte[] getThumbImageData()
        {
            return readBytes("thumb_image_data");
        }

        public String getComment()
        {
            return readString("comment");
        }

        public String getFullName()
        {
            String result;

            try
            {
                net.minidev.json.JSONObject extra = readMap("extra");

                result = (String)extra.get("full_name");
            }
            catch (Exception e)
            {
                result = readString("???");
            }

            return result;
        }
    }

    /**
     * Entry in the getBigMatchList reply.
     */
    public static class BigMatchUser extends MapBackedModel
    {
        public BigMatchUser()
        {
        }

        public BigMatchUser(net.minidev.json.JSONObject data)
        {
            super(data);
        }

        /**
         * Returns {nextOffset, remain, month}, an order different from Catch.parseCounts. Any
         * failure sets all three to 0.
         */
        public static int[] parsePageInfo(net.minidev.json.JSONObject data)
        {
            int[] pageInfo = new int[3];

            try
            {
                pageInfo[0] = Integer.parseInt(data.get("nextOffset").toString());
                pageInfo[1] = Integer.parseInt(data.get("remain").toString());
                pageInfo[2] = Integer.parseInt(data.get("month").toString());
            }
            catch (Exception e)
            {
                pageInfo[0] =
                pageInfo[1] =
                pageInfo[2] = 0;
            }

            return pageInfo;
        }

        /**
         * Reads the bigMatchUsers array. A missing array gives an empty list, and a non-object
         * element discards the whole list.
         */
        public static ArrayList<BigMatchUser> parseList(net.minidev.json.JSONObject data)
        {
            ArrayList<BigMatchUser> result;

            try
            {
                net.minidev.json.JSONArray users;

                if (data.containsKey("bigMatchUsers"))
                {
                    users = (net.minidev.json.JSONArray)data.get("bigMatchUsers");
                }
                else
                {
                    users = new net.minidev.json.JSONArray();
                }

                result = new ArrayList<BigMatchUser>(users.size());

                for (int i = 0; i < users.size(); i++)
                {
                    result.add(
                        new BigMatchUser((net.minidev.json.JSONObject)users.get(i))
                    );
                }
            }
            catch (Exception e)
            {
                result = new ArrayList<BigMatchUser>();
            }

            return result;
        }

        public String getTotalWeight(int unit)
        {
            return getExtraValue("total_weight", unit);
        }

        public String getAvgWeight(int unit)
        {
            return getExtraValue("avg_weight", unit);
        }

        /**
         * Unit 1 reads the key with "_metric" appended and any other unit the key with
         * "_imperial", so total_weight with unit 0 reads total_weight_imperial. A missing extra
         * gives "-", and a missing key gives null.
         */
        protected String getExtraValue(String key, int unit)
        {
            String result = "-";

            try
            {
                net.minidev.json.JSONObject extra = (net.minidev.json.JSONObject)data.get("extra");

                result = (String)extra.get(key + (unit == 1 ? "_metric" : "_imperial"));
            }
            catch (Exception e) { }

            return result;
        }

        public byte[] getThumbImageData()
        {
            return readBytes("thumb_image_data");
        }

        public byte[] getFlagImageData()
        {
            return readBytes("flag_image_data");
        }

        int getUserId()
        {
            return readInt("user_id");
        }

        public String getFirstName()
        {
            return readString("first_name");
        }

        public String getLastName()
        {
            return readString("last_name");
        }

        /**
         * Always joins the two names with a space, so an empty last name leaves a trailing space,
         * unlike Catch.getAnglerName.
         */
        public String getFullName()
        {
            String firstName = getFirstName();
            String lastName = getLastName();

            return String.format("%s %s", firstName, lastName);
        }

        int getCatchCount()
        {
            return readInt("catch_count");
        }

        long getCreated()
        {
            return readLong("created");
        }
    }

    /**
     * Map pin from a getCatchPinList reply.
     */
    public static class CatchPin extends MapBackedModel
    {
        public CatchPin()
        {
        }

        public CatchPin(net.minidev.json.JSONObject data)
        {
            super(data);
        }

        /**
         * A missing catchPins array throws, is logged and gives an empty list. A non-object pin
         * also discards the whole list.
         */
        public static ArrayList<CatchPin> parseList(net.minidev.json.JSONObject data)
        {
            ArrayList<CatchPin> result;

            try
            {
                net.minidev.json.JSONArray pins = (net.minidev.json.JSONArray) data.get("catchPins");

                result = new ArrayList<CatchPin>(pins.size());

                for (Object pin : pins)
                {
                    result.add(
                        new CatchPin((net.minidev.json.JSONObject) pin)
                    );
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = new ArrayList<CatchPin>();
            }

            return result;
        }

        public int getCatchCount()
        {
            return readInt("catchCount");
        }

        public double getLat()
        {
            return readDouble("lat");
        }

        public double getLng()
        {
            return readDouble("lng");
        }

        /**
         * Reads the camelCase firstName and lastName and joins them with a space, even when one is
         * empty.
         */
        public String getFullName()
        {
            String firstName = readString("firstName");
            String lastName = readString("lastName");

            return String.format("%s %s", firstName, lastName);
        }

        public int getCatchId()
        {
            return readInt("catchId");
        }

        public int getUserId()
        {
            return readInt("userId");
        }

        public String getDescription()
        {
            return readString("description");
        }
    }

    /**
     * Fishery from a getFisheryList reply.
     */
    public static class Fishery extends MapBackedModel
    {
        public Fishery()
        {
        }

        public Fishery(net.minidev.json.JSONObject data)
        {
            super(data);
        }

        /**
         * Follows the same failure rules as CatchPin.parseList, applied to the fisheries array.
         */
        public static ArrayList<Fishery> parseList(net.minidev.json.JSONObject data)
        {
            ArrayList<Fishery> result;

            try
            {
                net.minidev.json.JSONArray fisheries = (net.minidev.json.JSONArray)data.get("fisheries");

                result = new ArrayList<Fishery>(fisheries.size());

                for (Object fishery : fisheries)
                {
                    result.add(
                        new Fishery((net.minidev.json.JSONObject)fishery)
                    );
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = new ArrayList<Fishery>();
            }

            return result;
        }

        public boolean isCategoryOne()
        {
            return readInt("catId") == 1;
        }

        /**
         * readInt gives 0 for a missing catId, so a fishery without one counts as category zero.
         */
        public boolean isCategoryZero()
        {
            return readInt("catId") == 0;
        }

        public String getName()
        {
            return readString("name");
        }

        public int getId()
        {
            return readInt("id");
        }

        public double getLat()
        {
            return readDouble("lat");
        }

        public double getLng()
        {
            return readDouble("lng");
        }
    }

    /**
     * Reply of login. As an inner class, it can only be created through an ApiClient instance, as
     * login does.
     */
    public class LoginResponse extends JsonModel
    {
        /**
         * A missing follows array gives an empty list. Each element must be a JSON object, since
         * only JSONException is caught.
         */
        public ArrayList<Follow> getFollows()
        {
            ArrayList<Follow> result;

            try
            {
                JSONArray list = json.getJSONArray("follows");

                result = new ArrayList<Follow>(list.length());

                for (int i = 0; i < list.length(); i++)
                {
                    result.add(
                        new Follow((JSONObject)list.get(i))
                    );
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                result = new ArrayList<Follow>();
            }

            return result;
        }

        public int getRmAnglerId()
        {
            int result;

            try
            {
                result = readInt("rm_angler_id");
            }
            catch (Exception e)
            {
                result = 0;
            }

            return result;
        }

        public String getThumbImageData()
        {
            String result = "";

            try
            {
                result = readString("thumb_image_data");
            }
            catch (Exception e) { }

            return result;
        }

        public int getSessionId()
        {
            int result = 0;

            try
            {
                result = readInt("sessionId");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return result;
        }

        public int getMaxFollows()
        {
            int result;

            try
            {
                result = readInt("max_follows");
            }
            catch (Exception e)
            {
                result = 0;
            }

            return result;
        }

        /**
         * Any non-zero isAdmin value counts as admin, and a missing value as not.
         */
        public boolean isAdmin()
        {
            boolean result = false;

            try
            {
                result = readInt("isAdmin") != 0;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return result;
        }

        public int getUserId()
        {
            int result = 0;

            try
            {
                result = readInt("user_id");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return result;
        }

        public String getUserName()
        {
            String result = "";

            try
            {
                result = readString("user_name");
            }
            catch (Exception e) { }

            return result;
        }

        public String getEmail()
        {
            String result = "";

            try
            {
                result = readString("email");
            }
            catch (Exception e) { }

            return result;
        }
    }

    /**
     * Saved follow: either an area with a centre and a radius string such as "k25", or an angler.
     * Its Parcel holds the JSON text as a Serializable string rather than through writeString as
     * JsonModel does, so Follow parcels must be read with Follow.CREATOR.
     */
    public static class Follow extends JsonModel
        implements Parcelable
    {
        public Follow(JSONObject json)
        {
            super(json);
        }

        /**
         * Unit 0 gives an "m" prefix and any other unit gives "k": (0, 10) gives "m10" and (1, 25)
         * gives "k25". getRadiusUnit and getRadiusValue read this prefix back.
         */
        public static String buildRadiusString(int unit, int value)
        {
            return String.format("%s%d", unit == 0 ? "m" : "k", value);
        }

        public int getId()
        {
            return readInt("id");
        }

        public int getAnglerId()
        {
            return readInt("angler_id");
        }

        public double getLat()
        {
            return readDouble("lat");
        }

        public double getLng()
        {
            return readDouble("lng");
        }

        public byte[] getThumbImageData()
        {
            return readBytes("thumb_image_data");
        }

        public String getDescription()
        {
            return readString("description");
        }

        /**
         * Only a radius starting with "m" gives unit 0. Every other string, including the empty
         * one from a missing radius, gives 1.
         */
        public int getRadiusUnit()
        {
            String radius = readString("radius");
            int result = 0;

            if (radius != null && !radius.startsWith("m"))
            {
                result = 1;
            }

            return result;
        }

        /**
         * Drops the one-letter prefix and parses the rest, so "k25" gives 25. A non-empty radius
         * must be one letter followed by digits, since a parse failure is not caught here.
         */
        public int getRadiusValue()
        {
            String radius = readString("radius");
            int value;

            // readString gives "" for a follow with no radius.
            if (!TextUtils.isEmpty(radius))
            {
                value = Integer.parseInt(radius.substring(1));
            }
            else
            {
                value = 0;
            }

            return value;
        }

        /**
         * Unit 1 values are divided by 1.61 and truncated back to int by the compound assignment:
         * "k10" gives 10 / 1.61 = 6.21, returned as 6, while "m10" stays 10.
         */
        public int getRadiusMiles()
        {
            int value = getRadiusValue();

            // Kilometres to miles
            if (getRadiusUnit() != 0)
            {
                value /= 1.61;
            }

            return value;
        }

        public static final Parcelable.Creator<Follow> CREATOR = new Parcelable.Creator<Follow>()
        {
            // Returns null, after logging, when the parcelled text is not valid JSON.
            public Follow createFromParcel(Parcel parcel)
            {
                Follow result;

                try
                {
                    result = new Follow(parcel);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    result = null;
                }

                return result;
            }

            public Follow[] newArray(int size)
            {
                return new Follow[size];
            }
        };

        /**
         * Reads the value that writeToParcel wrote with writeSerializable.
         */
        private Follow(Parcel parcel) throws JSONException
        {
            super(
                new JSONObject((String) parcel.readSerializable())
            );
        }

        public int describeContents()
        {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags)
        {
            parcel.writeSerializable(json.toString());
        }
    }

    /**
     * Entry of the content list returned by getContent.
     */
    public static class ContentItem extends JsonModel
    {
        public ContentItem(JSONObject json)
        {
            super(json);
        }

        public String getSection()
        {
            return readString("section");
        }

        public int getId()
        {
            return readInt("id");
        }

        public String getTitle()
        {
            return readString("title");
        }

        public String getDescription()
        {
            return readString("description");
        }

        public String getUrl()
        {
            return readString("url");
        }

        public byte[] getThumbImageData()
        {
            return readBytes("thumb_image_data");
        }

        /**
         * True only when extra.is_available exists and reads as a non-zero integer. A missing
         * extra or key, or a value that fails to read, gives false.
         */
        public boolean isAvailable()
        {
            boolean result = false;

            try
            {
                JSONObject extra = null;

                if (json.has("extra"))
                {
                    extra = json.getJSONObject("extra");
                }

                if (extra != null && extra.has("is_available"))
                {
                    result = extra.getInt("is_available") != 0;
                }
            }
            catch (Exception e) { }

            return result;
        }

        /**
         * available holds seconds and is shown as a short date in the device time zone.
         */
        public String getAvailableDate()
        {
            return formatDate("available", null);
        }

        /**
         * Converting the item to text gives its title.
         */
        public String toString()
        {
            return getTitle();
        }
    }

    /**
     * Reply of getContent. Any problem reading the content array gives an empty list.
     */
    public static class ContentResponse extends JsonModel
    {
        public ArrayList<ContentItem> getContentList()
        {
            ArrayList<ContentItem> result;

            try
            {
                JSONArray content = json.getJSONArray("content");

                result = new ArrayList<ContentItem>(content.length());

                for (int i = 0; i < content.length(); i++)
                {
                    result.add(
                        new ContentItem(
                            content.getJSONObject(i)
                        )
                    );
                }
            }
            catch (Exception e)
            {
                result = new ArrayList<ContentItem>();
            }

            return result;
        }
    }

    /**
     * Reply of verifyPurchase. is_subscribed defaults to false and expires_on to 0 when missing.
     */
    public static class Subscription extends JsonModel
    {
        public long getExpiresOn()
        {
            return readLong("expires_on");
        }

        public boolean isSubscribed()
        {
            return readBoolean("is_subscribed");
        }
    }

    public static class GeocodeResult extends JsonModel
    {
        public String getDescription()
        {
            return readString("description");
        }

        /**
         * Missing coordinates read as 0, so a result without lat and lng gives LatLng(0, 0).
         */
        public LatLng getLatLng()
        {
            return new LatLng(
                readDouble("lat"),
                readDouble("lng")
            );
        }
    }

    /**
     * Reply of checkSession, with the same angler, follow and admin fields as LoginResponse. As an
     * inner class, it is created through an ApiClient instance.
     */
    public class CheckSessionResponse extends JsonModel
    {
        public int getRmAnglerId()
        {
            int result = 0;

            try
            {
                result = readInt("rm_angler_id");
            }
            catch (Exception e)
            {
                result = 0;
            }

            return result;
        }

        public ArrayList<Follow> getFollows()
        {
            ArrayList<Follow> result;

            try
            {
                JSONArray list = json.getJSONArray("follows");

                result = new ArrayList<Follow>(list.length());

                for (int i = 0; i < list.length(); i++)
                {
                    result.add(
                        new Follow((JSONObject)list.get(i))
                    );
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                result = new ArrayList<Follow>();
            }

            return result;
        }

        public int getMaxFollows()
        {
            int result;

            try
            {
                result = readInt("max_follows");
            }
            catch (Exception e)
            {
                result = 0;
            }

            return result;
        }

        public boolean isAdmin()
        {
            boolean result = false;

            try
            {
                result = readInt("isAdmin") != 0;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return result;
        }
    }

    public class SaveFollowResponse extends JsonModel
    {
        /**
         * Null when the reply has no follow object.
         */
        public Follow getFollow()
        {
            Follow result = null;

            try
            {
                result = new Follow(
                    json.getJSONObject("follow")
                );
            }
            catch (Exception e) { }

            return result;
        }
    }

    /**
     * Reply of updateProfile. The thumbnail is returned as its Base64 text, not decoded.
     */
    public class ProfileUpdateResponse extends MapBackedModel
    {
        public ProfileUpdateResponse(net.minidev.json.JSONObject data)
        {
            super(data);
        }

        public String getThumbImageData()
        {
            String result = "";

            try
            {
                result = readString("thumb_image_data");
            }
            catch (Exception e) { }

            return result;
        }
    }

    public class SubmitCatchResponse extends MapBackedModel
    {
        public SubmitCatchResponse(net.minidev.json.JSONObject data)
        {
            super(data);
        }

        /**
         * catch_id is read through its text, so a number or a numeric string both work. A missing
         * or non-numeric value gives 0.
         */
        public int getCatchId()
        {
            int result = 0;

            try
            {
                result = Integer.valueOf(readString("catch_id"));
            }
            catch (Exception e) { }

            return result;
        }
    }

    /**
     * Reply of getUserProfile, with the user's fields under profile.
     */
    public class UserProfile extends MapBackedModel
    {
        public UserProfile(net.minidev.json.JSONObject data)
        {
            super(data);
        }

        /**
         * Missing names print as "null", since the map values go straight into String.format.
         */
        public String getFullName()
        {
            String result = "";

            try
            {
                net.minidev.json.JSONObject profile = readMap("profile");

                result = String.format("%s %s",
                    profile.get("first_name"), profile.get("last_name")
                );
            }
            catch (Exception e) { }

            return result;
        }

        public String getCountryCode()
        {
            String result = "";

            try
            {
                net.minidev.json.JSONObject profile = readMap("profile");

                result = (String)profile.get("country_code");
            }
            catch (Exception e) { }

            return result;
        }

        public String getCategory()
        {
            String result = "";

            try
            {
                net.minidev.json.JSONObject profile = readMap("profile");

                result = (String)profile.get("category");
            }
            catch (Exception e) { }

            return result;
        }
    }

    /**
     * Receives the results of sendRpc-based calls. onSuccess gets the model passed into sendRpc,
     * so the caller casts it to the subclass that method uses. onError gets the server's code for
     * JSON-RPC errors and 0 for network, parsing or local failures.
     */
    interface Callback
    {
        void onSuccess(JsonModel response);
        void onError(Error error, int code);
    }
}
