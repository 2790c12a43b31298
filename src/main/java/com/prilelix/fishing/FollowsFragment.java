package com.prilelix.fishing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.minidev.json.JSONObject;

/**
 * A fragment representing a list of Follows - fish that are being tracked.
 * <p/>
 * Activities containing this fragment MUST implement the {@link FollowsListener}
 * interface.
 */
public class FollowsFragment extends Fragment {
    private FollowsAdapter adapter;
    private FollowsListener listener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FollowsFragment.
     */
    public static FollowsFragment newInstance() {
        return new FollowsFragment();
    }

    public FollowsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter shares the list returned by AppHelper.getCatches rather than holding a
        // separate copy.
        adapter = new FollowsAdapter(getActivity(), AppHelper.getCatches());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        inflater.inflate(R.layout.fragment_follows_list, layout, true);
        AppHelper.setViewAlpha(layout.findViewById(R.id.imageView17), 0.1f);

        ListView listView = (ListView) layout.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ID comes from the adapter, so row 0 (the logo row) reports ID 0.
                listener.onFollowSelected(FollowsFragment.this, id);
            }
        });

        // support long-press to delete a follow
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // ID 0 is the fixed logo row at position 0, never a real follow.
                if (id != 0) {
                    // we don't allow deletion of the system row
                    confirmDelete(id);
                }
                // the long click is consumed, so no item click follows it
                return true;
            }
        });
        setHasOptionsMenu(true);

        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (FollowsListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + FollowsListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_follows_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Show / hide the 'new follow' menu option based on the session and subscription status
     * @param menu The current menu structure
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The action shows only when a session exists (ID not 0) and another catch may be added.
        menu.findItem(R.id.action_new).setVisible((AppHelper.getSessionId(getActivity()) != 0) && AppHelper.canAddCatch());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_new:
                requestNewFollow();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * User has asked to start following a new fish - start the process
     */
    private void requestNewFollow() {
        // Checked again because the permission may have changed since the menu was prepared.
        if (AppHelper.canAddCatch()) {
            listener.onNewFollowRequested(this);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface FollowsListener {
        public void onFollowSelected(FollowsFragment fragment, long followId);
        public void onNewFollowRequested(FollowsFragment fragment);
    }

    public void refreshList() {
        // retrieve the user's follows and repaint the list
        adapter.setFollows(AppHelper.getCatches());
        adapter.notifyDataSetChanged();
    }

    /**
     * Ask the user to confirm the deletion of the specified follow record
     * @param id The unique Follow ID to remove
     */
    private void confirmDelete(final long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete_follow_confirm));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppHelper.setProgressVisible(getActivity(), true);
                // The ID is passed in so the result handler knows which row to remove once the
                // server replies.
                new DeleteFollowTask().execute(id);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.create().show();
    }

    /**
     * Check whether the specified follow was deleted and update the UI appropriately
     * @param id The follow to delete
     * @param apiResponse The response from the server. This may be null if the operation failed.
     */
    private void onDeleteFinished(long id, JSONObject apiResponse) {
        // Runs on the main thread from onPostExecute; getActivity may be null if the fragment has
        // detached by then, and a failure is then not shown.
        AppHelper.setProgressVisible(getActivity(), false);
        if (apiResponse != null) {
            // follow was removed from the server - remove it from the local list
            adapter.removeFollow(id);
            adapter.notifyDataSetChanged();
        }
        else if (isAdded()) {
            // delete failed
            AppHelper.showDialogAndFinish(getActivity(), getString(R.string.title_problem), getString(R.string.error_failed), false);
        }
    }

    /**
     * Task to delete a follow record from the server
     */
    private class DeleteFollowTask extends AsyncTask<Long, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Long... params) {
            return deleteFollow(params);
        }

        @Override
        protected void onPostExecute(Object[] data) {
            onDeleteResult(data);
        }

        protected Object[] deleteFollow(Long ... ids) {
            Bundle params = new Bundle();
            // The session ID is read on the background thread at the moment the request is built.
            params.putInt("session_id", AppHelper.getSessionId(getActivity()));
            params.putLong("follow_id", ids[0]);
            ApiClient client = new ApiClient();
            // The ID is returned together with the response because onPostExecute receives only
            // this one result.
            return new Object[] { ids[0], client.deleteFollow(params) };
        }

        protected void onDeleteResult(Object[] data) {
            onDeleteFinished((Long) data[0], (JSONObject) data[1]);
        }
    }

    /**
     * Adapter class for displaying the list of followed fish
     */
    private class FollowsAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<ApiClient.Follow> follows;

        FollowsAdapter(Context context, ArrayList<ApiClient.Follow> follows) {
            this.context = context;
            this.follows = follows;
        }

        /**
         * Removes the follow through AppHelper; the adapter's own list updates only if it is the
         * same list AppHelper holds.
         */
        public void removeFollow(long id) {
            AppHelper.removeCatch(id);
            notifyDataSetChanged();
        }

        public void setFollows(ArrayList<ApiClient.Follow> follows) {
            this.follows = follows;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One extra row for the fixed logo entry at position 0; an empty follow list still
            // shows one row.
            return follows.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Items are never read through this adapter; rows and IDs come from getView and
            // getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Positions are offset by one because of the logo row: position 3 maps to follows
            // index 2.
            return (position == 0) ? 0 : follows.get(position - 1).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View layout;
            // Recycled rows are reused, so every field is set again below for each position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = inflater.inflate(R.layout.follows_list_row, parent, false);
            } else {
                layout = convertView;
            }

            TextView textView = (TextView) layout.findViewById(R.id.textView);
            byte[] thumbImgBytes;
            if (position == 0) {
                // special case for the first list item - our logo
                thumbImgBytes = AppHelper.drawableToJpeg(this.context, R.drawable.rmprofilepic);
                textView.setText("Deep Water Anglers");
            } else {
                ApiClient.Follow follow = follows.get(position - 1);
                thumbImgBytes = follow.getThumbImageData();
                textView.setText(follow.getDescription());
            }
            AppHelper.addPhotoThumbnail(this.context, (RelativeLayout) layout, R.id.imageView, thumbImgBytes, 8, true, 0, 0);

            AppHelper.applyEdoFont(this.context, textView);
            return layout;
        }
    }
}
