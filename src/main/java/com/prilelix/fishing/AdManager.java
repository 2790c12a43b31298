package com.prilelix.fishing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The banner advert at the end of the activity's layout. The ad network is a stand-in: the banner
 * is a plain view (R.id.ad_banner) and loads at once, with no network. The listener is the
 * Activity when it implements AdManagerListener.
 */
public class AdManager {

    interface AdManagerListener {
        void onBannerLoaded(AdManager m);
        void onInterstitialLoaded(AdManager m);
    }

    private Activity activity;
    private int layoutId;
    private AdManagerListener listener;
    private View banner = null;

    public AdManager(Activity activity, int layoutId) {
        this.activity = activity;
        this.layoutId = layoutId;
        this.listener = (activity instanceof AdManagerListener) ? (AdManagerListener)activity : null;
    }

    /**
     * Adds the banner to the layout, replacing a banner an earlier manager left there, and tells
     * the listener on the main thread that it has loaded.
     */
    public void loadAds() {
        ViewGroup layout = (ViewGroup)activity.findViewById(layoutId);
        View old = layout.findViewById(R.id.ad_banner);
        if (old != null) {
            ((ViewGroup)old.getParent()).removeView(old);
        }

        TextView view = new TextView(activity);
        view.setId(R.id.ad_banner);
        view.setText(R.string.ad_banner_text);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(ContextCompat.getColor(activity, R.color.ad_banner_background));
        layout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                        activity.getResources().getDimensionPixelSize(R.dimen.ad_banner_height)));
        banner = view;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (banner != null && listener != null) listener.onBannerLoaded(AdManager.this);
            }
        });
    }

    /**
     * The stand-in banner never refreshes, so there is nothing to pause or resume.
     */
    public void pauseBanner() {
    }

    public void resumeBanner() {
    }

    /**
     * Removes the banner from the layout; the listener hears nothing more.
     */
    public void destroyBanner() {
        if (banner != null) {
            ViewGroup parent = (ViewGroup)banner.getParent();
            if (parent != null) parent.removeView(banner);
            banner = null;
        }
        listener = null;
    }
}
