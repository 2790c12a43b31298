/*
 * Shows a paged, ranked list of users under a banner naming a month, loading ten users per request
 * from the API. loadPage builds a JSON request, LoadTask runs the API call off the UI thread, and
 * showResult merges the response into items, updates nextOffset and monthNo, and tells the adapter
 * to redraw. The fragment and its adapter share one items list, in which a trailing null entry
 * stands for the 'load more' row and drives the row type, the item id 0 and isComplete. Reaching
 * the list end, swiping down or choosing refresh starts a load. The host activity must implement
 * BigMatchListener, and saved state restores the list without a network call.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.minidev.json.JSONObject;

public class BigMatchFragment extends Fragment {
    private BigMatchListener listener;
    private ListAdapter adapter;
    /**
     * Shared by reference with ListAdapter. The capacity of 11 fits one page of 10 users plus the
     * trailing null 'load more' marker.
     */
    private ArrayList<ApiClient.BigMatchUser> items = new ArrayList<ApiClient.BigMatchUser>(11);
    /**
     * Offset sent for the next non-refresh page, taken from pageInfo[0] of each response.
     */
    private int nextOffset = 0;
    /**
     * True from LoadTask.onPreExecute until its result has been shown; onScroll reads it so
     * reaching the list end does not start a second load.
     */
    private Boolean loading = new Boolean(false);
    /**
     * Month number from the last response, used as months[monthNo-1]; 0 means no page has arrived
     * yet, and onCreateView relies on that to choose between restoring and loading.
     */
    private int monthNo = 0;

    public interface BigMatchListener {
        public void onLoadStarted(BigMatchFragment fragment);
        public void onLoadFinished(BigMatchFragment fragment);
        public void onItemSelected(BigMatchFragment fragment, long userId);
    }

    /**
     * Wraps the fragment's items list; a null entry renders as the 'load more' row instead of a
     * user row.
     */
    private class ListAdapter extends BaseAdapter {
        private int weightOption;
        private ArrayList<ApiClient.BigMatchUser> items;
        private Context context;

        public ListAdapter(Context context, ArrayList<ApiClient.BigMatchUser> items, int weightOption) {
            this.context = context;
            this.items = items;
            this.weightOption = weightOption;
        }

        /**
         * Writes each entry under a 1-based key (item1, item2, ...) plus the count, so
         * restoreState can read them back in order; the null marker is stored as null and so comes
         * back as the 'load more' row.
         */
        public void saveState(Bundle state) {
            int count = 1;
            for(ApiClient.BigMatchUser u : items) {
                state.putSerializable(String.format("BigMatchListAdapter_item%d", count), u);
                ++count;
            }
            state.putInt("BigMatchListAdapter_item_count", items.size());

            // Save weight option
            state.putInt("weight_option", weightOption);
        }

        /**
         * Appends to the existing list, so it expects an empty list; a missing count key reads as
         * 0 and adds nothing.
         */
        public void restoreState(Bundle state) {
            int count = state.getInt("BigMatchListAdapter_item_count");
            for(int i = 1; i <= count; i++) {
                items.add((ApiClient.BigMatchUser)state.getSerializable(String.format("BigMatchListAdapter_item%d", i)));
            }

            // Get weight option
            weightOption = state.getInt("weight_option");
        }

        public int getWeightOption() {
            return weightOption;
        }

        public void setWeightOption(int weightOption) {
            this.weightOption = weightOption;
        }

        /**
         * True once the list holds no null marker, meaning the last response reported no further
         * pages.
         */
        public boolean isComplete() {
            return items.indexOf(null) == -1;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Uses the user id as the row id; the marker row gets 0, which the click listener ignores.
         */
        @Override
        public long getItemId(int position) {
            final ApiClient.BigMatchUser item = items.get(position);
            return item != null ? item.getUserId() : 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if(items.get(position) == null) {
                    // Last row.  Display 'Load More' prompt.
                    v = vi.inflate(R.layout.big_match_row_more, parent, false);

                } else {
                    v = vi.inflate(R.layout.big_match_row, parent, false);
                }
            }
            if(items.get(position) != null) {
                bindRow(context, (RelativeLayout)v, position+1, items.get(position), weightOption);
            }
            return v;
        }

        @Override
        public int getViewTypeCount() {
            // Return the number of different types of rows we have.  This is used by
            // the recycler to decide if it can re-use a view from a row of the same type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // 1 is the 'load more' row and 0 a user row; these must stay below getViewTypeCount()
            // (2).
            return (items.get(position) == null ? 1 : 0);
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * Carries the refresh flag from loadPage through to showResult, which decides whether to
     * replace or append.
     */
    private class LoadTask extends AsyncTask<JSONObject, Void, JSONObject> {
        private Boolean refresh;

        public LoadTask(Boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        protected JSONObject doInBackground(JSONObject... request) {
            return fetchPage(request);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            onPageLoaded(result);
        }

        protected JSONObject fetchPage(JSONObject... request) {
            // Only the first request object is used; this runs on the background thread.
            return new ApiClient().getBigMatchList(request[0]);
        }

        @Override
        protected void onPreExecute() {
            // Only run one instance at a time.
            synchronized(loading) {
                loading = true;
            }
        }

        /**
         * Runs on the UI thread after the call. loading is cleared only after showResult, so
         * onScroll cannot request the next page before this one is in the list.
         */
        protected void onPageLoaded(JSONObject jsonResponse) {
            showResult(jsonResponse, refresh);
            synchronized(loading) {
                loading = false;
            }
        }
    }

    /**
     * Static so other screens can fill the same row layout. The position and member_since views
     * are checked for null and may be absent from a layout; the other views are expected to exist.
     * A position of 0 leaves the rank blank.
     */
    public static void bindRow(Context context, ViewGroup row, int position, ApiClient.BigMatchUser user, int weightOption) {
        TextView v = (TextView)row.findViewById(R.id.position);
        if(v != null) {
            AppHelper.applyAllerFont(v.getContext(), v);
            v.setText((position != 0 ? String.format("%d", position) : ""));
        }
        v = (TextView)row.findViewById(R.id.angler_name);
        AppHelper.applyEdoFont(v.getContext(), v);
        v.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));

        v = (TextView)row.findViewById(R.id.average_weight);
        AppHelper.applyAllerFont(v.getContext(), v);
        v.setText(String.format("%s - %s", context.getString(R.string.average_per_trip), user.getAvgWeight(weightOption)));

        v = (TextView)row.findViewById(R.id.catch_count);
        AppHelper.applyAllerFont(v.getContext(), v);
        int count = user.getCatchCount();
        // The plural form is picked by count, then count is formatted into it, e.g. 1 gives the
        // singular string and 5 the plural.
        v.setText(String.format(context.getResources().getQuantityString(R.plurals.catch_count, count), count));

        v = (TextView)row.findViewById(R.id.total_weight);
        AppHelper.applyAllerFont(v.getContext(), v);
        v.setText(String.format("%s - %s", context.getString(R.string.total_weight), user.getTotalWeight(weightOption)));

        // Thumbnail and flag are drawn only when their image data is present.
        byte[] imageData = user.getThumbImageData();
        if(imageData != null) {
            AppHelper.addPhotoThumbnail(context, row, R.id.thumbnailBg, imageData, 8, true, 0, 0);
        }

        imageData = user.getFlagImageData();
        if(imageData != null) {
            AppHelper.addPhotoThumbnail(context, row, R.id.flag_thumb_bg, imageData, 6, true, 0, 0);
        }
        v = (TextView)row.findViewById(R.id.member_since);
        if(v != null) {
            // getCreated() is in seconds and Date takes milliseconds: 1,500,000,000 s becomes
            // 1,500,000,000,000 ms.
            v.setText(context.getString(R.string.member_since, java.text.DateFormat.getDateInstance(
                    java.text.DateFormat.SHORT).format(new Date(user.getCreated()*1000L))));
        }
    }

    public BigMatchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_bigmatch, menu);
        inflater.inflate(R.menu.menu_common, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handled items return true; any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                AppHelper.openSettings(getActivity());
                break;

            case R.id.action_refresh:
                loadPage(true);
                break;

            case R.id.action_help:
                AppHelper.openHelp(getActivity());
                break;

            case R.id.action_about:
                AppHelper.openAbout(getActivity());
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (BigMatchListener)context;
        } catch(ClassCastException ex) {
            throw new ClassCastException(context.toString()
                    + " must implement " + BigMatchListener.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both layouts go into one RelativeLayout; the splash is inflated second, so it is drawn
        // over the list until a page arrives.
        RelativeLayout content = new RelativeLayout(getActivity());
        inflater.inflate(R.layout.fragment_bigmatch, content, true);

        // Add the splash (will be removed when is loaded)
        inflater.inflate(R.layout.splash, content, true);

        // The adapter gets the same items list and the stored "weight" unit preference, defaulting
        // to 0.
        adapter = new ListAdapter(getActivity(), items, AppHelper.getIntPref(getActivity(), "weight", 0));
        ListView lv = (ListView)content.findViewById(R.id.listView1);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Id 0 belongs to the 'load more...' prompt row
                if(id != 0) {
                    listener.onItemSelected(BigMatchFragment.this, id);
                }
            }
        });

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more when the last row is visible. Example: 11 rows (10 users plus the
                // marker), first visible 5, 6 visible, 5+6 = 11 >= 11, so the next page is
                // requested. totalItemCount != 0 stops firing on an empty list before the first
                // page.
                if(!loading && totalItemCount != 0
                           && (firstVisibleItem + visibleItemCount) >= totalItemCount
                           && !adapter.isComplete()) {

                    loadPage(false);
                }
            }
        });

        SwipeRefreshLayout slayout = (SwipeRefreshLayout)content.findViewById(R.id.swiperefresh);
        slayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPage(true);
            }
        });

        AppHelper.applyAllerFont(content.getContext(), content.findViewById(R.id.bigmatch_banner));
        setHasOptionsMenu(true);

        // On re-creation after the first page arrived, items come from the bundle instead of the
        // network, and the splash is hidden at once.
        if(savedInstanceState != null && savedInstanceState.getInt("month_no") != 0) {
            // Restore previous items
            nextOffset = savedInstanceState.getInt("next_offset");
            adapter.restoreState(savedInstanceState);

            // Restore banner info
            monthNo = savedInstanceState.getInt("month_no");
            showBanner(content, monthNo);

            // Hide splash screen
            content.findViewById(R.id.splash_layout).setVisibility(View.GONE);
        } else {
            // Load first page
            loadPage(true);
        }

        return content;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the data for restoration later
        savedInstanceState.putInt("next_offset", nextOffset);
        // The adapter exists only after onCreateView has run.
        adapter.saveState(savedInstanceState);

        // Save banner info
        savedInstanceState.putInt("month_no", monthNo);
    }

    /**
     * The unit may have been changed in settings while this screen was paused.
     */
    @Override
    public void onResume() {
        // Check for units preference change and refresh if unit was changed
        int newWeightOption = AppHelper.getIntPref(getActivity(), "weight", 0);
        // notifyDataSetChanged rebinds every row with the new unit.
        if(newWeightOption != adapter.getWeightOption()) {
            adapter.setWeightOption(newWeightOption);
            adapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    /**
     * A refresh always asks for offset 0; otherwise the offset comes from the last response. Each
     * request asks for 10 users.
     */
    private void loadPage(Boolean refresh) {
        // Notify listener
        listener.onLoadStarted(this);

        // Kick off async task to load the list
        JSONObject params = new JSONObject();
        params.put("sessionId", AppHelper.getSessionId(this.getActivity()));
        params.put("userId", 0);
        params.put("offset", (refresh ? 0 : nextOffset));
        params.put("count", 10);

        new LoadTask(refresh).execute(params);
    }

    /**
     * Returns early when the fragment has no view any more, dropping the result. A null response
     * shows "..." in the banner and leaves the splash in place.
     */
    private void showResult(JSONObject response, Boolean refresh) {
        View content = getView();
        if(content != null) {
            SwipeRefreshLayout slayout = (SwipeRefreshLayout)content.findViewById(R.id.swiperefresh);
            slayout.setRefreshing(false);

            // Notify parent
            listener.onLoadFinished(this);

            TextView t = (TextView)content.findViewById(R.id.bigmatch_banner);
            if(response != null) {
                // pageInfo[0] is the next offset, pageInfo[1] is non-zero when more pages exist,
                // and pageInfo[2] is the month number.
                int[] pageInfo = ApiClient.BigMatchUser.parsePageInfo(response);
                // Save month number that we got
                monthNo = pageInfo[2];
                showBanner((ViewGroup)content, monthNo);

                // Remove 'More...' row from last position, if there is one
                if(refresh) {
                    // Remove all items
                    items.clear();
                } else {
                    // On a page append, the old marker is removed first so the null only ever sits
                    // at the very end.
                    int index = items.size();
                    if (index != 0 && items.get(index - 1) == null) {
                        items.remove((index - 1));
                    }
                }

                items.addAll(ApiClient.BigMatchUser.parseList(response));
                nextOffset = pageInfo[0];
                if(pageInfo[1] != 0) {
                    // More pages to load, add 'More...' prompt to the end of the list
                    items.add(null);
                }
                adapter.notifyDataSetChanged();

                if(refresh) {
                    // Scroll to top
                    ListView lv = (ListView)content.findViewById(R.id.listView1);
                    // After a refresh the list holds new data from offset 0, so it returns to the
                    // first row.
                    lv.smoothScrollToPosition(0);
                }
                // Hide splash screen
                content.findViewById(R.id.splash_layout).setVisibility(View.GONE);
            } else {
                t.setText("...");
            }
        }
    }

    /**
     * getMonths() is 0-based, so a monthNo of 3 selects months[2], the third month; monthNo must
     * be at least 1.
     */
    private void showBanner(ViewGroup content, int monthNo) {
        TextView t;// Get month name
        t = (TextView)content.findViewById(R.id.bigmatch_banner);
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
        String[] months = dfs.getMonths();
        t.setText(String.format(getString(R.string.bigmatch_banner), months[monthNo-1]));
    }
}
