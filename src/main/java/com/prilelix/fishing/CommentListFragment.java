package com.prilelix.fishing;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.minidev.json.JSONObject;

/**
 * Dialog fragment used to display the comments on a catch
 */
public class CommentListFragment extends DialogFragment
{
    /**
     * Create a new instance of this fragment
     * @param session_id the session id to show comments for
     * @param catch_id the catch id to show comments for
     * @return a new instance of this fragment
     */
    public static CommentListFragment newInstance(long session_id, long catch_id)
    {
        CommentListFragment fragment = new CommentListFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("session_id", session_id);
        bundle.putLong("catch_id", catch_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Callback interface for the comment list
     */
    public interface CommentListCallback
    {
    }

    private class CommentAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<ApiClient.Comment> items;

        public CommentAdapter(Context context)
        {
            this.context = context;
            items = new ArrayList<ApiClient.Comment>();
        }

        /**
         * Set the contents of the comments. This will replace any loading indicators with new comments.
         * @param comments list of comments to show
         * @param append true to append comments to the list, false to replace them
         * @param has_more true to add a loading indicator after the comments
         */
        public void setItems(ArrayList<ApiClient.Comment> comments, boolean append, boolean has_more)
        {
            // When not appending, the old comments are dropped first, so the later indicator
            // search only ever sees the new, empty list.
            if (!append)
                items.clear();

            // remove the loading indicator if present
            int remove_index = findLoadingIndex(0, items.size());
            if (remove_index != -1)
                items.remove(remove_index);

            // A clone of the incoming list is added, so later changes to the caller's list do not
            // reach the adapter.
            items.addAll((ArrayList<ApiClient.Comment>) comments.clone());

            // A single null entry at the end marks "more to load"; getView and getItemViewType
            // treat null as the loading row, and the scroll listener treats it as the trigger for
            // the next page.
            if (has_more)
                items.add(null); // loading indicator
        }

        public boolean containsLoadingFrom(int start, int count)
        {
            return findLoadingIndex(start, count) != -1;
        }

        /**
         * Walks at most count entries from start and returns the index of the first null (loading
         * indicator), or -1. Running past the end of the list throws, which ends the search
         * instead of failing, so callers may pass a visible range without clamping it.
         */
        private int findLoadingIndex(int start, int count)
        {
            for (int i = start; --count >= 0; ++i)
            {
                try
                {
                    if (items.get(i) == null)
                        return i;
                }
                catch (Exception e)
                {
                    break;
                }
            }

            return -1;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Type 0 is a comment row and type 1 the loading row, so a recycled view is only ever
            // passed back to a row of the same kind; this must stay within getViewTypeCount.
            return items.get(position) != null ? 0 : 1;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ApiClient.Comment comment = items.get(position);
            if (comment != null)
            {
                // regular comment
                convertView = ApiClient.Comment.bindCommentView(context, comment, (ViewGroup)convertView);
            }
            else
            {
                // loading indicator
                if (convertView == null)
                {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.comment_loading, null, true);
                }
            }

            return convertView;
        }

        /**
         * Save the items shown by the adapter to the given bundle
         * @param bundle the bundle into which the items should be saved
         */
        public void saveItems(Bundle bundle)
        {
            // Stores the count plus one entry per item, keyed by this class name and index; a null
            // loading indicator is stored as a null entry and comes back as null, so the "more"
            // marker survives recreation.
            int count = getCount();

            // save the count of items
            bundle.putInt(String.format("%s_count", getClass().getName()), count);

            // save each item separately
            for (int i = 0; i < count; ++i)
                bundle.putSerializable(String.format("%s_item%d", getClass().getName(), i), items.get(i));
        }

        /**
         * Restore the items shown by the adapter in the given bundle and add them to the current list of
         * items.
         * @param bundle the bundle from which items should be restored
         */
        public void restoreItems(Bundle bundle)
        {
            // retrieve the count of items
            int count = bundle.getInt(String.format("%s_count", getClass().getName()));

            // restore each item separately
            for (int i = 0; i < count; ++i)
            {
                items.add((ApiClient.Comment) bundle.getSerializable(String.format("%s_item%d", getClass().getName(), i)));
            }
        }
    }

    private CommentListCallback listener;
    private Bundle listStats;
    private CommentAdapter adapter;
    private long sessionId;
    private long catchId;
    private CommentLoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.sessionId = 0;
        this.catchId = 0;
        this.listStats = new Bundle();
        this.adapter = new CommentAdapter(getActivity());
        this.loadTask = null;

        if (getArguments() != null)
        {
            catchId = getArguments().getLong("catch_id");
            sessionId = getArguments().getLong("session_id");
        }

        // Saved state wins over the arguments, and no first page is fetched, because the restored
        // adapter already holds the comments and the loading marker.
        if (savedInstanceState != null)
        {
            listStats = savedInstanceState.getBundle("comment_list_stats");
            adapter.restoreItems(savedInstanceState);
            catchId = savedInstanceState.getLong("catch_id");
            sessionId = savedInstanceState.getLong("session_id");
        }
        else
        {
            // Load the first page of comments since there is no saved state
            AppHelper.setProgressVisible(this, true);

            loadTask = new CommentLoadTask();
            // First page: offset 0, ten comments. The catch id is sent; the session id is kept but
            // not passed to the request.
            loadTask.execute(new Bundle[]{ApiClient.buildPageArgs(0, catchId, 0, 10)});
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_comment_list, container, false);

        ListView lv = (ListView)view.findViewById(R.id.listView);
        lv.setAdapter(adapter);

        lv.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // A new page is fetched only while no load is running and the loading row is on
                // screen, so fast scrolling starts one request at a time. A zero visible count
                // skips the check during the first layout pass.
                if (visibleItemCount != 0 && (loadTask == null || !loadTask.isRunning()) && adapter.containsLoadingFrom(firstVisibleItem, visibleItemCount))
                {
                    loadTask = new CommentLoadTask();
                    // The next page starts at the next_offset reported by the last response, cast
                    // to int for the page arguments.
                    loadTask.execute(new Bundle[]{ApiClient.buildPageArgs(0, catchId, (int)listStats.getLong("next_offset"), 10)});
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume()
    {
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            try
            {
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = getResources().getDimensionPixelSize(R.dimen.fragment_comment_list_width);

                Configuration config = getResources().getConfiguration();
                // The height is 75% of the screen height, worked out in dp and then turned into
                // pixels; for example 640dp gives 480dp.
                params.height = AppHelper.dpToPx(getActivity(), 75 * config.screenHeightDp / 100);

                dialog.getWindow().setAttributes(params);
            }
            catch (Resources.NotFoundException e)
            {
                // If the width dimension resource is missing, the dialog is closed instead of
                // being shown at the wrong size.
                dialog.dismiss();
            }
        }

        super.onResume();
    }

    /**
     * Save the loaded comments, the paging stats and the ids so the fragment can be recreated.
     *
     * @param outState the bundle into which state can be saved
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        adapter.saveItems(outState);
        outState.putBundle("comment_list_stats", listStats);
        outState.putLong("catch_id", catchId);
        outState.putLong("session_id", sessionId);
        super.onSaveInstanceState(outState);
    }

    private void onCommentsLoaded(JSONObject response)
    {
        if (response != null)
        {
            listStats = ApiClient.Comment.parsePageInfo(response);
            // Appends when comments are already shown (later pages) and replaces them on the first
            // load. A nonzero "remain" adds the loading row back at the end. A null response
            // leaves the list as it is but still hides the progress.
            adapter.setItems(ApiClient.Comment.parseList(response),
                adapter.getCount() != 0, listStats.getLong("remain") != 0);
            adapter.notifyDataSetChanged();
        }
        AppHelper.setProgressVisible(this, false);
    }

    private class CommentLoadTask extends AsyncTask
    {
        private ApiClient loader = new ApiClient();

        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadComments((Bundle[]) params);
        }

        @Override
        protected void onPostExecute(Object responseResult)
        {
            deliverResult((JSONObject) responseResult);
        }

        /**
         * "Running" means the task has been made and its result has not yet been delivered;
         * loader is set with the task and cleared after delivery on the UI thread.
         */
        public boolean isRunning()
        {
            return this.loader != null;
        }

        protected JSONObject loadComments(Bundle... args)
        {
            return loader.getCommentList(args[0]);
        }

        protected void deliverResult(JSONObject response)
        {
            onCommentsLoaded(response);
            // Cleared only after the result is applied, so the scroll listener cannot start the
            // next page until the list already holds this one.
            loader = null;
        }
    }
}
