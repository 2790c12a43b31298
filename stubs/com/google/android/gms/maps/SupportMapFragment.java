// Stand-in for Google Play services' SupportMapFragment: a support Fragment whose view is a plain FrameLayout that fills
// its container, holding a GoogleMap stand-in; getMapAsync hands that map to the callback on the main looper once the
// view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map = null;

    public static SupportMapFragment newInstance()
    {
        return new SupportMapFragment();
    }

    /**
     * The options are ignored in this stub; the real fragment applies them to its map.
     */
    public static SupportMapFragment newInstance(GoogleMapOptions options)
    {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        map = new GoogleMap(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }

        waiting.clear();
    }

    @Override
    public void onDestroyView()
    {
        map = null;
        super.onDestroyView();
    }

    /**
     * This stub has no main-thread check; the real getMapAsync throws when called from another
     * thread.
     */
    public void getMapAsync(OnMapReadyCallback callback)
    {
        if (map != null) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback)
    {
        final GoogleMap readyMap = map;

        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(readyMap);
            }
        });
    }
}
