/*
 * A fragment that shows a paged grid of catches fetched from the server, as a search, user, spot
 * or nearby list chosen by the "view_type" argument. onResume starts the first load when the
 * adapter is empty. loadCatches builds a ten-item request and runs LoadCatchesTask, whose result
 * reaches onCatchesLoaded on the UI thread; that method replaces or appends items, stores the next
 * offset and adds a "more" marker that the scroll listener watches to fetch the following page.
 * Search text is kept in preferences and shown in a banner, long clicks delete through
 * DeleteCatchTask, and the host activity must implement CatchListListener.
 */
package com.prilelix.fishing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.minidev.json.JSONObject;

public class CatchListFragment extends Fragment
{
    /**
     * Values stored under the "view_type" argument; any other value, including the default 0,
     * matches none of the is...Type checks and so sends only the base request.
     */
    public static int VIEW_TYPE_SEARCH = 1;
    public static int VIEW_TYPE_USER = 2;
    public static int VIEW_TYPE_SPOT = 3;
    public static int VIEW_TYPE_NEARBY = 4;

    /**
     * onAttach casts the host context to this interface and throws ClassCastException if the host
     * does not implement it.
     */
    public interface CatchListListener
    {
        void onCatchClicked(CatchListFragment fragment, long catchId);
        void onCatchListAttached(CatchListFragment fragment);
    }

    private Menu optionsMenu;
    private int viewType;
    /**
     * Id whose meaning depends on the view type; for spot lists it is passed to
     * AppHelper.findCatch to find the saved spot.
     */
    private long listData;
    /**
     * Offset reported by the last response (counts[1]); it is used only by loads that append
     * rather than reset.
     */
    private int nextOffset;
    private CatchListAdapter adapter;
    private CatchListListener listener;
    private View rootView;
    private String searchText;
    /**
     * True from onSaveInstanceState until the next restore in onCreate, so that onDestroy keeps
     * the adapter's items while the fragment is being recreated.
     */
    private boolean stateSaved = false;
    /**
     * 1 means one column and 2 means two columns; it is persisted under "catch_view_list_type".
     */
    private int listType;

    public CatchListFragment()
    {
        // An empty bundle lets setListArguments write into getArguments() directly; onCreate reads
        // those values, so they must be set before that point.
        setArguments(new Bundle());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // The search item is inflated for every list but is only visible on search lists.
        if (!isSearchType())
            menu.findItem(R.id.action_search).setVisible(false);
        MenuItem listItem = menu.findItem(R.id.action_list);
        updateListIcon(listItem);
    }

    /**
     * Valid only after onCreateOptionsMenu has stored optionsMenu.
     */
    private MenuItem findSearchItem()
    {
        return optionsMenu.findItem(R.id.action_search);
    }

    private SearchView getSearchView()
    {
        return (SearchView)MenuItemCompat.getActionView(findSearchItem());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_catch_list, menu);
        inflater.inflate(R.menu.menu_common, menu);
        optionsMenu = menu;

        // Submitting collapses the search view and reloads from offset 0 with the new text;
        // onQueryTextChange returns false, so typing alone never starts a load.
        getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            public boolean onQueryTextSubmit(final String query)
            {
                MenuItemCompat.collapseActionView(findSearchItem());
                applySearch(query, true);
                return true;
            }

            public boolean onQueryTextChange(String newText)
            {
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(findSearchItem(), new MenuItemCompat.OnActionExpandListener()
        {
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                // The query is set in a posted runnable, which runs after the expansion has been
                // handled, so the field opens showing the current search text.
                getSearchView().post(new Runnable()
                {
                    public void run()
                    {
                        getSearchView().setQuery(getSearchText(), false);
                    }
                });
                return true;
            }

            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.action_settings:
                AppHelper.openSettings(getActivity());
                break;
            case R.id.action_refresh:
                // A refresh from the menu shows the swipe spinner as well as the progress
                // indicator; onCatchesLoaded turns both off.
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
                refreshLayout.setRefreshing(true);
                AppHelper.setProgressVisible(getActivity(), true);
                loadCatches(true);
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
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void updateListIcon(MenuItem menuItem)
    {
        // In single-column mode (1) the grid icon is shown; otherwise the list icon is shown.
        int resId = listType == 1 ? R.drawable.collections_view_as_grid : R.drawable.collections_view_as_list;
        menuItem.setIcon(resId);
    }

    private void toggleListType()
    {
        // Values other than 1 or 2 are left as they are, and updateColumns then leaves the column
        // count unchanged.
        if (listType == 1)
            listType = 2;
        else if (listType == 2)
            listType = 1;

        updateColumns(rootView);

        // The choice is saved so that a later onCreate starts with the same layout.
        HashMap<String, Object> values = new HashMap<String, Object>(10);
        values.put("catch_view_list_type", listType);
        AppHelper.savePreferences(getActivity(), values);

    }

    private void updateColumns(View view)
    {
        GridView gridView = (GridView) view.findViewById(R.id.gridView);
        if (listType == 1)
            gridView.setNumColumns(1);
        else if (listType == 2)
            gridView.setNumColumns(2);

        // The adapter is given the same type and redrawn so its rows match the new column count.
        adapter.setListType(listType);
        adapter.notifyDataSetChanged();
    }

    /**
     * Requests one page of 10 items. A reset asks for offset 0; otherwise the request continues
     * from nextOffset, so with nextOffset 20 it asks for items 20 onward.
     */
    private void loadCatches(Boolean reset)
    {
        double lat = 0;
        double lng = 0;
        long userId = 0;
        // request flags: 0x40 always, 32 for nearby lists, 8 for a spot without a user
        int flags = 0x40;
        int rangeInMiles = 0;

        if (isNearbyType())
            flags |= 32;

        // A spot with an angler id asks for that user's catches. A spot whose angler id is 0 asks
        // for an area instead: for example, lat 51.5 and radius 5 send flags 0x40|8 = 72 with lat
        // "51.500000" and rangeInMiles 5. A nearby list sends 0x40|32 = 96.
        if (viewType == VIEW_TYPE_SPOT)
        {
            ApiClient.Follow spot = AppHelper.findCatch(listData);
            userId = spot.getAnglerId();
            if (userId == 0)
            {
                flags |= 8;
                lat = spot.getLat();
                lng = spot.getLng();
                rangeInMiles = spot.getRadiusMiles();
            }
        }
        else if (isUserType())
        {
            // User lists send -1 as the user id, and every other type except spot sends 0.
            userId = -1;
        }

        // A coordinate of exactly 0 counts as unset and is sent as "-". Locale.ENGLISH keeps the
        // decimal separator a dot, and %f gives six decimals.
        String userLat = lat == 0 ? "-" : String.format(Locale.ENGLISH, "%f", lat);
        String userLng = lng == 0 ? "-" : String.format(Locale.ENGLISH, "%f", lng);

        HashMap<String, Object> args = new HashMap<String, Object>(5);
        args.put("offset", reset ? 0 : nextOffset);
        args.put("count", 10);
        args.put("sessionId", AppHelper.getSessionId(getActivity()));
        args.put("userId", userId);
        // Search text is sent only for search lists, so an old search does not filter other kinds
        // of list.
        args.put("text", isSearchType() ? searchText : "");
        args.put("flags", flags);
        args.put("lat", userLat);
        args.put("lng", userLng);
        args.put("rangeInMiles", rangeInMiles);

        // The request runs off the UI thread; onPostExecute hands the response and the reset flag
        // back to onCatchesLoaded.
        new LoadCatchesTask(reset).execute(args);
    }

    /**
     * Writes into the arguments bundle that onCreate reads; values restored from a saved instance
     * take precedence over these.
     */
    public void setListArguments(int type, long id)
    {
        Bundle args = getArguments();
        args.putInt("view_type", type);
        args.putLong("list_data", id);
    }

    /**
     * A reset clears every item; otherwise only the trailing more marker is removed before the new
     * page is appended. A non-zero counts[2] appends a new marker, which the scroll listener uses
     * to trigger the next page. A null response leaves the list as it is but clears the pending
     * flag, so a later scroll can retry.
     */
    private void onCatchesLoaded(JSONObject response, Boolean reset)
    {
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
        refreshLayout.setRefreshing(false);
        AppHelper.setProgressVisible(getActivity(), false);
        ArrayList<ApiClient.Catch> catchItems = null;

        if (response != null)
        {
            if (reset)
                adapter.removeAllCatches();
            else
                adapter.removeMoreMarker();

            catchItems = ApiClient.Catch.parseList(response);
            adapter.addCatches(catchItems);
            int[] counts = ApiClient.Catch.parseCounts(response);
            nextOffset = counts[1];
            if (counts[2] != 0)
                adapter.addMoreMarker();

            adapter.notifyDataSetChanged();
            // Clearing the pending flag lets onScroll request another page.
            adapter.setUpdatesPending(false);

            if (reset)
            {
                GridView gridView = (GridView)rootView.findViewById(R.id.gridView);
                gridView.smoothScrollToPosition(0);
            }

        }
        else
        {
            adapter.setUpdatesPending(false);
        }

        // Because of short-circuit evaluation, catchItems, which is still null on a failed
        // response, is never read here.
        if (response == null || catchItems.size() == 0)
            updateBanner(rootView, searchText, false);
        else
            updateBanner(rootView, searchText, true);

        // The splash overlay is hidden after the first load, whether it succeeded or not.
        rootView.findViewById(R.id.splash_layout).setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context)
    {
        try
        {
            listener = (CatchListListener)context;
        }
        catch (ClassCastException ex)
        {
            // The exception is rethrown with the host's name so the missing interface is easy to
            // identify.
            throw new ClassCastException(context.toString() + " must implement " + CatchListListener.class.getName());
        }

        // The host is notified before super.onAttach, and before onCreate has read the arguments.
        listener.onCatchListAttached(this);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        // Defaults are set first, then arguments override them, then a saved instance overrides
        // both.
        viewType = 0;
        nextOffset = 0;
        searchText = "";
        listType = AppHelper.getIntPref(getActivity(), "catch_view_list_type", 1);
        Bundle args = getArguments();

        if (args != null)
        {
            viewType = args.getInt("view_type");
            listData = args.getLong("list_data");
        }
        // The adapter is built with the list type from preferences; if a different type is
        // restored below, updateColumns in onCreateView brings the adapter into line.
        adapter = new CatchListAdapter(getActivity(), isUserType(), AppHelper.getIntPref(getActivity(), "weight", 0), listType);

        if (savedInstance != null)
        {
            searchText = savedInstance.getString("search_text");
            nextOffset = savedInstance.getInt("next_offset");
            viewType = savedInstance.getInt("view_type");
            listData = savedInstance.getLong("list_data");
            listType = savedInstance.getInt("list_type");
            adapter.restoreState(savedInstance);
            // Reset so that a destroy without a fresh save clears the adapter again.
            stateSaved = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        // A RelativeLayout stacks the splash overlay over the catch list; the rootView field keeps
        // it for later callbacks.
        RelativeLayout rootView = new RelativeLayout(getActivity());
        inflater.inflate(R.layout.fragment_catchlist, rootView, true);
        inflater.inflate(R.layout.splash, rootView, true);
        this.rootView = rootView;

        View textView = rootView.findViewById(R.id.textView);
        AppHelper.applyAllerFont(getActivity(), textView);

        GridView gridView = (GridView)rootView.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rows with id 0 are ignored by both click handlers.
                if (id != 0)
                    listener.onCatchClicked(CatchListFragment.this, id);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Deletion is offered only on user lists or to subscribed users; offering it consumes
                // the long click, so the item click does not also open the catch.
                if (id != 0 && (isUserType() || AppHelper.isSubscribed())) {
                    // The id is narrowed to int to match the int "catch_id" that the delete
                    // request carries.
                    showDeleteDialog((int)id);
                    return true;
                }
                return false;
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // onScroll fires repeatedly while the list moves. The pending flag, set before the
                // load and cleared in onCatchesLoaded, keeps only one page request running at a
                // time.
                if (!adapter.isUpdatesPending() && adapter.hasMoreMarkerInRange(firstVisibleItem, visibleItemCount))
                {
                    adapter.setUpdatesPending(true);
                    AppHelper.setProgressVisible(getActivity(), true);
                    loadCatches(false);

                }

            }
        });

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                AppHelper.setProgressVisible(getActivity(), true);
                loadCatches(true);
            }
        });

        setHasOptionsMenu(true);
        // Applies the column count and syncs the adapter with the current or restored list type.
        updateColumns(rootView);

        View removeFilter = rootView.findViewById(R.id.imageView);
        removeFilter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showRemoveFilterDialog();
            }
        });

        // On recreation the adapter already holds the restored items, so the splash is hidden and
        // onResume skips the reload. A fresh view takes the last search text from preferences
        // instead.
        if (savedInstanceState != null)
        {
            adapter.notifyDataSetChanged();
            rootView.findViewById(R.id.splash_layout).setVisibility(View.GONE);
        }
        else
        {
            searchText = AppHelper.getStringPref(getActivity(), "catch_list_search_text", "");
        }

        updateBanner(rootView, searchText, adapter.getCount() != 0);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys match the ones onCreate reads back.
        outState.putString("search_text", searchText);
        outState.putInt("next_offset", nextOffset);
        outState.putInt("view_type", viewType);
        outState.putLong("list_data", listData);
        outState.putInt("list_type", listType);
        adapter.saveState(outState);
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        // An empty adapter (first display, or items cleared by onDestroy) triggers a reset load.
        // Otherwise only the weight preference is checked, so a change made in settings redraws
        // the rows without refetching.
        if (adapter.isEmpty())
        {
            AppHelper.setProgressVisible(getActivity(), true);
            loadCatches(true);
        }
        else
        {
            int weightOption = adapter.getWeightOption();
            int savedWeightOption = AppHelper.getIntPref(getActivity(), "weight", 0);
            if (weightOption != savedWeightOption)
            {
                adapter.setWeightOption(savedWeightOption);
                adapter.notifyDataSetChanged();
            }
        }

        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Items are kept only when state has just been saved for recreation.
        if (!stateSaved && adapter != null)
            adapter.removeAllCatches();

        super.onDestroy();
    }

    public boolean isSearchType()
    {
        return viewType == VIEW_TYPE_SEARCH;
    }

    public boolean isUserType()
    {
        return viewType == VIEW_TYPE_USER;
    }

    private boolean isNearbyType() { return viewType == VIEW_TYPE_NEARBY; }

    /**
     * Carries the reset flag from loadCatches through to onCatchesLoaded.
     */
    private class LoadCatchesTask extends AsyncTask<HashMap<String, Object>, Integer, JSONObject>
    {
        private Boolean reset;
        public LoadCatchesTask(Boolean reset)
        {
            this.reset = reset;
        }
        protected JSONObject fetchCatches(HashMap<String, Object>... args)
        {
            ApiClient api = new ApiClient();
            JSONObject response = api.getCatchList(args[0]);

            return response;
        }

        protected void handleResult(JSONObject response)
        {
            onCatchesLoaded(response, reset);
        }
        protected JSONObject doInBackground(HashMap<String, Object>... args)
        {
            return fetchCatches(args);
        }

        protected void onPostExecute(JSONObject response)
        {
            handleResult(response);
        }
    }

    private void showRemoveFilterDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.remove_filter);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Collapses the search view and reloads with empty text, which also hides the
                // banner.
                optionsMenu.findItem(R.id.action_search).collapseActionView();
                applySearch("", true);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public String getSearchText()
    {
        return searchText;
    }

    /**
     * The text is persisted so a newly created view restores it. Passing load as false only stores
     * it.
     */
    public void applySearch(String text, boolean load)
    {
        searchText = text;
        HashMap<String, Object> values = new HashMap<String, Object>(1);
        values.put("catch_list_search_text", searchText);
        AppHelper.savePreferences(getActivity(), values);
        if (load)
        {
            AppHelper.setProgressVisible(getActivity(), true);
            loadCatches(true);
        }

    }

    /**
     * The banner is shown only on search lists with non-empty text. When items are found it joins
     * the two "show catches" strings, with the text placed in the second; otherwise it shows the
     * "no catches" string.
     */
    private void updateBanner(View rootView, String text, boolean found)
    {
        View banner = rootView.findViewById(R.id.criteria_banner);
        int originalVisibility = banner.getVisibility();
        int newVisibility = (isSearchType() && text.length() != 0) ? View.VISIBLE : View.GONE;

        if (newVisibility == View.VISIBLE)
        {
            ArrayList<String> list = new ArrayList<String>(3);
            if (found)
            {
                list.add(getString(R.string.show_catches_start));
                list.add(String.format(getString(R.string.show_catches_pt2), text));
            }
            else
            {
                list.add(String.format(getString(R.string.no_catches), text));
            }
            TextView textView = (TextView)rootView.findViewById(R.id.textView);
            textView.setText(TextUtils.join("", list));
        }

        // The background is set even when the banner is hidden: grey when items were found and red
        // otherwise.
        if (found)
            rootView.findViewById(R.id.criteria_banner).setBackgroundColor(Color.parseColor("#787878"));
        else
            rootView.findViewById(R.id.criteria_banner).setBackgroundColor(Color.RED);

        // Visibility is changed only when it differs from the current state.
        if (originalVisibility != newVisibility)
            banner.setVisibility(newVisibility);
    }

    private class DeleteCatchTask extends AsyncTask<Bundle, Integer, JSONObject>
    {
        /**
         * Read from the bundle in doInBackground and used in onPostExecute, which runs after it.
         */
        private int catchId;
        protected JSONObject deleteCatch(Bundle... args)
        {
            catchId = args[0].getInt("catch_id");
            ApiClient api = new ApiClient();
            JSONObject response = api.deleteCatch(args[0]);

            return response;
        }

        protected void handleResult(JSONObject response)
        {
            onDeleted(catchId, response);
        }
        protected JSONObject doInBackground(Bundle... args)
        {
            return deleteCatch(args);
        }

        protected void onPostExecute(JSONObject response)
        {
            handleResult(response);
        }
    }

    private void onDeleted(int catchId, JSONObject response)
    {
        AppHelper.setProgressVisible(getActivity(), false);

        // The item is removed from the list only when the server returned a response; otherwise
        // the list stays unchanged and only the progress indicator is hidden.
        if (response != null)
        {
            adapter.removeCatchById(catchId);
            adapter.notifyDataSetChanged();
        }
    }

    private void showDeleteDialog(final int catchId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete_confirm));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                Bundle args = new Bundle();
                // The request carries the session id and the catch id; onDeleted hides the
                // progress shown here.
                args.putInt("session_id", AppHelper.getSessionId(getActivity()));
                args.putInt("catch_id", catchId);
                AppHelper.setProgressVisible(getActivity(), true);
                new DeleteCatchTask().execute(args);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
