// Stand-in for the Facebook SDK's FacebookSdk: initialising needs nothing, so the callback is called at once.
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
    public interface InitializeCallback
    {
        void onInitialized();
    }

    private FacebookSdk()
    {
    }

    public static void sdkInitialize(Context context, InitializeCallback callback)
    {
        callback.onInitialized();
    }
}
