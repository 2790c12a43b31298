package com.prilelix.fishing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;

/**
 * Hosts the follows list: opens a follow's catches, and adds a follow for a place picked on the
 * map, named by the place's reverse-geocoded description.
 */
public class FollowsListActivity extends BaseActivity implements FollowsFragment.FollowsListener {

    private static final int REQUEST_PICK_LOCATION = 1;

    public static Intent createIntent(Context context) {
        return new Intent(context, FollowsListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standard_layout);

        AppHelper.addToolbar(this, (ViewGroup) findViewById(R.id.base_layout), 0);

        // The fragment manager restores the fragment after recreation.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_layout, FollowsFragment.newInstance(), "follows");
            transaction.commit();
        }
    }

    private FollowsFragment getFollowsFragment() {
        return (FollowsFragment) getSupportFragmentManager().findFragmentByTag("follows");
    }

    @Override
    public void onFollowSelected(FollowsFragment fragment, long followId) {
        if (followId == 0) {
            // The logo row stands for the app's own angler, whose id the session check stores.
            startActivity(AnglerActivity.createIntent(this, AppHelper.getSessionId(this),
                    (int) AppHelper.getRmAnglerId(), "", ""));
        } else {
            startActivity(CatchListActivity.createIntent(this, AppHelper.getSessionId(this),
                    CatchListFragment.VIEW_TYPE_SPOT, followId));
        }
    }

    @Override
    public void onNewFollowRequested(FollowsFragment fragment) {
        Intent intent = LocationActivity.newIntent(this, AppHelper.getLocation(), "",
                GoogleMap.MAP_TYPE_NORMAL, true, true, 11);
        startActivityForResult(intent, REQUEST_PICK_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_LOCATION && resultCode == RESULT_OK) {
            describeLocation(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The follow is named after the place, so the place is described before it is saved.
     */
    private void describeLocation(final double lat, final double lng) {
        AppHelper.setProgressVisible(this, true);

        ApiClient.getInstance(this).reverseGeocode(AppHelper.getSessionId(this), lat, lng,
                new ApiClient.Callback() {
                    @Override
                    public void onSuccess(ApiClient.JsonModel response) {
                        saveFollow(lat, lng, ((ApiClient.GeocodeResult) response).getDescription());
                    }

                    @Override
                    public void onError(Error error, int code) {
                        onFollowError(error);
                    }
                });
    }

    /**
     * A place follow: the search range setting as its radius, in the unit of the weight setting.
     */
    private void saveFollow(double lat, double lng, String name) {
        Bundle args = new Bundle();
        args.putLong("session_id", AppHelper.getSessionId(this));
        args.putString("name", name);
        args.putDouble("lat", lat);
        args.putDouble("lng", lng);
        args.putInt("rangeType", AppHelper.getIntPref(this, "weight", 0));
        args.putInt("range", AppHelper.getIntPref(this, "search_range", 10));

        ApiClient.getInstance(this).saveFollow(args, new ApiClient.Callback() {
            @Override
            public void onSuccess(ApiClient.JsonModel response) {
                onFollowSaved((ApiClient.SaveFollowResponse) response);
            }

            @Override
            public void onError(Error error, int code) {
                onFollowError(error);
            }
        });
    }

    private void onFollowSaved(ApiClient.SaveFollowResponse response) {
        AppHelper.setProgressVisible(this, false);
        AppHelper.addCatch(response.getFollow());
        getFollowsFragment().refreshList();
        // The follow limit may now be reached, which hides the new follow action.
        supportInvalidateOptionsMenu();
    }

    private void onFollowError(Error error) {
        AppHelper.setProgressVisible(this, false);
        AppHelper.showMessage(this, getString(R.string.title_problem), error.getMessage());
    }
}
