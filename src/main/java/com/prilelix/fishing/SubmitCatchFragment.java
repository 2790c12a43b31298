/*
 * Collects a fish catch in a form (photo, species, weight, bait, location, optional date and
 * notes) and posts it in the background. The host activity is cast to SubmitCatchListener in
 * onAttach and runs the pickers for weight, date, location and photo. It feeds the results back
 * through setWeight, setCatchTime, setLocation, onPictureTaken and restoreCatch. Form state lives
 * in fields that are saved and restored through the instance-state Bundle. The submit menu item
 * validates the form and starts a SubmitTask; its result either resets the form and reports the
 * catch id, or shows the client's last error.
 */
package com.prilelix.fishing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SubmitCatchFragment extends Fragment
{
    /**
     * The host activity implements this. Each pick callback receives this fragment so the host can
     * call the matching setter back when picking ends.
     */
    public interface SubmitCatchListener
    {
        void onPickWeight(SubmitCatchFragment fragment, int weight, int weightOption);
        void onPickDate(SubmitCatchFragment fragment, long currentDate);
        void onCatchSubmitted(SubmitCatchFragment fragment, long catchId, boolean forShare);
        void onChoosePhoto(SubmitCatchFragment fragment, Intent selectPicIntent);
        void onTakePhoto(SubmitCatchFragment fragment, Intent takePhotoIntent);
        void onPickLocation(SubmitCatchFragment fragment, LatLng centre, String title, int mode, boolean showMarker, boolean allowPlaces, int areaId, LatLng markerPos);
    }

    /**
     * Catch date in epoch milliseconds. 0 means no date chosen, which validateInput rejects only
     * for private catches.
     */
    private long catchTime = 0;
    private SubmitCatchListener listener;
    /**
     * URI of the chosen or taken picture. Null or empty means no picture, which blocks submission.
     */
    private String imageUri = null;
    /**
     * 0 means no weight has been picked yet and fails validation. weightOption is passed with it
     * to the picker and to ApiClient.buildRangeString.
     */
    private int weight = 0;
    private int weightOption = 0;
    private LatLng location;
    /**
     * True when the catch came from restoreCatch rather than a fresh photo. It makes the form show
     * the date and location rows and sends catchTime as the caught date.
     */
    private boolean isPrivateCatch = false;
    private boolean doNotShare = false;
    /**
     * Submit tasks still running. It is locked on itself in submitCatch, removeTask and
     * isSubmitting, so a second submit is refused while one is in flight.
     */
    private ArrayList<AsyncTask> submitTasks = new ArrayList<>();
    /**
     * Whether the block of optional fields is expanded.
     */
    private boolean showMore = false;

    public static SubmitCatchFragment newInstance(){
        return new SubmitCatchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The stored weight preference gives the default option; a saved state below overrides it.
        weightOption = AppHelper.getIntPref(getActivity(), "weight", 0);

        if(savedInstanceState != null){
            catchTime = savedInstanceState.getLong("catch_time");
            // image_uri and location are written only when set, so if a key is absent the field
            // stays null.
            if(savedInstanceState.containsKey("image_uri")){
                imageUri = savedInstanceState.getString("image_uri");
            }
            if(savedInstanceState.containsKey("location")){
                double[] pos = savedInstanceState.getDoubleArray("location");
                // The location is stored as a two-element array: latitude, then longitude.
                location = new LatLng(pos[0], pos[1]);
            }
            weight = savedInstanceState.getInt("weight");
            weightOption = savedInstanceState.getInt("weight_option");
            isPrivateCatch = savedInstanceState.getBoolean("is_private_catch");
            doNotShare = savedInstanceState.getBoolean("do_not_share");
            showMore = savedInstanceState.getBoolean("show_more");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The form is inflated into a new RelativeLayout wrapper, which becomes the fragment's
        // root view and is later cast to ViewGroup.
        ViewGroup layout = new RelativeLayout(getActivity());
        inflater.inflate(R.layout.fragment_submit_catch, layout, true);

        // Date and location rows start hidden; only showPicSelected makes them visible.
        layout.findViewById(R.id.date_wrapper).setVisibility(View.GONE);
        layout.findViewById(R.id.location_wrapper).setVisibility(View.GONE);

        setDoNotShareText(layout, doNotShare);


        // INVISIBLE rather than GONE keeps the progress view's space in the layout. SubmitTask
        // toggles it.
        layout.findViewById(R.id.progress).setVisibility(View.INVISIBLE);


        Context context = layout.getContext();

        AppHelper.applyEdoFont(context, layout.findViewById(R.id.species));
        AppHelper.applyEdoFont(context, layout.findViewById(R.id.bait));
        AppHelper.applyEdoFont(context, layout.findViewById(R.id.notes));
        AppHelper.applyEdoFont(context, layout.findViewById(R.id.peg));
        AppHelper.applyEdoFont(context, layout.findViewById(R.id.venue));
        AppHelper.applyEdoFont(context, layout.findViewById(R.id.picture));
        AppHelper.applyEdoFont(context, layout.findViewById(R.id.weight));
        AppHelper.applyEdoFont(context, layout.findViewById(R.id.extra));
        AppHelper.applyEdoFont(context, layout.findViewById(R.id.do_not_share));
        AppHelper.applyEdoFont(context, layout.findViewById(R.id.location));
        AppHelper.applyEdoFont(context, layout.findViewById(R.id.date));

        setExtraExpanded(layout, showMore);

        // Each tap flips the share flag and relabels the toggle.
        layout.findViewById(R.id.do_not_share).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(doNotShare){
                    doNotShare = false;
                } else {
                    doNotShare = true;
                }
                setDoNotShareText(getView(), doNotShare);
            }
        });

        layout.findViewById(R.id.extra).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppHelper.hideKeyboard(getActivity());

                if (showMore)
                {
                    showMore = false;
                }
                else
                {
                    showMore = true;
                }

                setExtraExpanded((ViewGroup) getView(), showMore);
            }
        });

        layout.findViewById(R.id.picture).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppHelper.hideKeyboard(getActivity());

                // Either intent may be null. With both present the user picks from a dialog;
                // otherwise the non-null one is used, and if the photo intent is null the choose
                // intent is passed as is.
                Intent takePhotoIntent = AppHelper.captureImageIntent(getActivity());
                Intent selectPicIntent = AppHelper.pickImageIntent(getActivity());

                if(takePhotoIntent != null && selectPicIntent != null){
                    showPhotoChooser(takePhotoIntent, selectPicIntent);
                } else if(takePhotoIntent != null){
                    listener.onTakePhoto(SubmitCatchFragment.this, takePhotoIntent);
                } else {
                    listener.onChoosePhoto(SubmitCatchFragment.this, selectPicIntent);
                }
            }
        });

        ((TextView)layout.findViewById(R.id.weight)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppHelper.hideKeyboard(getActivity());

                // The picker starts from the current weight and option, and reports back through
                // setWeight.
                listener.onPickWeight(SubmitCatchFragment.this, weight, weightOption);
            }
        });

        layout.findViewById(R.id.date).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppHelper.hideKeyboard(getActivity());

                listener.onPickDate(SubmitCatchFragment.this, catchTime);
            }
        });

        layout.findViewById(R.id.location).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppHelper.hideKeyboard(getActivity());

                // The host picker is centred on the current location, with an empty title, mode 1,
                // marker shown, places allowed and area id -1. The device location from AppHelper
                // is the marker position, and the answer comes back through setLocation.
                listener.onPickLocation(SubmitCatchFragment.this, location, "", 1, true, true, -1,
                        AppHelper.getLocation());
            }
        });

        // After recreation, the picture label and rows are rebuilt from the restored fields,
        // because the new view starts hidden. Private catches use showPicSelected and fresh photos
        // use showPicTaken.
        if (savedInstanceState != null && !TextUtils.isEmpty(imageUri))
        {
            if (isPrivateCatch)
            {
                showPicSelected(layout);
            }
            else
            {
                showPicTaken(layout);
            }
        }

        // Enables onCreateOptionsMenu so the submit action appears.
        setHasOptionsMenu(true);
        return layout;
    }


    /**
     * Shows or hides the optional-fields block and swaps the toggle label between less and more.
     */
    private void setExtraExpanded(ViewGroup containingView, boolean isExpanded){
        final View block = containingView.findViewById(R.id.extra_block);
        final TextView extraLabel = (TextView) containingView.findViewById(R.id.extra);

        if (isExpanded)
        {
            extraLabel.setText(R.string.less_info);

            block.setVisibility(View.VISIBLE);
        }
        else
        {
            extraLabel.setText(R.string.more_info);

            block.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (SubmitCatchListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + SubmitCatchListener.class.getName());
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // The host reference is dropped so the fragment does not keep the activity after
        // detaching.
        listener = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Hiding the fragment also closes the soft keyboard.
        if(hidden) {
            AppHelper.hideKeyboard(getActivity());
        }
    }

    /**
     * Searches the given view for the toggle, so it works on a freshly inflated layout before
     * getView returns it.
     */
    private void setDoNotShareText(View view, boolean doNotShare){
        TextView doNotShareLabel = (TextView)view.findViewById(R.id.do_not_share);
        doNotShareLabel.setText(doNotShare ? R.string.do_not_share : R.string.ok_to_share);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as onCreate. image_uri and location are skipped when unset, so
        // onCreate can detect them with containsKey.
        outState.putLong("catch_time", catchTime);
        if(!TextUtils.isEmpty(imageUri)){
            outState.putString("image_uri", imageUri);
        }
        if(location != null){
            outState.putDoubleArray("location", new double[]{location.latitude, location.longitude});
        }
        outState.putInt("weight", weight);
        outState.putInt("weight_option", weightOption);
        outState.putBoolean("is_private_catch", isPrivateCatch);
        outState.putBoolean("do_not_share", doNotShare);
        outState.putBoolean("show_more", showMore);
    }


    /**
     * Shows an alert whose OK button only closes it.
     */
    private void showAlert(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(message).setTitle(title);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_submit_catch, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Submit is handled here; other items go to the superclass.
        boolean result = true;
        switch(item.getItemId()){
            case R.id.action_submit:
                AppHelper.hideKeyboard(getActivity());
                // isSubmitting is checked first, so a tap while a task runs does nothing and shows
                // no validation errors.
                if(!isSubmitting() && validateInput()){
                    submitCatch();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Packs the form into a Bundle keyed by API field names and starts a SubmitTask with it. It
     * depends on validateInput having passed, because location is read without a null check.
     */
    private void submitCatch(){
        Bundle params = new Bundle();

        params.putInt("sessionId", AppHelper.getSessionId(getActivity()));
        EditText element = (EditText)getView().findViewById(R.id.species);
        params.putString("description", element.getText().toString());

        // The weight is sent as a range string built from the option and the value.
        String weightRange = ApiClient.buildRangeString(weightOption, weight);
        params.putString("weight", weightRange);

        element = (EditText)getView().findViewById(R.id.bait);
        params.putString("bait", element.getText().toString());

        element = (EditText)getView().findViewById(R.id.notes);
        params.putString("notes", element.getText().toString());

        params.putDouble("lat", location.latitude);
        params.putDouble("lng", location.longitude);
        // The location text field is sent empty; the position travels in lat and lng.
        params.putString("location", "");

        element = (EditText)getView().findViewById(R.id.peg);
        params.putString("peg", element.getText().toString());

        element = (EditText)getView().findViewById(R.id.venue);
        params.putString("waterName", element.getText().toString());

        // caught carries the chosen date only for private catches; fresh photos send 0.
        params.putLong("caught", isPrivateCatch ? catchTime : 0);

        params.putString("imageUri", imageUri);

        // doNotShare is added only when true, so otherwise the key is absent.
        if(doNotShare){
            params.putBoolean("doNotShare", doNotShare);
        }

        // The task is added to the list under the lock before execute, so isSubmitting sees it at
        // once.
        synchronized(submitTasks){
            SubmitTask task = new SubmitTask();
            submitTasks.add(task);
            task.execute(params);
        }
    }

    @Override
    public void onResume()
    {
        // A fresh photo with no location yet takes the current location from AppHelper on resume.
        // Private catches keep whatever location they have.
        if (!TextUtils.isEmpty(imageUri) && !isPrivateCatch && location == null)
        {
            location = AppHelper.getLocation();
        }

        super.onResume();
    }

    @Override
    public void onDestroy(){
        // Cancels each pending submit task, allowing interrupts and ignoring any exception. A
        // cancelled AsyncTask does not run onPostExecute, so no result reaches the destroyed view.
        for(AsyncTask task : submitTasks){
            try {
                task.cancel(true);
            } catch(Exception ex){

            }
        }
        System.gc();
        super.onDestroy();
    }

    /**
     * Removes a finished task under the same lock as isSubmitting, which allows a new submit to
     * start.
     */
    private void removeTask(AsyncTask task){
        synchronized(submitTasks){
            try {
                submitTasks.remove(task);
            } catch(Exception ex){

            }
        }
    }

    /**
     * The host calls this after the weight picker. The label shows the given text, and the field
     * keeps the numeric weight used for validation and the range string.
     */
    public void setWeight(String weightString, int weight, int wholeWeight)
    {
        TextView textview = (TextView) getView().findViewById(R.id.weight);
        textview.setText(weightString);
        this.weight = weight;
    }

    /**
     * The host calls this after the date picker to update both the label and the stored time.
     */
    public void setCatchTime(long currentDate)
    {
        showDate((ViewGroup) getView(), currentDate);
        catchTime = currentDate;
    }

    private void showDate(ViewGroup containingView, long time)
    {
        TextView dateLabel = (TextView) containingView.findViewById(R.id.date);

        // Formats the date in the default locale's medium style.
        dateLabel.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time)));
    }

    /**
     * True while any SubmitTask is still in the list; tasks leave it in onSubmitFinished.
     */
    private boolean isSubmitting(){
        synchronized(submitTasks){
            for(AsyncTask task : submitTasks){
                if(task instanceof SubmitTask){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks fields in a fixed order and stops at the first problem: picture, species, weight,
     * bait, location, then date for private catches. Text fields get an inline error and focus;
     * the rest raise an alert. Old inline errors are cleared first so a corrected field stops
     * showing its message.
     */
    private boolean validateInput(){
        EditText speciesCtrl = (EditText)getView().findViewById(R.id.species);
        speciesCtrl.setError(null);
        EditText baitCtrl = (EditText)getView().findViewById(R.id.bait);
        baitCtrl.setError(null);

        if(TextUtils.isEmpty(imageUri)){
            showAlert(getString(R.string.title_error), getString(R.string.error_pic));
            return false;
        }

        if(speciesCtrl.getText().toString().isEmpty()){
            speciesCtrl.setError(getString(R.string.error_species));
            speciesCtrl.requestFocus();
            return false;
        }

        if(weight == 0){
            showAlert(getString(R.string.title_error), getString(R.string.error_weight));
            return false;
        }

        if(baitCtrl.getText().toString().isEmpty()){
            baitCtrl.setError(getString(R.string.error_bait));
            baitCtrl.requestFocus();
            return false;
        }

        if(location == null){
            showAlert(getString(R.string.title_error), getString(R.string.error_location));
            return false;
        }

        // Only private catches need an explicit date, because a fresh photo is stamped with the
        // time it was taken.
        if(isPrivateCatch && catchTime == 0){
            showAlert(getString(R.string.title_error), getString(R.string.error_date));
            return false;
        }

        return true;
    }


    /**
     * results holds the response, then the ApiClient, as built in doInBackground. A null response
     * means failure, and the client's last error is shown.
     */
    private void onSubmitFinished(AsyncTask task, Object[] results){
        // Removing the task first ends the submitting state before the callback or alert runs.
        removeTask(task);

        if(results[0] != null){
            // The flags are read before resetForm clears them.
            boolean forShare = isPrivateCatch || doNotShare;
            // Success reset form
            resetForm();
            // The catch id is passed to the date-flag callback; forShare is true when the catch is
            // private or marked not to share.
            listener.onCatchSubmitted(this, ((ApiClient.SubmitCatchResponse) results[0]).getCatchId(), forShare);
        } else {
            // Failure show error
            showAlert(getString(R.string.title_problem), ((ApiClient)results[1]).getLastError());
        }
    }

    /**
     * Clears the catch fields and labels after a successful submit. location, weightOption and the
     * expanded state are kept, so the next catch starts with them.
     */
    private void resetForm(){
        catchTime = 0;
        weight = 0;
        isPrivateCatch = false;
        doNotShare = false;
        imageUri = null;

        View form = getView();

        ((TextView)form.findViewById(R.id.picture)).setText(getString(R.string.label_picture));
        ((EditText)form.findViewById(R.id.species)).setText("");
        ((TextView)form.findViewById(R.id.weight)).setText(getString(R.string.hint_weight));
        ((EditText)form.findViewById(R.id.bait)).setText("");
        ((TextView)form.findViewById(R.id.date)).setText("");
        form.findViewById(R.id.date_wrapper).setVisibility(View.GONE);
        ((TextView)form.findViewById(R.id.location)).setText("");
        form.findViewById(R.id.location_wrapper).setVisibility(View.GONE);
        ((EditText)form.findViewById(R.id.notes)).setText("");
        ((EditText)form.findViewById(R.id.peg)).setText("");
        ((EditText)form.findViewById(R.id.venue)).setText("");

        // Runs after doNotShare is cleared, so the toggle shows the ok-to-share text.
        setDoNotShareText(form, doNotShare);
    }


    /**
     * Item 0 is take photo and item 1 is choose photo, matching the order of the options array.
     */
    private void showPhotoChooser(final Intent takePhotoIntent, final Intent choosePhotoIntent){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] options = new String[] {getString(R.string.take_photo), getString(R.string.choose_photo)};
        builder.setTitle(getString(R.string.take_or_choose_pic))
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0){
                            listener.onTakePhoto(SubmitCatchFragment.this, takePhotoIntent);
                        } else if( which == 1){
                            listener.onChoosePhoto(SubmitCatchFragment.this, choosePhotoIntent);
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * The host calls this for a fresh photo. It marks the catch as not private, stamps the current
     * time, takes the device location, then hides the date and location rows.
     */
    public void onPictureTaken(String imageUri){
        this.imageUri = imageUri;
        catchTime = 0;
        isPrivateCatch = false;
        catchTime = new Date().getTime();
        location = AppHelper.getLocation();

        showPicTaken((ViewGroup) getView());
    }

    private void showPicTaken(ViewGroup layout)
    {
        layout.findViewById(R.id.date_wrapper).setVisibility(View.GONE);

        layout.findViewById(R.id.location_wrapper).setVisibility(View.GONE);

        ((TextView) layout.findViewById(R.id.picture)).setText(getString(R.string.pic_taken));
    }

    /**
     * Loads a picture chosen from storage as a private catch. catchTime arrives as a double and
     * the cast drops any fraction of a millisecond. If either latitude or longitude is 0, the
     * catch counts as having no location, so validation will ask for one.
     */
    public void restoreCatch(String imageUri, double catchTime, double lat, double lng)
    {
        this.imageUri = imageUri;
        this.catchTime = (long)catchTime;
        if(lat != 0 && lng != 0) {
            this.location = new LatLng(lat, lng);
        } else {
            this.location = null;
        }
        isPrivateCatch = true;

        showPicSelected((ViewGroup) getView());
    }

    private void showPicSelected(ViewGroup layout)
    {
        // The location row is shown only when there is a picture and the catch is private or has
        // no location. For example, a fresh photo with location null shows the row, while one with
        // a location hides it.
        boolean showSetLocation = !TextUtils.isEmpty(imageUri) && (isPrivateCatch || location == null);

        // With no date yet, the date label keeps its current text.
        if(catchTime != 0){
            showDate(layout, catchTime);
        }

        layout.findViewById(R.id.date_wrapper).setVisibility(View.VISIBLE);

        layout.findViewById(R.id.location_wrapper).setVisibility(showSetLocation ? View.VISIBLE : View.GONE);

        // An empty URI blanks the picture label.
        String pictureLabel = TextUtils.isEmpty(imageUri) ? "" : getString(R.string.pic_selected_for_diary);

        ((TextView) layout.findViewById(R.id.picture)).setText(pictureLabel);
    }

    /**
     * The host calls this after the location picker. The position is stored at once, and a
     * reverse-geocode request fills the location label with a place description. On error, the
     * label stays as it was and only the progress indicator is hidden.
     */
    public void setLocation(double lat, double lng)
    {
        location = new LatLng(lat, lng);

        AppHelper.setProgressVisible(getActivity(), true);

        final ApiClient apiClient = ApiClient.getInstance(getActivity());

        apiClient.reverseGeocode(AppHelper.getSessionId(getActivity()),
                location.latitude, location.longitude,
                new ApiClient.Callback(){

                    @Override
                    public void onError(Error error, int code) {
                        AppHelper.setProgressVisible(getActivity(), false);
                    }

                    @Override
                    public void onSuccess(ApiClient.JsonModel result) {
                        AppHelper.setProgressVisible(getActivity(), false);
                        ApiClient.GeocodeResult locationResult = (ApiClient.GeocodeResult)result;
                        // The form may have been left before the answer came.
                        if (getView() != null)
                            ((TextView) getView().findViewById(R.id.location)).setText(locationResult.getDescription());
                    }
                });
    }

    /**
     * Posts one catch off the main thread. onPreExecute starts the progress animation and
     * doInBackground calls ApiClient.submitCatch with the Bundle. onPostExecute passes the
     * response and client to onSubmitFinished, then stops the animation.
     */
    private class SubmitTask extends AsyncTask<Bundle, Void, Object[]> {

        @Override
        protected Object[] doInBackground(Bundle... postData) {
            // Each task creates its own client, so getLastError in onSubmitFinished reads that
            // client's error.
            ApiClient apiClient = new ApiClient();
            ApiClient.SubmitCatchResponse response = apiClient.submitCatch(getActivity(), postData[0]);
            return new Object[] {response, apiClient};
        }

        @Override
        protected void onPreExecute(){
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
            ((AnimationDrawable)getView().findViewById(R.id.progress_image).getBackground()).start();
        }

        @Override
        protected void onPostExecute(Object[] results){
            onSubmitFinished(this, results);
            ((AnimationDrawable)getView().findViewById(R.id.progress_image).getBackground()).stop();
            getView().findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        }
    }
}
