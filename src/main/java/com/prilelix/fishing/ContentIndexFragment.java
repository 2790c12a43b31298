/*
 * Shows an index of content sections, one row per section with its name and item count, and passes
 * section picks and refresh requests to the host activity. The fragment never fetches content
 * itself. An empty adapter in onResume, a swipe and the refresh menu action all call
 * requestContent, and the host is expected to answer by calling showIndex with the full item list.
 * showIndex stops any swipe spinner and rebuilds the adapter's section map. The host context must
 * implement ContentIndexListener, or onAttach throws.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ContentIndexFragment extends Fragment
{
    /**
     * Groups items by section name, so each list row stands for one section rather than one item.
     */
    private class SectionIndexAdapter extends BaseAdapter
    {
        private Context context;
        /**
         * Maps a section name to its items, and list positions are index positions in this map.
         * Row order follows the map's own index order, which need not match the order in which
         * sections first appear in the items.
         */
        private SimpleArrayMap<String, ArrayList<ApiClient.ContentItem>> sections;

        SectionIndexAdapter(Context context)
        {
            this.context = context;
            this.sections = new SimpleArrayMap<String, ArrayList<ApiClient.ContentItem>>();
        }

        /**
         * Discards all existing sections and regroups the given items; the caller must then call
         * notifyDataSetChanged, as showIndex does. For example, items in sections "Knots", "" and
         * "Knots" give two rows: "Knots" with 2 items and "Misc" with 1.
         */
        public void setContent(ArrayList<ApiClient.ContentItem> items)
        {
            sections.clear();

            for (ApiClient.ContentItem item : items)
            {
                // get items already in the section
                String key = item.getSection();

                // Items with an empty section name are put together under "Misc".
                if (key.isEmpty())
                    key = "Misc";

                ArrayList<ApiClient.ContentItem> section_items = sections.get(key);
                if (section_items == null)
                {
                    // The capacity of 3 only sizes the list at the start; it grows as items are
                    // added.
                    section_items = new ArrayList<ApiClient.ContentItem>(3);
                    sections.put(key, section_items);
                }

                // add the item
                section_items.add(item);
            }
        }

        @Override
        public int getCount()
        {
            // The count is the number of sections, so an empty map makes isEmpty() true, which
            // onResume uses to decide whether to request content.
            return sections.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the section name as a String, which the item click handler casts back and
            // passes to the listener.
            return sections.keyAt(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0; nothing in this fragment reads the ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused and only a missing one is inflated. Both text views are set
            // on every call, so no values from an earlier row carry over.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.content_list_index_cell, parent, false);
            }

            // Handle populating view
            TextView tv= (TextView)convertView.findViewById(R.id.description);
            tv.setText(sections.keyAt(position));
            AppHelper.applyEdoFont(context, tv);

            tv = (TextView)convertView.findViewById(R.id.entry_count);

            Resources res = context.getResources();
            int item_count = sections.valueAt(position).size();
            // The plural form is picked by item_count and the same count is then formatted into
            // it, e.g. 1 selects the singular form and 5 the plural.
            tv.setText(String.format(res.getQuantityString(R.plurals.content_list_index_count, item_count), item_count));
            AppHelper.applyAllerFont(context, tv);

            return convertView;
        }
    }

    /**
     * Callback interface for the content index fragment
     */
    public interface ContentIndexListener
    {
        /**
         * Called when the user selects a section from the index
         * @param section section name to show
         */
        void onSectionSelected(ContentIndexFragment fragment, String section);

        /**
         * Called when the fragment needs the index content
         * @param force true when the user asked for a refresh
         */
        void onRefreshRequested(ContentIndexFragment fragment, boolean force);
    }

    /**
     * Create a new instance of this fragment
     * @return a new instance of this fragment
     */
    public static ContentIndexFragment newInstance()
    {
        return new ContentIndexFragment();
    }

    private ContentIndexListener listener;
    private SectionIndexAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RelativeLayout layout = new RelativeLayout(getActivity());
        inflater.inflate(R.layout.fragment_content_list_index, layout, true);

        AppHelper.setViewAlpha(layout.findViewById(R.id.imageView22), 0.1f);

        // A new adapter is made each time the view is built, so a rebuilt view starts empty and
        // onResume asks for content again.
        adapter = new SectionIndexAdapter(getActivity());
        ListView listView = (ListView) layout.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The listener is set in onAttach and cleared in onDetach, and clicks can only
                // reach this handler through the attached view.
                listener.onSectionSelected(ContentIndexFragment.this, (String) adapter.getItem(position));
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout)layout.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The spinner is turned off only in showIndex, so it keeps spinning until the host
                // delivers the items.
                swipeRefreshLayout.setRefreshing(true);
                requestContent(true);
            }
        });

        // We have an options menu
        setHasOptionsMenu(true);
        return layout;
    }

    /**
     * Uses the adapter made in onCreateView, which runs before onResume. An empty index leads to a
     * non-forced request.
     */
    @Override
    public void onResume()
    {
        // Load content if we have none
        if (adapter.isEmpty())
            requestContent(false);

        super.onResume();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host context must implement ContentIndexListener; a failed cast is rethrown with
            // a message naming the host.
            listener = (ContentIndexListener)context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement " + ContentIndexListener.class.getName());
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for the refresh action it handles itself; every other item id is left to
        // the superclass.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.action_refresh:
                swipeRefreshLayout.setRefreshing(true);
                requestContent(true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Invoke the index refresh listener method
     */
    private void requestContent(boolean force)
    {
        // force is false for the automatic request from onResume and true for the swipe and menu
        // refresh.
        listener.onRefreshRequested(this, force);
    }

    /**
     * Show the given content list index
     * @param items Array list of content items
     */
    public void showIndex(ArrayList<ApiClient.ContentItem> items)
    {
        // The spinner is reset only if it is showing, which is the case for user refreshes but not
        // for the automatic load from onResume.
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);

        adapter.setContent(items);
        adapter.notifyDataSetChanged();
    }
}
