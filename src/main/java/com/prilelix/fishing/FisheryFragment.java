/*
 * Shows a registered fishery's web page inside a WebView and lets the user open a map of its
 * location. newInstance stores the id, coordinates and description in the fragment arguments, and
 * onCreate reads them back into fields. onCreateView builds the page with a splash screen over it,
 * which the WebViewClient hides once loading finishes. The map menu item hands the stored
 * coordinates to the host activity through OnMapRequestListener, which onAttach requires the
 * context to implement and onDetach releases.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Fragment for viewing details of a registered fishery via a WebView
 */
public class FisheryFragment extends Fragment {
    // the fragment initialization parameters
    private static String ARG_FISHERY_ID = "fishery_id";
    private static String ARG_LAT = "lat";
    private static String ARG_LNG = "lng";
    private static String ARG_DESCRIPTION = "description";

    private int fisheryId;
    private double latitude, longitude;
    private String description;

    private OnMapRequestListener listener;

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment FisheryFragment.
     */
    public static FisheryFragment newInstance(int fisheryId, String description, double latitude, double longitude) {
        FisheryFragment fragment = new FisheryFragment();
        // Values go into the arguments rather than fields because the framework keeps arguments
        // when it recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(ARG_FISHERY_ID, fisheryId);
        args.putDouble(ARG_LAT, latitude);
        args.putDouble(ARG_LNG, longitude);
        args.putString(ARG_DESCRIPTION, description);
        fragment.setArguments(args);
        return fragment;
    }

    public FisheryFragment() {
        // required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults, so fisheryId stays 0 rather than -1
        // and the page load in onCreateView still runs.
        if (args != null) {
            fisheryId = args.getInt(ARG_FISHERY_ID);
            latitude = args.getDouble(ARG_LAT);
            longitude = args.getDouble(ARG_LNG);
            description = args.getString(ARG_DESCRIPTION);
        }

        // A saved state overrides only the id; latitude, longitude and description always come
        // from the arguments.
        if (savedInstanceState != null) {
            fisheryId = savedInstanceState.getInt(ARG_FISHERY_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts go into one RelativeLayout, the splash inflated last so it sits on top of
        // the page until onPageFinished hides it.
        RelativeLayout layout = new RelativeLayout(getActivity());
        inflater.inflate(R.layout.fragment_fishery_view, layout, true);

        // inflate the loading screen
        inflater.inflate(R.layout.splash, layout, true);

        WebView webView = (WebView) layout.findViewById(R.id.webView1);

        // create a WebViewClient to hide the progress bar and loading screen when the page is done loading
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every finished page, hiding the progress indicator and removing the
                // splash overlay so the page shows.
                AppHelper.setProgressVisible(getActivity(), false);
                layout.findViewById(R.id.splash_layout).setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start shows the progress indicator, which the matching onPageFinished
                // turns off again.
                AppHelper.setProgressVisible(getActivity(), true);
            }
        });

        // load the fishery page
        if (fisheryId != -1) {
            // With a server URL of S and an id of 42, this loads S/displayfishery.php?id=42.
            webView.loadUrl(String.format("%s/displayfishery.php?id=%d", AppHelper.getServerUrl(), fisheryId));
        }
        setHasOptionsMenu(true);

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // Writes all four values under the argument keys, though onCreate restores only the id
        // from this bundle.
        outBundle.putInt(ARG_FISHERY_ID, fisheryId);
        outBundle.putDouble(ARG_LAT, latitude);
        outBundle.putDouble(ARG_LNG, longitude);
        outBundle.putString(ARG_DESCRIPTION, description);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnMapRequestListener) context;
        }
        catch (ClassCastException e) {
            // Rethrown with the host's description so a host lacking the interface fails as soon
            // as it attaches.
            throw new ClassCastException(context.toString() + " must implement " + OnMapRequestListener.class.getName());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_fishery, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_show_map:
                // Opens a satellite map centred on the fishery at zoom 18, labelled with the
                // description; the two false arguments turn off the user location and the marker,
                // and no anchor is given.
                listener.onShowMap(this, new LatLng(latitude, longitude), description, GoogleMap.MAP_TYPE_SATELLITE, false, false, 18, null);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnMapRequestListener {
        void onShowMap(FisheryFragment fragment, LatLng location,
                       String markerLabel, int mapType, boolean allowUserLocation, boolean showMarker,
                       int zoomLevel, LatLng anchor);
    }
}
