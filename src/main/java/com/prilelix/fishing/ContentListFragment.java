package com.prilelix.fishing;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ContentListFragment extends Fragment implements ContentItemAdapter.ContentItemClickListener
{
    /**
     * Callback interface for the content list fragment
     */
    public interface ContentListListener
    {
        /**
         * Called when the fragment would like to display a section's content.  The listener should reply with the
         * content list when it has retrieved it.
         * @param fragment fragment for which the section was requested
         * @param section section name to retrieve, or empty to retrieve all sections
         * @param content_id optional content id to use in loading, or zero for none
         */
        void onSectionRequested(ContentListFragment fragment, String section, long content_id);

        /**
         * Called when the fragment would like to display an item detail fragment.
         * @param fragment the fragment that requested it
         * @param item item that was selected
         */
        void onContentItemSelected(ContentListFragment fragment, ApiClient.ContentItem item);
    }

    public class GridSpacingDecoration extends RecyclerView.ItemDecoration
    {
        private int spanCount;
        private int spacing;
        private int rowSpacing;

        public GridSpacingDecoration(int spanCount, int spacing, int rowSpacing)
        {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.rowSpacing = rowSpacing;
        }

        /**
         * Each cell gets half the spacing on the left and right, so neighbours add up to one full
         * gap. Every row but the first also gets rowSpacing above it; for example, with 3 columns,
         * positions 3 and up have a top offset.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            super.getItemOffsets(outRect, view, parent, state);

            int position = parent.getChildAdapterPosition(view);
            outRect.set(spacing / 2, 0, spacing / 2, 0);
            if (position / spanCount != 0)
                outRect.top = rowSpacing;
        }
    }

    /**
     * Create a new instance of this fragment
     * @param content_id optional content id to use in loading, or zero for none
     * @return a new instance of this fragment
     */
    public static ContentListFragment newInstance(long content_id)
    {
        return newInstance(content_id, null);
    }

    /**
     * Create a new instance of this fragment
     * @param section optional section name to use in loading, or null for all
     * @return a new instance of this fragment
     */
    public static ContentListFragment newInstance(String section)
    {
        return newInstance(0, section);
    }

    /**
     * Create a new instance of this fragment
     * @param content_id optional content id to use in loading, or zero for none
     * @param section optional section name to use in loading, or null for all
     * @return a new instance of this fragment
     */
    public static ContentListFragment newInstance(long content_id, String section)
    {
        Bundle bundle = new Bundle();
        bundle.putLong("content_id", content_id);
        // A null section is stored as "", which the listener contract reads as "all sections".
        bundle.putString("section_filter", section == null ? "" : section);

        ContentListFragment fragment = new ContentListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Calculate the number of columns for a standard content list
     * @param context context
     * @param smallest true to calculate the smallest width grid
     * @return the number of columns for a typical content list
     */
    public static int columnCount(Context context, boolean smallest)
    {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();

        // Calculate the number of columns
        int column_width_px = resources.getDimensionPixelSize(R.dimen.content_list_grid_cell_width);
        int column_space_px = resources.getDimensionPixelSize(R.dimen.content_list_grid_space);

        int dp_width = smallest ? config.smallestScreenWidthDp : config.screenWidthDp;
        dp_width = AppHelper.dpToPx(context, dp_width);

        // Takes how many columns fit, subtracts the gaps between them, and divides again. For
        // example: 1080px width, 300px cells and 20px gaps give 3 fit, 1080 - 2*20 = 1040, and
        // 1040/300 = 3.
        int columns = (dp_width - (((dp_width / column_width_px) - 1) * column_space_px)) / column_width_px;
        // At least one column, even when the screen is narrower than one cell.
        columns = Math.max(columns, 1);

        return columns;
    }

    private ContentListListener listener;
    private long contentId = 0; // content id to load from
    private String sectionFilter = ""; // section override
    private ArrayList<ApiClient.ContentItem> items = new ArrayList<>(); // items in the list

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null)
        {
            contentId = args.getLong("content_id");
            sectionFilter = args.getString("section_filter");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.fragment_content_list, container, false);
        // A new view for items already held is built from them; onResume loads only when none are.
        if (!items.isEmpty())
            buildSections(layout);
        return layout;
    }

    @Override
    public void onResume()
    {
        // Load content if we have none
        if (items.isEmpty())
            loadContent();

        super.onResume();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            listener = (ContentListListener)context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement " + ContentListListener.class.getName());
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    /**
     * Load the content list for this fragment
     */
    private void loadContent()
    {
        listener.onSectionRequested(this, sectionFilter, contentId);
    }

    /**
     * Set the content items to show in this fragment
     * @param items Array list of content items
     */
    public void showItems(ArrayList<ApiClient.ContentItem> items)
    {
        // Sections are added to the existing layout without clearing it, so calling this twice
        // repeats the sections.
        this.items = items;
        buildSections((ViewGroup)getView());
    }

    /**
     * Build a vertical list of sections and items
     * @param view view containing the sections layout
     */
    private void buildSections(ViewGroup view)
    {
        // Build the list of sections by placing all content items in the index
        SimpleArrayMap<String, ArrayList<ApiClient.ContentItem>> sections = new SimpleArrayMap<String, ArrayList<ApiClient.ContentItem>>(3);
        for (ApiClient.ContentItem item : items)
        {
            // Get items already in the section
            String key = item.getSection();

            // Items with no section are grouped under "Misc". Sections keep the order in which
            // they first appear in items.
            if (key.isEmpty())
                key = "Misc";

            ArrayList<ApiClient.ContentItem> section_items = sections.get(key);
            if (section_items == null)
            {
                section_items = new ArrayList<ApiClient.ContentItem>(3);
                sections.put(key, section_items);
            }

            // Add the item
            section_items.add(item);
        }

        // Build the list of content
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.layout1);
        int columns = columnCount(getActivity(), false);

        Resources resources = getActivity().getResources();
        int column_padding_px = resources.getDimensionPixelSize(R.dimen.content_list_grid_padding);
        int column_space_px = resources.getDimensionPixelSize(R.dimen.content_list_grid_space);

        // Create grid layouts for each section
        for (int i = 0; i < sections.size(); ++i)
        {
            ArrayList<ApiClient.ContentItem> section_items = sections.valueAt(i);

            // Add the section identifier
            View section = inflater.inflate(R.layout.content_list_section, null);
            TextView tv = (TextView)section.findViewById(R.id.textView);
            tv.setText(sections.keyAt(i));
            layout.addView(section);

            RecyclerView rv = new RecyclerView(getActivity());
            // Each section grid sits inside the outer scrolling layout; turning off nested
            // scrolling lets the outer container do all the scrolling.
            rv.setNestedScrollingEnabled(false);
            rv.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            rv.setHasFixedSize(false);
            rv.setPadding(column_padding_px / 2, column_space_px, column_padding_px / 2, column_space_px);
            rv.setLayoutManager(new GridLayoutManager(getActivity(), columns, GridLayoutManager.VERTICAL, false));

            layout.addView(rv);

            // Assign items to the adapter
            rv.setAdapter(new ContentItemAdapter(getActivity(), section_items, this));
            rv.addItemDecoration(new GridSpacingDecoration(columns, column_padding_px, column_space_px));
        }
    }

    @Override
    public void onItemSelected(ApiClient.ContentItem item)
    {
        // Clicks on items not yet available are ignored; their cell only shows the release date.
        if (item.isAvailable())
            listener.onContentItemSelected(this, item);
    }
}
