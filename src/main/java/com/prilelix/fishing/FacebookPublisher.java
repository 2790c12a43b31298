package com.prilelix.fishing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Set;

import net.minidev.json.JSONObject;

/**
 * Manages logging into Facebook and sharing catches
 */
public class FacebookPublisher {
    /**
     * The activity supplies the context for messages, share text and the login flow; it is held
     * for the lifetime of this publisher.
     */
    private Activity activity;
    /**
     * Null until the SDK finishes initialising, so activity results arriving earlier are not
     * handled.
     */
    private CallbackManager callbackManager = null;
    /**
     * Holds the catch across a login round trip so it can be shared once publish permission is
     * granted.
     */
    private ApiClient.Catch pendingCatch = null;
    private ShareListener listener = null;
    /**
     * Guards against starting a second upload while one is in flight; cleared only in the request
     * callback.
     */
    private boolean sharing = false;

    /**
     * Interface that may be implemented by the parent activity to receive callbacks
     */
    public interface ShareListener {
        public void onShareStarted(ApiClient.Catch catchObj);
        public void onShareFinished(ApiClient.Catch catchObj);
        // Called once the background server task has finished.
        public void onPublishFinished();
    }

    /**
     * The listener is optional: an activity that does not implement ShareListener simply gets no
     * callbacks.
     */
    public FacebookPublisher(Activity activity) {
        this.activity = activity;
        try {
            listener = (ShareListener) activity;
        }
        catch (ClassCastException e) {
            // the activity doesn't implement our ShareListener interface - this is allowed
            listener = null;
        }

        // initialise the Facebook SDK, then register the login callbacks
        FacebookSdk.sdkInitialize(activity, new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                registerLoginCallback();
            }
        });
    }

    /**
     * Runs the server call off the main thread; the listener's onPublishFinished fires when it
     * completes.
     */
    public void shareCatch(long sessionId, long catchId) {
        new PublishTask().execute(ApiClient.buildPublishArgs(sessionId, catchId));
    }

    /**
     * Share the specified catch on Facebook
     * @param catchObj The catch object to share
     */
    public void share(ApiClient.Catch catchObj) {
        // A call made while an upload is running is ignored, not queued.
        if (!sharing) {
            pendingCatch = catchObj;
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            Set<String> permissions = accessToken != null ? accessToken.getPermissions() : null;
            // All three checks are needed: a missing, expired or under-permissioned token sends
            // the user through login instead.
            if ((accessToken != null) && !accessToken.isExpired() && permissions.contains("publish_actions")) {
                if (listener != null) {
                    listener.onShareStarted(pendingCatch);
                }
                Bundle data = new Bundle();
                byte[] imgBytes = catchObj.getImageData();
                // Assumes the catch has image bytes; a null array would throw here before the
                // request is sent.
                data.putParcelable("source", BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length));
                data.putString("caption", catchObj.buildShareText(activity));

                // Set before the request starts so a share call made during the upload is dropped.
                sharing = true;
                new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/photos", data, HttpMethod.POST, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (listener != null) {
                            listener.onShareFinished(pendingCatch);
                        }

                        // The pending catch is cleared whether or not the upload succeeded, so a
                        // failure is not retried automatically.
                        pendingCatch = null;
                        sharing = false;

                        FacebookRequestError error = response.getError();
                        if (error == null) {
                            AppHelper.showMessage(activity, activity.getString(R.string.title_success), activity.getString(R.string.catch_shared_on_facebook));
                        }
                        else {
                            AppHelper.showMessage(activity, activity.getString(R.string.title_problem), String.format(activity.getString(R.string.error_facebook_failed), error.getErrorMessage()));
                        }
                    }
                }).executeAsync();
            }
            else {
                // re-authorise
                LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
            }
        }
    }

    /**
     * Must be forwarded from the host activity's onActivityResult, or login results never reach
     * the registered callback. Returns true only when the callback manager consumed the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        if (callbackManager != null) {
            result = callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        return result;
    }

    /**
     * Create the callback manager and register the handlers for the Facebook login result
     */
    private void registerLoginCallback() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // proceed with the share that was waiting for the login, if it gave the publish
                // permission; otherwise the catch is dropped, so login is not asked for again
                if (pendingCatch != null && loginResult.getAccessToken().getPermissions().contains("publish_actions")) {
                    share(pendingCatch);
                } else {
                    pendingCatch = null;
                }
            }

            @Override
            public void onCancel() {
                AppHelper.showMessage(activity, activity.getString(R.string.title_problem), activity.getString(R.string.error_facebook_login_cancelled));
            }

            @Override
            public void onError(FacebookException e) {
                AppHelper.showMessage(activity, activity.getString(R.string.title_problem), String.format(activity.getString(R.string.error_facebook_failed), e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Background task that calls the server with the session and catch IDs
     */
    private class PublishTask extends AsyncTask<Bundle, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Bundle... bundles) {
            return publishCatch(bundles);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            onPublishFinished(response);
        }

        protected JSONObject publishCatch(Bundle ... args) {
            ApiClient client = new ApiClient();
            return client.facebookPublish(ApiClient.buildPublishArgs(args[0].getLong("session_id"), args[0].getLong("catch_id")));
        }

        /**
         * The response is not inspected; the listener is told only that the call finished.
         */
        protected void onPublishFinished(JSONObject response) {
            if (listener != null) {
                listener.onPublishFinished();
            }
        }
    }
}
