/*
 * Shows the big match list inside the standard toolbar layout and opens an angler's page when a
 * row is picked.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class BigMatchActivity extends BaseActivity implements BigMatchFragment.BigMatchListener {

    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, BigMatchActivity.class);
        Bundle b = new Bundle();

        // The extra bundle is attached empty; nothing in onCreate reads it.
        i.putExtra("com.prilelix.fishing.BIGMATCH_ACTIVITY_EXTRA", b);

        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout baseLayout;
        LayoutInflater lf;

        baseLayout = new RelativeLayout(this);
        lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Unlike the other screens, the standard layout is attached into a new RelativeLayout,
        // which becomes the content view.
        lf.inflate(R.layout.standard_layout, baseLayout, true);
        AppHelper.addToolbar(this, (ViewGroup) baseLayout.findViewById(R.id.base_layout), 0);
        lf.inflate(R.layout.activity_bigmatch, (ViewGroup) baseLayout.findViewById(R.id.main_layout), true);

        setContentView(baseLayout);
    }

    @Override
    public void onItemSelected(BigMatchFragment bigMatchFragment, long userId) {
        // The id is narrowed to int for AnglerActivity, with empty coordinates and the stored
        // session id.
        Intent intent = AnglerActivity.createIntent(this, AppHelper.getSessionId(this),
                (int) userId, "", "");

        startActivity(intent);
    }

    /**
     * Load progress from the list is not shown on this screen.
     */
    @Override
    public void onLoadStarted(BigMatchFragment bigMatchFragment) {
    }

    @Override
    public void onLoadFinished(BigMatchFragment bigMatchFragment) {
    }
}
