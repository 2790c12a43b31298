/*
 * Shows one catch, either embedded or as a dialog, with its photo, details, map, weather, pressure
 * graph, an optional angler row and the first page of comments. A splash overlay covers the layout
 * until the data arrives. startLoading packs the ids into a Bundle, tells the host activity, which
 * onAttach requires to implement CatchViewListener, and runs CatchLoadTask. The task's four-slot
 * result array reaches onDataLoaded, which stores the fields and calls bindViews.
 * onSaveInstanceState saves the same fields and onCreateView restores them, so recreation needs no
 * fetch. User actions such as comments, sharing, map, image and angler are all passed to the
 * listener.
 */
package com.prilelix.fishing;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import net.minidev.json.JSONObject;

public class CatchViewFragment extends DialogFragment
{
    /**
     * Runs the requests off the UI thread and hands the result array back to the fragment on the
     * UI thread. It clears loadTask both on delivery and on cancellation, so onDestroy can tell
     * whether a load is still in progress.
     */
    class CatchLoadTask extends AsyncTask<Bundle,Void,Object[]>
    {
        @Override
        protected Object[] doInBackground(Bundle... args) {
            // execute's varargs arrive as an array. startLoading always passes exactly one Bundle,
            // which fetchCatch reads as args[0].
            return fetchCatch(args);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // onPostExecute runs on the UI thread, so onDataLoaded can touch views and the options
            // menu directly.
            deliverResult(result);
        }

        /**
         * Fills slot 0 with the parsed catch, slot 1 with angler info, slot 2 with the last
         * ApiClient used so its error can be reported, and slot 3 with the raw comment list
         * response. The three requests run in order: catch, then angler (only when the catch
         * parsed and the link was requested), then comments.
         */
        protected Object[] fetchCatch(Bundle... args) {
            boolean showMoreInfo = args[0].getBoolean("show_angler_link");
            Object[] data = { null, null, null, null };

            // Fetch the catch through the api client.
            JSONObject request = null;
            // request starts as null, and each ApiClient.add* call's return value is reassigned to
            // it, so every later call builds on the previous one.
            Resources res = getResources();
            request = ApiClient.addCatchMapSize(request,
                res.getInteger(R.integer.catch_map_width),
                res.getInteger(R.integer.catch_map_height));
            // Tablets get a graph width of 400 and other devices 300.
            int graphWidth = AppHelper.isTablet(getActivity()) ? 400 : 300;
            request = ApiClient.addGraphWidth(request, graphWidth);
            request = ApiClient.addGraphColours(request, "#dcd9d2");
            // The client is stored in slot 2 before getCatch runs. If getCatch returns null,
            // onDataLoaded reads getLastError from this same client.
            data[2] = new ApiClient();
            // getCatch takes an int session id, so the long from the Bundle is narrowed here.
            JSONObject response = ((ApiClient)data[2]).getCatch((int)args[0].getLong("session_id"),
                args[0].getInt("catch_id"), request);

            // Parse any catch details that were returned.
            if (response != null) {
                // A null response leaves slot 0 null, which onDataLoaded treats as a failed load.
                data[0] = ApiClient.Catch.parseCatch(response);
            }

            // Fetch the angler details from the big match list.
            if (data[0] != null && showMoreInfo) {
                // Looks up the angler by session id and the catch's user id. Only the first entry
                // of the parsed list is kept, and an empty list leaves slot 1 null.
                JSONObject anglerRequest = new JSONObject();
                anglerRequest.put("sessionId", args[0].getLong("session_id"));
                anglerRequest.put("userId", ((ApiClient.Catch)data[0]).getUserId());
                // A new client replaces slot 2, so the comment request below and any error report
                // both use this client.
                data[2] = new ApiClient();
                JSONObject anglerResponse = ((ApiClient)data[2]).getBigMatchList(anglerRequest);
                if (anglerResponse != null) {
                    ArrayList<ApiClient.BigMatchUser> anglerList =
                        ApiClient.BigMatchUser.parseList(anglerResponse);
                    if (anglerList.size() != 0) {
                        data[1] = anglerList.get(0);
                    }
                }
            }

            // Fetch the comments for the catch.
            Bundle commentArgs = new Bundle();
            // The catch id arrived as an int but is put back as a long for the comment request.
            commentArgs.putLong("session_id", args[0].getLong("session_id"));
            commentArgs.putLong("catch_id", args[0].getInt("catch_id"));
            commentArgs.putLong("offset", 0);
            // Asks for only commentLimit comments from offset 0. The page info's remain count
            // tells onDataLoaded whether more comments exist.
            commentArgs.putInt("count", CatchViewFragment.commentLimit);
            // This runs even when the catch fetch failed. Slot 3 is only read when slot 0 is set.
            data[3] = ((ApiClient)data[2]).getCommentList(commentArgs);

            return data;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clearing loadTask here and in deliverResult keeps a non-null loadTask meaning that a
            // load is still in progress.
            CatchViewFragment.this.loadTask = null;
        }

        protected void deliverResult(Object[] results) {
            CatchViewFragment.this.onDataLoaded(results);
            CatchViewFragment.this.loadTask = null;
        }
    };

    /**
     * The contract the host activity must fulfil. onAttach casts the context to this type, so
     * every host must implement all of these methods.
     */
    public interface CatchViewListener
    {
        /**
         * Callback function for when a catch is starting to be loaded.
         *
         * @param target The CatchViewFragment that started the load.
         */
        void onLoadStarted(CatchViewFragment target);

        /**
         * Callback function for when a catch has finished loading.
         *
         * @param target The CatchViewFragment that loaded the catch.
         */
        void onLoadFinished(CatchViewFragment target);

        /**
         * Callback function for when a comment should be added to a catch.
         *
         * @param target The CatchViewFragment the comment is to be added to.
         * @param catchId The API id of the catch to add the comment to.
         */
        void onAddComment(CatchViewFragment target, long catchId);

        /**
         * Callback function for when a link to a catch's comment list is
         * requested.
         *
         * @param target The CatchViewFragment to request the catch's comment
         *               list for.
         * @param catchId The API id of the catch to view the comments for.
         */
        void onShowComments(CatchViewFragment target, long catchId);

        /**
         * Callback function for when a link to the angler's information is
         * requested.
         *
         * @param target The CatchViewFragment that the catch is in.
         * @param item The Catch whose angler to view.
         */
        void onShowAngler(CatchViewFragment target, ApiClient.Catch item);

        /**
         * Callback function for when a link to a larger view of a catch map is
         * requested.
         *
         * @param target The CatchViewFragment to view full size.
         * @param item The Catch whose map location to view.
         */
        void onShowMap(CatchViewFragment target, ApiClient.Catch item);

        /**
         * Callback function for when a link to a larger version of the catch
         * image is requested.
         *
         * @param target The CatchViewFragment to view full size.
         * @param item The Catch whose image to view.
         */
        void onShowImage(CatchViewFragment target, ApiClient.Catch item);

        /**
         * Callback function for when a catch is being shared.
         *
         * @param target The CatchViewFragment that the catch is in.
         * @param item The ApiClient.Catch to share.
         */
        void onShare(CatchViewFragment target, ApiClient.Catch item);
    };

    /**
     * Page size of comments fetched and shown inline. addComment also uses it as the cap on
     * visible comment rows.
     */
    private static int commentLimit = 5;
    private CatchViewListener listener;
    private long sessionId;
    private long catchId;
    private ApiClient.Catch catchData;
    /**
     * Holds the comments shown inline: the fetched first page plus any added through addComment.
     */
    private ArrayList<ApiClient.Comment> comments;
    private boolean showAnglerLink;
    private ApiClient.BigMatchUser bigMatchUser;
    private CatchLoadTask loadTask;
    /**
     * True when the server reported comments beyond the fetched page, or after addComment goes
     * past commentLimit. It controls the see-more row and whether tapping the comments container
     * opens the full list.
     */
    private boolean commentsOverflow;
    private boolean useSquareView;
    /**
     * Unit preference read from the "weight" pref. It is passed to getWeight and getWindSpeed, and
     * 0 makes the wind speed use the miles abbreviation, while any other value uses kilometres.
     */
    private int weightOption;


    /**
     * Creates a new instance of CatchViewFragment, initialized with the
     * given parameters.
     *
     * @param sessionId The API id of the session that catch belongs to.
     * @param catchId The API id of the catch to view initially.
     * @param showAnglerLink Whether a link to the angler's information should appear.
     * @param useSquareView Whether the fragment should be sized to use its containing view or
     *                      limited to a square size.
     */
    public static CatchViewFragment newInstance(long sessionId, long catchId,
        boolean showAnglerLink, boolean useSquareView)
    {
        // onCreate reads these arguments back. The key names must match the ones used there.
        CatchViewFragment result = new CatchViewFragment();

        Bundle args = new Bundle();
        args.putLong("session_id", sessionId);
        args.putLong("catch_id", catchId);
        args.putBoolean("show_angler_link", showAnglerLink);
        args.putBoolean("use_square_view", useSquareView);

        result.setArguments(args);

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves everything bindViews needs, so onCreateView can rebind after recreation without a
        // network fetch.
        super.onSaveInstanceState(outState);

        // Save the important info for re-creating the view.
        outState.putLong("session_id", sessionId);
        outState.putLong("catch_id", catchId);
        outState.putParcelable("catch", catchData);
        outState.putSerializable("comments", comments);
        outState.putBoolean("show_angler_link", showAnglerLink);
        outState.putSerializable("big_match_user", bigMatchUser);
        outState.putBoolean("comments_overflow", commentsOverflow);
        outState.putBoolean("use_square_view", useSquareView);
        outState.putInt("weight_option", weightOption);
    }

    /**
     * Prepares the fragment for loading of the specified catch.
     */
    private void startLoading()
    {
        // The catch id is narrowed to int because fetchCatch reads it with getInt. listener must
        // already be set by onAttach.
        Bundle args = new Bundle();
        args.putLong("session_id", sessionId);
        args.putInt("catch_id", (int)catchId);
        args.putBoolean("show_angler_link", showAnglerLink);

        // The host is told before execute, so onLoadStarted always comes before the matching
        // onLoadFinished from onDataLoaded or onDestroy.
        listener.onLoadStarted(this);

        loadTask = new CatchLoadTask();
        loadTask.execute(args);
    }

    /**
     * Loads data for the catch with the specified id, which is part of
     * the session with the specified id.
     *
     * @param sessionId the API id of the session the catch belongs to.
     * @param catchId the API id of the catch to display.
     * @param showAnglerLink whether or not to show the additional fields linking to
     *                       angler information.
     */
    public void loadCatch(long sessionId, long catchId, boolean showAnglerLink)
    {
        // catchData must already exist, so this can only be called after onCreate.
        this.sessionId = sessionId;
        this.catchId = catchId;
        this.catchData.setId(0);    // Force a reload even if id is valid.
        this.showAnglerLink = showAnglerLink;

        // Fetch the catch.
        startLoading();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Removes the title and sets the rounded background. These only matter when the fragment
        // is shown as a dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded);

        return dialog;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize member variables.
        showAnglerLink = false;
        // Zero ids mean no catch. onResume starts the first load when catchId is non-zero and
        // catchData's id is still 0.
        comments = new ArrayList<ApiClient.Comment>(10);
        catchData = new ApiClient.Catch();
        sessionId = 0;
        catchId = 0;
        bigMatchUser = null;
        commentsOverflow = false;
        useSquareView = false;
        // Kept so onResume can tell whether the unit preference changed while the fragment was
        // paused.
        weightOption = AppHelper.getIntPref(getActivity(), "weight", 0);

        // Get the arguments that were given.
        Bundle args = getArguments();
        if (args != null) {
            showAnglerLink = args.getBoolean("show_angler_link");
            sessionId = args.getLong("session_id");
            catchId = args.getLong("catch_id");
            useSquareView = args.getBoolean("use_square_view");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        // use_square_view is read before inflating because it chooses between the two layouts.
        if (savedInstanceState != null) {
            useSquareView = savedInstanceState.getBoolean("use_square_view");
        }

        // Create the main view.
        RelativeLayout view = new RelativeLayout(getActivity());
        // The catch layout and the splash overlay both go into the same RelativeLayout. The splash
        // stays on top until splash_layout is set to GONE after a bind.
        inflater.inflate(useSquareView ? R.layout.fragment_catch_view_square : R.layout.fragment_catch_view, view, true);
        inflater.inflate(R.layout.splash, view, true);

        // Attach the click functionality.
        view.findViewById(R.id.layout_comments_container).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // If there are more comments to view, display the comment list.
                    if (commentsOverflow) {
                        // Opens the full comment list only when the server reported more comments.
                        // Otherwise taps on the container are ignored.
                        listener.onShowComments(CatchViewFragment.this, catchId);
                    }
                }
            }
        );

        // The add button may be missing from a layout, hence the null check. bindViews decides
        // when it becomes visible.
        Button addButton = (Button)view.findViewById(R.id.add_button);
        if (addButton != null) {
            AppHelper.applyEdoFont(getActivity(), addButton);
            addButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        requestComment();
                    }
                });
        }

        // Options need to be created when this dialog is active.
        setHasOptionsMenu(true);

        // See if there is a saved catch to restore.
        if (savedInstanceState != null) {
            // Restore the catch and display it.
            catchData =
                (ApiClient.Catch)savedInstanceState.getParcelable("catch");
            // A restored catch has a non-zero id, so onResume will not start a reload.
            comments = (ArrayList<ApiClient.Comment>)savedInstanceState.getSerializable("comments");
            showAnglerLink = savedInstanceState.getBoolean("show_angler_link");
            sessionId = savedInstanceState.getLong("session_id");
            catchId = savedInstanceState.getLong("catch_id");
            bigMatchUser =
                (ApiClient.BigMatchUser)savedInstanceState.getSerializable("big_match_user");
            commentsOverflow = savedInstanceState.getBoolean("comments_overflow");
            weightOption = savedInstanceState.getInt("weight_option");
            // The map fragment is not added again on this path because the child fragment manager
            // restores it under the "map" tag, which bindViews looks up.
            bindViews(view);
            view.findViewById(R.id.splash_layout).setVisibility(View.GONE);
        }
        else {
            // Create the map fragment programmatically.
            FragmentTransaction transaction =
                getChildFragmentManager().beginTransaction();
            // Adds the map with default options under the "map" tag. bindViews finds it by that
            // tag once data arrives.
            GoogleMapOptions options = new GoogleMapOptions();
            transaction.add(R.id.map_container,
                SupportMapFragment.newInstance(options), "map");
            transaction.commit();
        }

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Make sure that we are hosted by an activity implementing the
        // listener.
        try {
            // Fails fast with a clear message when the host activity does not implement the
            // listener, since every action depends on it.
            listener = (CatchViewListener)context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                " must implement " + CatchViewListener.class.getName());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.DialogFragment#onResume()
     */
    @Override
    public void onResume()
    {
        // Reload the catch if we need to.
        if (catchId != 0 && this.catchData.getId() == 0 && loadTask == null) {
            // Example: newInstance(3, 42, ...) sets catchId to 42 while catchData's id is 0, so
            // the load starts. loadCatch resets the id to 0 so this condition holds again.
            startLoading();
        }

        // If this is in a dialog, then set the width and height of the dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // getDialog will only return non-null if this fragment is in a
            // dialog.
            WindowManager.LayoutParams params =
                dialog.getWindow().getAttributes();

            Resources res = getResources();
            // The dialog is always sized from the square dimensions, whatever useSquareView is.
            params.width = res.getDimensionPixelSize(R.dimen.catch_view_square_width);
            params.height = res.getDimensionPixelSize(R.dimen.catch_view_square_height);

            dialog.getWindow().setAttributes(params);
        }

        // If the weight option has changed then rebind the views.
        int newWeightOption = AppHelper.getIntPref(getActivity(), "weight", 0);
        // Rebinds so that weight and wind speed show the new units. bindViews does nothing if no
        // catch is loaded yet.
        if (newWeightOption != weightOption) {
            weightOption = newWeightOption;
            ViewGroup view = (ViewGroup)getView();
            bindViews(view);
        }

        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Configure the display of the icon when the menu appears.
        MenuItem add = menu.findItem(R.id.action_new_comment);
        // onDataLoaded invalidates the options menu, so this runs again once a catch has loaded
        // and can enable these items.
        add.setVisible(canAddComment());

        MenuItem share = menu.findItem(R.id.action_share);
        share.setVisible(canShare());

        super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu,
     * android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Configure the menu for catch view actions.
        inflater.inflate(R.menu.fragment_catch_view, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem
     * )
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar actions.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_new_comment:
                // Checked again in case the menu state is older than the current data.
                if (canAddComment()) {
                    requestComment();
                }
                break;

            case R.id.action_share:
                if (canShare()) {
                    listener.onShare(this, catchData);
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Determines if this object is managing catch data.
     */
    public boolean hasCatch()
    {
        return catchData.getId() != 0;
    }

    /**
     * Determines if the layout will include a button allowing the user to add a comment
     * for the currently loaded catch.
     */
    private boolean canAddComment()
    {
        // Adding a comment needs a session id, a loaded catch and hasFlagOne being false. canShare
        // below drops the session requirement.
        return sessionId != 0 && catchData.getId() != 0 && !catchData.hasFlagOne();
    }

    /**
     * Determines if the layout will include a button allowing the user to share the
     * currently loaded catch.
     */
    private boolean canShare()
    {
        return catchData.getId() != 0 && !catchData.hasFlagOne();
    }

    /**
     * Prepares to asynchronously add a comment for the catch.
     */
    private void requestComment()
    {
        listener.onAddComment(this, catchData.getId());
    }

    /**
     * Passes the specified data to the appropriate views to display.
     *
     * @param data A set of four Objects: an ApiClient.Catch for the
     *             catch; an ApiClient.BigMatchUser for the angler (optional);
     *             an ApiClient to use for communication (required on error);
     *             an object returned by ApiClient.getCommentList() (optional).
     */
    protected void onDataLoaded(Object[] data)
    {
        // A non-null slot 0 means success. Otherwise the error comes from the client in slot 2 if
        // there is one, or a generic message is shown. onLoadFinished is called in all three
        // cases.
        if (data[0] != null) {
            catchData = (ApiClient.Catch)data[0];
            // The comments and the page info are both parsed from the same raw response in slot 3.
            comments = ApiClient.Comment.parseList((JSONObject)data[3]);
            // Example: 12 comments on the server and 5 fetched gives remain 7, which sets
            // commentsOverflow to true and adds the see-more row.
            commentsOverflow =
                (ApiClient.Comment.parsePageInfo((JSONObject)data[3]).getLong("remain")
                    != 0);

            // Fetch the user's angler details, if it was found.
            bigMatchUser = null;
            if (data[1] != null) {
                bigMatchUser = (ApiClient.BigMatchUser)data[1];
            }

            // Display the catch data. If the view is gone, as on the back stack, the id is cleared
            // so that onResume loads the catch again for the next view.
            ViewGroup parent = (ViewGroup)getView();
            if (parent != null) {
                bindViews(parent);
                // The splash is hidden only after a successful load. On error the activity is
                // finished through showDialogAndFinish instead.
                parent.findViewById(R.id.splash_layout).setVisibility(View.GONE);
            } else {
                catchData.setId(0);
            }

            // Update the menu display.
            getActivity().supportInvalidateOptionsMenu();
        }
        else if (data[2] != null) {
            // If something went wrong with the load then show an error and abort.
            AppHelper.showDialogAndFinish(getActivity(), getString(R.string.title_problem),
                ((ApiClient)data[2]).getLastError(), true);
        }
        else {
            // If someone forgot to send an error object, then produce a generic error.
            AppHelper.showDialogAndFinish(getActivity(), getString(R.string.title_problem),
                "Internal Error", true);
        }

        listener.onLoadFinished(this);
    }

    /**
     * The label's layout text is the format pattern, so it must contain the placeholder. It is kept
     * in the tag, so binding another catch formats the pattern again.
     */
    private static void formatLabel(TextView label, String value)
    {
        if (label.getTag() == null) label.setTag(label.getText().toString());
        label.setText(String.format((String)label.getTag(), value));
    }

    /**
     * Sets all the views that are part of the catch to contain the appropriate data.
     */
    private void bindViews(ViewGroup parent)
    {
        // Does nothing while no catch is loaded (id 0), so calls from onResume before the data
        // arrives leave the views unchanged.
        if (catchData.getId() != 0) {
            byte[] imageBytes = catchData.getImageData();
            // The image bytes are decoded on the UI thread every time the views are bound.
            Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0,
                imageBytes.length);

            View imageView = parent.findViewById(R.id.image);
            ((ImageView)imageView).setImageBitmap(image);
            imageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onShowImage(CatchViewFragment.this, catchData);
                        }
                    }
                });

            // Load the description.
            TextView label = (TextView)parent.findViewById(R.id.label_description);
            AppHelper.applyEdoFont(label.getContext(), label);
            label.setText(catchData.getDescription());

            // Load the weight and bait.
            String bait = catchData.getBait();
            String none = getString(R.string.none_given);
            label = (TextView)parent.findViewById(R.id.label_weight_bait);
            AppHelper.applyAllerFont(label.getContext(), label);
            // Weight is formatted in the weightOption units, and an empty bait string is shown as
            // the none_given text.
            label.setText(String.format(getString(R.string.label_weight_bait), catchData.getWeight(weightOption), (bait.length() == 0 ? none : bait)));

            // Load the venue.
            label = (TextView)parent.findViewById(R.id.label_venue);
            AppHelper.applyEdoFont(label.getContext(), label);
            label = (TextView)parent.findViewById(R.id.venue);
            AppHelper.applyAllerFont(label.getContext(), label);
            String venue = catchData.getWaterName();
            label.setText(venue.length() == 0 ? none : venue);

            // Load the peg/beat.
            label = (TextView)parent.findViewById(R.id.label_peg_beat);
            AppHelper.applyEdoFont(label.getContext(), label);
            label = (TextView)parent.findViewById(R.id.peg_beat);
            AppHelper.applyAllerFont(label.getContext(), label);
            String peg = catchData.getPeg();
            label.setText(peg.length() == 0 ? none : peg);

            // Load the notes.
            label = (TextView)parent.findViewById(R.id.label_notes);
            AppHelper.applyEdoFont(label.getContext(), label);
            label = (TextView)parent.findViewById(R.id.notes);
            AppHelper.applyAllerFont(label.getContext(), label);
            String notes = catchData.getNotes();
            label.setText(notes.length() == 0 ? none : notes);

            // Update the map.
            final SupportMapFragment map = (SupportMapFragment)getChildFragmentManager().findFragmentByTag("map");
            // The map callback runs asynchronously, possibly after bindViews returns. All gestures
            // are disabled, so a tap reaches the click listener, which asks the host for the
            // larger map.
            map.getMapAsync(
                new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.setOnMapClickListener(
                            new GoogleMap.OnMapClickListener() {
                                @Override
                                public void onMapClick(LatLng latLng) {
                                    listener.onShowMap(CatchViewFragment.this, catchData);
                                }
                        });

                        googleMap.getUiSettings().setAllGesturesEnabled(false);
                        googleMap.getUiSettings().setZoomControlsEnabled(false);

                        Marker pointOfCatch = googleMap.addMarker(
                            new MarkerOptions().position(
                                new LatLng(catchData.getLat(), catchData.getLng())));
                        // Centres the camera on the catch marker at zoom level 10.
                        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(
                            pointOfCatch.getPosition(), 10);
                        googleMap.moveCamera(camera);
                    }
                });
            label = (TextView)parent.findViewById(R.id.label_location);
            AppHelper.applyAllerFont(label.getContext(), label);
            formatLabel(label, catchData.getLocation());

            // Update the weather.
            byte[] weatherBytes = catchData.getWeatherImageData();
            Bitmap weather = BitmapFactory.decodeByteArray(weatherBytes, 0,
                weatherBytes.length);
            ImageView imageLabel = (ImageView)parent.findViewById(R.id.weather_image);
            imageLabel.setImageBitmap(weather);

            // Fill in the weather summary.
            label = (TextView)parent.findViewById(R.id.label_weather);
            AppHelper.applyEdoFont(label.getContext(), label);
            label = (TextView)parent.findViewById(R.id.weather_summary);
            AppHelper.applyAllerFont(label.getContext(), label);
            label.setText(catchData.getWeatherSummary());
            label = (TextView)parent.findViewById(R.id.weather_wind_speed);
            AppHelper.applyAllerFont(label.getContext(), label);
            String windSpeed = catchData.getWindSpeed(weightOption);
            String windSpeedWithUnits;
            // "-" marks a missing wind speed, which is shown without units. Example: "12" with
            // weightOption 0 becomes "12" followed by the miles abbreviation.
            if (windSpeed.compareTo("-") != 0) {
                windSpeedWithUnits = String.format("%s%s", windSpeed,
                    (weightOption == 0 ? getString(R.string.miles_abbrv) :
                     getString(R.string.kilometres_abbrv)));
            }
            else {
                windSpeedWithUnits = windSpeed;
            }
            label.setText(String.format(getString(R.string.weather_wind_speed), windSpeedWithUnits));
            label = (TextView)parent.findViewById(R.id.weather_wind_direction);
            AppHelper.applyAllerFont(label.getContext(), label);
            formatLabel(label, catchData.getWindDir());
            String temp = catchData.getTempC();
            // Both temperatures are shown only when both are present. Example: Celsius "14" and
            // Fahrenheit "57" give "14C (57F)". Otherwise the Celsius value or "-" is shown alone.
            if (temp.compareTo("-") != 0) {
                String fTemp = catchData.getTempF();
                if (fTemp.compareTo("-") != 0) {
                    temp = String.format("%sC (%sF)", temp, fTemp);
                }
            }
            label = (TextView)parent.findViewById(R.id.weather_temp);
            AppHelper.applyAllerFont(label.getContext(), label);
            formatLabel(label, temp);

            // Fill in the pressure graph.
            View pressureImage = parent.findViewById(R.id.pressure_graph_image);
            byte[] pressureBytes = catchData.getPressureImageData();
            // The pressure graph is optional, and its view is hidden when the catch has no graph
            // bytes.
            if (pressureBytes != null) {
                pressureImage.setVisibility(View.VISIBLE);
                Bitmap graph = BitmapFactory.decodeByteArray(pressureBytes, 0,
                    pressureBytes.length);
                ((ImageView)pressureImage).setImageBitmap(graph);
            }
            else {
                pressureImage.setVisibility(View.GONE);
            }

            // Display the date/time.
            label = (TextView)parent.findViewById(R.id.label_date_time);
            AppHelper.applyEdoFont(label.getContext(), label);
            label = (TextView)parent.findViewById(R.id.date_time);
            AppHelper.applyAllerFont(label.getContext(), label);
            label.setText(catchData.formatLocalTime("caught", Boolean.valueOf(true)));

            // Configure the angler data.
            View showMore = parent.findViewById(R.id.label_show_more);
            AppHelper.applyEdoFont(showMore.getContext(), showMore);
            // bigMatchUser is only set when the angler link was requested at load time and the
            // lookup found an entry.
            if (bigMatchUser != null) {
                showMore.setVisibility(View.VISIBLE);

                BigMatchFragment.bindRow(getActivity(),
                    (ViewGroup)parent.findViewById(R.id.angler_panel),
                    0, bigMatchUser, weightOption);

                parent.findViewById(R.id.angler_panel_container).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            listener.onShowAngler(CatchViewFragment.this, catchData);
                        }
                    });
            }
            else {
                showMore.setVisibility(View.GONE);
                parent.findViewById(R.id.angler_panel_container).setVisibility(View.GONE);
            }

            // Configure the comment data.
            if (comments.size() != 0) {
                parent.findViewById(R.id.layout_comments_container).setVisibility(View.VISIBLE);
                ViewGroup commentParent = (ViewGroup)parent.findViewById(R.id.layout_comments);
                ApiClient.Comment.showComments(getActivity(), comments, commentParent, -1, true);
                if (commentsOverflow) {
                    ApiClient.Comment.addSeeMore(parent.getContext(), commentParent);
                }
            }
            else {
                parent.findViewById(R.id.layout_comments_container).setVisibility(View.GONE);
            }

            // Register the button to add a comment with this dialog.
            Button addButton = (Button)parent.findViewById(R.id.add_button);
            // The add button is only made visible in dialog mode when canAddComment holds. This
            // method never hides it.
            if (this.getDialog() != null && addButton != null &&
                this.canAddComment()) {
                addButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // If a load is still running, the host is told it finished so that its onLoadStarted is
        // balanced. The task is then cancelled with interruption, and onCancelled clears loadTask.
        if (loadTask != null && !loadTask.isCancelled()) {
            listener.onLoadFinished(this);
            loadTask.cancel(true);
        }

        System.gc();

        super.onDestroy();
    }

    /**
     * The view must already exist. Example: with 5 comments shown, a sixth makes the size 6, which
     * is greater than 5. commentsOverflow is then set, the row at index 4 is removed, a see-more
     * row is appended, and then the new comment is shown.
     */
    public void addComment(ApiClient.Comment comment)
    {
        // Add to the list of comments.
        comments.add(comment);

        // Add the comment to the view.
        ViewGroup target = (ViewGroup)getView().findViewById(R.id.layout_comments);
        if (comments.size() > commentLimit) {
            commentsOverflow = true;
            ApiClient.Comment.removeCommentAt(target, commentLimit - 1);
            ApiClient.Comment.addSeeMore(getActivity(), target);
        }

        ArrayList<ApiClient.Comment> newComment = new ArrayList<ApiClient.Comment>(1);
        newComment.add(comment);
        ApiClient.Comment.showComments(getActivity(), newComment, target, 0, false);

        // Shown here because the container was hidden if the catch had no comments before.
        getView().findViewById(R.id.layout_comments_container).setVisibility(View.VISIBLE);
    }
}
