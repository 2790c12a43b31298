// Stand-in for the Facebook SDK's CallbackManager: routes an activity result to the callback registered for its
// request code (the login's, see LoginManager).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;

public class CallbackManager
{
    /**
     * Handles the result of one request code.
     */
    public interface ResultCallback
    {
        void onActivityResult(int resultCode, Intent data);
    }

    private final HashMap<Integer, ResultCallback> callbacks = new HashMap<>();

    public static class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager();
        }
    }

    public void registerCallback(int requestCode, ResultCallback callback)
    {
        callbacks.put(requestCode, callback);
    }

    /**
     * Returns false when no callback is registered for the request code.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ResultCallback callback = callbacks.get(requestCode);

        if (callback == null) {
            return false;
        }

        callback.onActivityResult(resultCode, data);

        return true;
    }
}
