/*
 * Shows one angler's summary panel above a paged list of their catches, and lets a signed-in user
 * follow that angler. The user id and coordinates arrive as fragment arguments, which the host
 * fills through setAnglerArgs during onAttach before onCreate reads them; saved state then
 * overrides both. Pages are fetched by LoadAnglerTask: onResume loads the first page together with
 * the angler details when the list is empty, and scrolling onto the adapter's more marker loads
 * the next page from nextOffset. Results come back through onDataLoaded on the UI thread, which
 * binds catches, refreshes the panel, hides the splash and reports progress to the host.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.minidev.json.JSONObject;

public class AnglerFragment extends Fragment {
    private int userId;
    /**
     * Paging cursor sent as the offset of the next request; it is replaced by the count the server
     * returns with each page.
     */
    private int nextOffset;
    private String lat;
    private String lng;
    /**
     * 1 shows a single-column list and 2 a two-column grid; read from a saved preference with 1 as
     * default.
     */
    private int listType;

    private CatchListAdapter gridAdapter = null;
    private View rootView;
    private ApiClient.BigMatchUser anglerInfo;
    /**
     * Set when onSaveInstanceState runs so onDestroy keeps the adapter's catches; cleared again
     * after a restore.
     */
    private boolean stateSaved = false;
    private AnglerListener listener;

    public interface AnglerListener {
        void onCatchSelected(AnglerFragment anglerFragment, long catchId);
        void onListLoaded(AnglerFragment anglerFragment);
        void onListLoading(AnglerFragment anglerFragment);
        void onFragmentReady(AnglerFragment anglerFragment);
    }

    /**
     * The empty bundle set here lets setAnglerArgs and onCreate use getArguments without a null
     * check.
     */
    public AnglerFragment() {
        // Required empty public constructor
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listType = AppHelper.getIntPref(getActivity(), "angler_view_list_type", 1);
        // The adapter is given the list type and the weight preference, which onResume compares
        // later to detect a change in settings.
        gridAdapter = new CatchListAdapter(getActivity(), true,
                AppHelper.getIntPref(getActivity(), "weight", 0), listType);
        nextOffset = 0;
        userId = 0;
        lat = "-";
        lng = "-";
        anglerInfo = new ApiClient.BigMatchUser();

        Bundle arguments = getArguments();
        // An empty bundle means the host never called setAnglerArgs, so the defaults above stay.
        if (!arguments.isEmpty()) {
            userId = arguments.containsKey("user_id") ? arguments.getInt("user_id"): 0;
            lat = arguments.containsKey("lat") ? arguments.getString("lat") : "-";
            lng = arguments.containsKey("lng") ? arguments.getString("lng") : "-";
        }

        if (savedInstanceState != null) {
            nextOffset = savedInstanceState.getInt("next_offset");
            userId = savedInstanceState.getInt("user_id");
            anglerInfo = (ApiClient.BigMatchUser) savedInstanceState.getSerializable("bmu");
            lat = savedInstanceState.getString("lat");
            lng = savedInstanceState.getString("lng");

            // The adapter restores its own catch list from the same bundle, so onResume finds it
            // non-empty and does not refetch.
            gridAdapter.restoreState(savedInstanceState);
            stateSaved = false;
        }
    }

    public void setAnglerArgs(int userId, String lat, String lng) {
        Bundle arguments = getArguments();

        arguments.putInt("user_id", userId);
        arguments.putString("lat", lat);
        arguments.putString("lng", lng);
    }

    /**
     * Snapshots the current session, user, offset and coordinates into a bundle for the background
     * task; firstPage true makes the result replace the list, and loadAnglerInfo true also fetches
     * the angler summary.
     */
    protected void loadAngler(boolean loadAnglerInfo, boolean firstPage) {
        Bundle args = new Bundle();

        args.putLong("session_id", AppHelper.getSessionId(getActivity()));
        args.putInt("user_id", userId);
        args.putInt("offset", nextOffset);
        args.putString("lat", lat);
        args.putString("lng", lng);

        listener.onListLoading(this);
        (new LoadAnglerTask(loadAnglerInfo, firstPage)).execute(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        RelativeLayout fragmentLayout;
        FragmentActivity activity;
        View anglerLayout;
        GridView gridView;

        fragmentLayout = new RelativeLayout(getActivity());

        // With attachToRoot true, inflate returns the RelativeLayout itself, so anglerLayout,
        // rootView and the returned view are all the same container holding the angler layout with
        // the splash on top.
        anglerLayout = inflater.inflate(R.layout.fragment_angler, fragmentLayout, true);
        inflater.inflate(R.layout.splash, fragmentLayout, true);

        rootView = fragmentLayout;
        activity = getActivity();

        AppHelper.applyAllerFont(activity, anglerLayout.findViewById(R.id.average_weight));
        AppHelper.applyAllerFont(activity, anglerLayout.findViewById(R.id.total_weight));
        AppHelper.applyAllerFont(activity, anglerLayout.findViewById(R.id.member_since));
        AppHelper.applyAllerFont(activity, anglerLayout.findViewById(R.id.catch_count));
        AppHelper.applyEdoFont(activity, anglerLayout.findViewById(R.id.angler_name));

        gridView = (GridView) anglerLayout.findViewById(R.id.gridView);

        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Rows whose id is 0 are not reported as a catch selection.
                        if (id != 0) {
                            listener.onCatchSelected(AnglerFragment.this, id);
                        }
                    }
                }
        );

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // nop
            }

            // Fires on each scroll event; a next page is requested only when the adapter's more
            // marker falls within the visible range.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The pending flag stops overlapping page requests while a load is in flight;
                // bindCatches or onDataLoaded clears it.
                if (!gridAdapter.isUpdatesPending() &&
                        gridAdapter.hasMoreMarkerInRange(firstVisibleItem, visibleItemCount)) {
                    gridAdapter.setUpdatesPending(true);
                    loadAngler(false, false);
                }
            }
        });

        setHasOptionsMenu(true);

        applyColumns(anglerLayout);

        // On recreation the panel is redrawn from the saved summary and the splash hidden straight
        // away instead of after a load.
        if (savedInstanceState != null) {
            showBigMatch(anglerLayout, anglerInfo);
            gridAdapter.notifyDataSetChanged();
            anglerLayout.findViewById(R.id.splash_layout).setVisibility(View.GONE);
        }

        return anglerLayout;
    }

    @Override
    public void onAttach(Context context) {
        try {
            // A host that does not implement AnglerListener fails here with a message naming the
            // interface.
            listener = (AnglerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + AnglerListener.class.getName());
        }

        // Notifying the host before super.onAttach and before onCreate lets it write the angler
        // arguments that onCreate reads.
        listener.onFragmentReady(this);

        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        // Catches are cleared only when no saved state was written since the last create.
        if (!stateSaved && gridAdapter != null) {
            gridAdapter.removeAllCatches();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // An empty adapter triggers a full reload: first page plus angler details, replacing the
        // list.
        if (gridAdapter.isEmpty()) {
            listener.onListLoading(this);
            loadAngler(true, true);
        }

        int option = AppHelper.getIntPref(getActivity(), "weight", 0);

        // If the weight setting changed while away, the list and the summary panel are redrawn
        // with the new option.
        if (option != gridAdapter.getWeightOption()) {
            gridAdapter.setWeightOption(option);
            gridAdapter.notifyDataSetChanged();
            showBigMatch(rootView, anglerInfo);
        }

        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the listener marks the fragment as detached; onDataLoaded and onFollowed check
        // it before touching the screen.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("next_offset", nextOffset);
        outState.putInt("user_id", userId);
        outState.putSerializable("bmu", anglerInfo);
        outState.putString("lat", lat);
        outState.putString("lng", lng);

        gridAdapter.saveState(outState);
        stateSaved = true;

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.action_follow);

        // Follow is offered only to a signed-in session, for an angler hasCatch does not report
        // for this user id, and when canAddCatch allows it.
        item.setVisible(AppHelper.getSessionId(getActivity()) != 0 &&
                !AppHelper.hasCatch(userId) && AppHelper.canAddCatch());

        // Change the icon based on the type of the view
        updateListIcon(menu.findItem(R.id.action_list));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_angler, menu);
        inflater.inflate(R.menu.menu_common, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_settings:
                AppHelper.openSettings(getActivity());
                break;
            case R.id.action_help:
                AppHelper.openHelp(getActivity());
                break;
            case R.id.action_about:
                AppHelper.openAbout(getActivity());
                break;
            case R.id.action_list:
                toggleListType();
                updateListIcon(item);
                break;
            case R.id.action_follow:
                followAngler();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void updateListIcon(MenuItem item) {
        // The icon shows the other layout: in list mode (1) it offers the grid icon, in grid mode
        // the list icon.
        item.setIcon((listType == 1) ?
                R.drawable.collections_view_as_grid : R.drawable.collections_view_as_list);
    }

    private void toggleListType() {
        // Swaps 1 and 2; any other stored value is left unchanged, though the grid is still
        // refreshed and the value saved.
        if (listType == 1) {
            listType = 2;
        } else if (listType == 2) {
            listType = 1;
        }

        applyColumns(rootView);

        HashMap<String, Object> prefs = new HashMap<>(10);

        prefs.put("angler_view_list_type", listType);
        AppHelper.savePreferences(getActivity(), prefs);
    }

    private void applyColumns(View frag) {
        GridView gridView = (GridView) frag.findViewById(R.id.gridView);

        if (listType == 1) {
            gridView.setNumColumns(1);
        } else if (listType == 2) {
            gridView.setNumColumns(2);
        }

        gridAdapter.setListType(listType);
        gridAdapter.notifyDataSetChanged();
    }

    private void followAngler() {
        if (AppHelper.canAddCatch()) {
            AppHelper.setProgressVisible(getActivity(), true);

            Bundle args;
            ApiClient.Callback callback;

            args = new Bundle();

            args.putLong("session_id", AppHelper.getSessionId(getActivity()));
            // The int user id is stored as a long under angler_id, together with the angler's full
            // name from the loaded summary.
            args.putLong("angler_id", userId);
            args.putString("name", anglerInfo.getFullName());

            callback = new ApiClient.Callback() {
                @Override
                public void onError(Error error, int statusCode) {
                    AppHelper.setProgressVisible(getActivity(), false);
                }

                @Override
                public void onSuccess(ApiClient.JsonModel result) {
                    AppHelper.setProgressVisible(getActivity(), false);
                    onFollowed((ApiClient.SaveFollowResponse) result);
                }
            };

            ApiClient.getInstance(getActivity()).saveFollow(args, callback);
        }
    }

    private void bindCatches(JSONObject apiResponse, Boolean refreshList) {
        // if we are grabbing a new list instead of the next page, empty the list
        if (refreshList) {
            gridAdapter.removeAllCatches();
        } else {
            // For a next page the old more marker is removed so the new catches follow the
            // previous ones directly.
            gridAdapter.removeMoreMarker();
        }

        gridAdapter.addCatches(ApiClient.Catch.parseList(apiResponse));

        // Determine if we need to tell adapter we can show more items
        int[] meta = ApiClient.Catch.parseCounts(apiResponse);
        // meta[1] becomes the next offset and a nonzero meta[2] adds a more marker; for example if
        // meta[1] is 40 and meta[2] is 1, the next request starts at offset 40 and a marker is
        // appended, while with meta[2] at 0 no marker is added and scrolling requests no more
        // pages.
        nextOffset = meta[1];

        if (meta[2] != 0) {
            gridAdapter.addMoreMarker();
        }

        gridAdapter.notifyDataSetChanged();
        // Clearing the pending flag after the marker is in place lets the scroll listener request
        // the next page.
        gridAdapter.setUpdatesPending(false);

        if (refreshList) {
            GridView gridView = (GridView) rootView.findViewById(R.id.gridView);

            gridView.smoothScrollToPosition(0);
        }
    }

    private void showBigMatch(View anglerLayout, ApiClient.BigMatchUser anglerInfo) {
        int weightOption;
        RelativeLayout anglerPanel;

        anglerPanel = (RelativeLayout) anglerLayout.findViewById(R.id.angler_panel);
        weightOption = AppHelper.getIntPref(getActivity(), "weight", 0);
        // The summary panel is drawn with the same row binding as the big match list, at position
        // 0 and with the current weight preference.
        BigMatchFragment.bindRow(getActivity(), anglerPanel, 0, anglerInfo, weightOption);
    }

    private void onFollowed(ApiClient.SaveFollowResponse followResponse) {
        // After onDetach the listener and activity are gone; the follow is still kept.
        if (listener != null) listener.onListLoaded(this);

        if (followResponse != null) {
            AppHelper.addCatch(followResponse.getFollow());
            if (listener == null) return;
            // Invalidating the menu reruns onPrepareOptionsMenu so the follow item's visibility is
            // recomputed.
            getActivity().supportInvalidateOptionsMenu();

            AppHelper.showDialogAndFinish(getActivity(),
                    getString(R.string.title_success), getString(R.string.message_angler_followed), false);
        }
    }

    /**
     * Fetches a catch page and, optionally, the angler summary off the UI thread; the result array
     * holds the catch list JSON at index 0 and the summary JSON at index 1, which stays null when
     * details were not requested.
     */
    private class LoadAnglerTask extends AsyncTask<Bundle, Void, Object[]> {
        private boolean fetchDetails;
        private boolean isRefresh;

        public LoadAnglerTask(boolean fetchDetails, boolean isRefresh) {
            this.fetchDetails = fetchDetails;
            this.isRefresh = isRefresh;
        }

        /**
         * Runs on the background thread via doInBackground; only params[0], the bundle built by
         * loadAngler, is read.
         */
        protected Object[] doLoad(Bundle... params) {
            final Object[] result = { null, null };
            HashMap<String, Object> args = new HashMap<>(2);

            args.put("sessionId", params[0].getLong("session_id"));
            args.put("userId", params[0].getInt("user_id"));
            args.put("offset", params[0].getInt("offset"));
            args.put("lat", params[0].containsKey("lat") ? params[0].getString("lat") : "");
            args.put("lng", params[0].containsKey("lng") ? params[0].getString("lng") : "");
            args.put("flags", 64);

            ApiClient apiClient = new ApiClient();

            // catches for user
            result[0] = apiClient.getCatchList(args);

            // load angler details
            if (fetchDetails) {
                JSONObject apiParams = new JSONObject();

                apiParams.put("sessionId", params[0].getLong("session_id"));
                apiParams.put("userId", params[0].getInt("user_id"));
                result[1] = apiClient.getBigMatchList(apiParams);
            }

            return result;
        }

        @Override
        protected Object[] doInBackground(Bundle... params) {
            return doLoad(params);
        }

        /**
         * isRefresh, set from loadAngler's firstPage, decides whether the list is replaced or
         * extended.
         */
        protected void onLoadResult(Object[] result) {
            onDataLoaded(result, isRefresh);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            onLoadResult(result);
        }
    }

    private void onDataLoaded(Object[] loadResults, boolean refreshList) {
        // A page that arrives after onDetach has no screen to go to.
        if (listener == null) return;

        // A failed catch fetch leaves the list as it is but clears the pending flag, so further
        // scrolling can retry.
        if (loadResults[0] != null) {
            bindCatches((JSONObject) loadResults[0], refreshList);
        } else {
            gridAdapter.setUpdatesPending(false);
        }

        if (loadResults[1] != null) {
            JSONObject apiResponse = (JSONObject) loadResults[1];
            ArrayList<ApiClient.BigMatchUser> elements = ApiClient.BigMatchUser.parseList(apiResponse);

            // Only the first element of the summary list is used, and an empty list keeps the
            // previous summary.
            if (elements.size() != 0) {
                anglerInfo = elements.get(0);
                showBigMatch(rootView, anglerInfo);
            }
        }

        // The splash is hidden after any finished load, whether or not data came back.
        rootView.findViewById(R.id.splash_layout).setVisibility(View.GONE);

        listener.onListLoaded(this);
    }
}
