package com.prilelix.fishing;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Activity for creating and updating a user profile.
 */
public class ProfileActivity extends BaseActivity implements
        CategoryPickerFragment.CategoryListener,
        CountryPickerDialogFragment.CountrySelectedListener {

    private String countryCode = "";            // The user's country code (used when saving to the server).
    private Uri imageUri = null;                // The user's thumbnail photo URI (saved in bundle).
    private AsyncTask currentTask;              // The currently running task (to be able to cancel it).

    @Override
    /**
     * Called before onStop to save the model data in the activity.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("country_code", countryCode);
        outState.putParcelable("image_uri", imageUri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standard_layout);

        AppHelper.addToolbar(this, (ViewGroup)findViewById(R.id.base_layout), 0);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.main_layout);
        inflater.inflate(R.layout.activity_profile, layout, true);
        inflater.inflate(R.layout.splash, layout, true);

        View view = findViewById(R.id.name);
        AppHelper.applyAllerFont(view.getContext(), view);
        view = findViewById(R.id.password);
        AppHelper.applyAllerFont(view.getContext(), view);
        view = findViewById(R.id.confirm_password);
        AppHelper.applyAllerFont(view.getContext(), view);
        view = findViewById(R.id.category);
        AppHelper.applyAllerFont(view.getContext(), view);
        view = findViewById(R.id.nationality);
        AppHelper.applyAllerFont(view.getContext(), view);
        view = findViewById(R.id.picture);
        AppHelper.applyAllerFont(view.getContext(), view);

        // Check for saved instance state
        if (savedInstanceState != null) {
            countryCode = savedInstanceState.getString("country_code");
            imageUri = (Uri)savedInstanceState.getParcelable("image_uri");
        }

        // Catch the button click on the category to show the category selector.
        Button btn = (Button)findViewById(R.id.category);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppHelper.hideKeyboard(ProfileActivity.this);
                CategoryPickerFragment fragment = new CategoryPickerFragment();
                fragment.show(getSupportFragmentManager(), "category");
            }
        });

        // Catch the button click on the nationality to show the country selector.
        btn = (Button)findViewById(R.id.nationality);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppHelper.hideKeyboard(ProfileActivity.this);
                CountryPickerDialogFragment fragment = CountryPickerDialogFragment
                        .newInstance(countryCode);
                fragment.show(getSupportFragmentManager(), "country");
            }
        });

        // Catch the click on the picture text to allow taking a picture or choosing one.
        TextView tv = (TextView)findViewById(R.id.picture);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppHelper.hideKeyboard(ProfileActivity.this);

                Context context = getApplicationContext();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (! AppHelper.isIntentAvailable(context, cameraIntent)) {
                    cameraIntent = null;
                }
                Intent choosePictureIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (! AppHelper.isIntentAvailable(context, choosePictureIntent)) {
                    choosePictureIntent = null;
                }
                if (cameraIntent != null && choosePictureIntent != null) {
                    showPhotoSourceDialog(cameraIntent, choosePictureIntent);
                } else {
                    if (cameraIntent != null) {
                        requestCameraCapture(cameraIntent);
                    } else {
                        startPickPhoto(choosePictureIntent);
                    }
                }
            }
        });

        // Show a progress dialog while checking if this user already has a profile on the server.
        Bundle params = new Bundle();
        params.putInt("session_id", AppHelper.getSessionId(this));
        currentTask = new LoadProfileTask();
        AppHelper.setProgressVisible(this, true);
        ((LoadProfileTask)currentTask).execute(params);
    }

    /**
     * Start an intent to choose a photo.
     *
     * @param intent The intent to start.
     */
    private void startPickPhoto(final Intent intent) {
        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                getString(R.string.alert_read_external_storage_rationale),
                3,
                new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                // Request code 2: picked photo.
                startActivityForResult(intent, 2);
            }

            @Override
            public void onPermissionDenied() {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentTask != null) {
            currentTask.cancel(true);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_help:
                AppHelper.openHelp(this);
                break;
            case R.id.action_about:
                AppHelper.openAbout(this);
                break;
            case R.id.action_submit:
                if (validateForm()) {
                    saveProfile();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Show a dialog to choose the source of the photo to use, either camera or gallery
     * picture.
     *
     * @param cameraIntent Intent to use for the camera photo source.
     * @param choosePictureIntent Intent to use for the gallery photo source.
     */
    private void showPhotoSourceDialog(final Intent cameraIntent,
                                       final Intent choosePictureIntent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence items[] = new CharSequence[2];
        items[0] = getString(R.string.take_photo);
        items[1] = getString(R.string.choose_photo);
        builder.setTitle(getString(R.string.take_or_choose_pic))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            requestCameraCapture(cameraIntent);
                        } else if (which == 1) {
                            startPickPhoto(choosePictureIntent);
                        }
                    }
                }
        );
        builder.create().show();
    }

    /**
     * Request the camera and external storage write permissions, then start the camera intent.
     */
    private void requestCameraCapture(final Intent intent) {
        requestPermission(Manifest.permission.CAMERA,
                getString(R.string.alert_camera_rationale),
                1,
                new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.alert_external_storage_rationale),
                        2,
                        new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        imageUri = AppHelper.createPhotoUri(ProfileActivity.this);
                        if (imageUri != null) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            // Request code 1: camera photo.
                            startActivityForResult(intent, 1);
                        }
                    }

                    @Override
                    public void onPermissionDenied() {

                    }
                });
            }

            @Override
            public void onPermissionDenied() {

            }
        });
    }

    /**
     * Set the category button text.
     *
     * @param category The category string to display.
     */
    private void setCategoryText(String category) {
        Button btn = (Button)findViewById(R.id.category);
        btn.setText(category);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check if a returning photo (1: camera, 2: gallery).
        switch (requestCode) {
            case 1:
                onCameraResult(resultCode, data);
                break;
            case 2:
                onPickResult(resultCode, data);
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle the result from taking a photo with the camera.
     *
     * @param resultCode The result code from the camera.
     * @param data The intent containing URI if any.
     */
    private void onCameraResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            TextView tv = (TextView)findViewById(R.id.picture);
            tv.setText(getString(R.string.pic_taken));
            AppHelper.scanMediaFile(this, imageUri);
        } else {
            // No photo was taken, so the empty file is not sent as the picture.
            imageUri = null;
        }
    }

    /**
     * Handle the result of choosing a picture from the gallery.
     *
     * @param resultCode The result code from the gallery.
     * @param data The intent containing URI if any.
     */
    private void onPickResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            imageUri = data.getData();
            TextView tv = (TextView)findViewById(R.id.picture);
            tv.setText(getString(R.string.pic_selected));
        }
    }

    /**
     * Validate the name, password, and nationality information from the UI.
     *
     * @return true if valid as follows:
     *      non-empty name from the EditText name,
     *      if a password is given, at least 6 characters and a matching
     *      non-empty confirm password,
     *      non-empty country selected.
     */
    private boolean validateForm() {
        boolean result = true;

        EditText nameEdit = (EditText)findViewById(R.id.name);
        EditText pwdEdit = (EditText)findViewById(R.id.password);
        EditText confirmEdit = (EditText)findViewById(R.id.confirm_password);

        nameEdit.setError(null);
        pwdEdit.setError(null);
        confirmEdit.setError(null);


        String pwdVal = pwdEdit.getText().toString();
        String confirmVal;
        String nameVal = nameEdit.getText().toString();
        if (nameVal.isEmpty()) {
            result = false;
            nameEdit.setError(getString(R.string.error_name));
            nameEdit.requestFocus();
        } else {
            if (!TextUtils.isEmpty(pwdVal)) {
                confirmVal = confirmEdit.getText().toString();
                if (pwdVal.length() < 6) {
                    result = false;
                    pwdEdit.setError(getString(R.string.error_password));
                    pwdEdit.requestFocus();
                } else {
                    if (TextUtils.isEmpty(confirmVal)) {
                        result = false;
                        confirmEdit.setError(getString(R.string.error_password_confirm));
                        confirmEdit.requestFocus();
                    } else {
                        if (!TextUtils.equals(pwdVal, confirmVal)) {
                            result = false;
                            confirmEdit.setError(getString(R.string.error_password_mismatch));
                            confirmEdit.requestFocus();
                        }
                    }
                }
            }
            if (result) {
                Button btn = (Button)findViewById(R.id.nationality);
                CharSequence value = btn.getText();
                if (TextUtils.isEmpty(value)) {
                    result = false;
                    showErrorDialog(getString(R.string.title_error), getString(R.string.error_nationality));
                }
            }
        }

        return result;
    }

    /**
     * Show a problem error dialog.
     *
     * @param title The title of the message.
     * @param message The message to show.
     */
    private void showErrorDialog(String title, String message) {
        // show error dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Save the user profile to the server.
     */
    private void saveProfile() {
        // Create a bundle of parameters for saving.
        Bundle params = new Bundle();
        params.putInt("session_id", AppHelper.getSessionId(this));
        EditText pwdEdit = (EditText)findViewById(R.id.password);
        params.putString("password", pwdEdit.getText().toString());
        EditText nameEdit = (EditText)findViewById(R.id.name);
        params.putString("name", nameEdit.getText().toString());
        Button btn = (Button)findViewById(R.id.category);
        params.putString("category", btn.getText().toString());
        if (imageUri != null) {
            params.putString("image_uri", imageUri.toString());
        }
        params.putString("country_code", countryCode);

        // Show a progress dialog while saving.
        currentTask = new SaveProfileTask();
        AppHelper.setProgressVisible(this, true);
        ((SaveProfileTask)currentTask).execute(params);
    }

    /**
     * Handle the save profile server call result.
     *
     * @param results The result of the save profile server call.
     *                The first item is a ProfileUpdateResponse.
     *                The second item is an ApiClient containing errors if any.
     */
    private void onSaveResult(Object[] results) {
        AppHelper.setProgressVisible(this, false);

        if (results[0] != null) {
            // Set the result of the activity to indicate updated profile data.
            setResult(RESULT_OK);

            // The new password is not kept on the device, as at sign-in.
            HashMap<String, Object> map = new HashMap<>(1);
            map.put("login_pwd", "");
            map.put("profile_thumb_image_data",
                    ((ApiClient.ProfileUpdateResponse)results[0]).getThumbImageData());
            AppHelper.savePreferences(this, map);

            finish();
        } else {
            if (results[1] != null) {
                showErrorDialog(getString(R.string.title_problem),
                        ((ApiClient)results[1]).getLastError());
            } else {
                showErrorDialog(getString(R.string.title_problem), "Internal Error");
            }
        }
    }

    /**
     * Handle the get profile server call result.
     *
     * @param results The result of the get profile server call.
     *                The first item is a UserProfile.
     *                The second item is an ApiClient containing errors if any.
     */
    private void onLoadResult(Object[] results) {
        AppHelper.setProgressVisible(this, false);

        if (results[0] != null) {
            EditText nameEdit = (EditText)findViewById(R.id.name);
            nameEdit.setText(((ApiClient.UserProfile)results[0]).getFullName());
            Button btn = (Button)findViewById(R.id.category);
            btn.setText(((ApiClient.UserProfile)results[0]).getCategory());
            countryCode = ((ApiClient.UserProfile)results[0]).getCountryCode();
            Resources res = getResources();
            String[] countryNames = res.getStringArray(R.array.country_names);
            String[] countryKeys = res.getStringArray(R.array.country_keys);
            if (! countryCode.isEmpty()) {
                int countryIndex = Arrays.asList(countryKeys).indexOf(countryCode);
                if (countryIndex != -1) {
                    btn = (Button)findViewById(R.id.nationality);
                    btn.setText(countryNames[countryIndex]);
                }
            }
            findViewById(R.id.splash_layout).setVisibility(View.GONE);
        } else {
            if (results[1] != null) {
                showErrorDialog(getString(R.string.title_problem),
                        ((ApiClient)results[1]).getLastError());
            } else {
                showErrorDialog(getString(R.string.title_problem), "Internal Error");
            }
        }
    }

    @Override
    public void onCountrySelected(DialogFragment dialog, String countryName, String countryCode) {
        this.countryCode = countryCode;

        // Set the country button text.
        Button btn = (Button)findViewById(R.id.nationality);
        btn.setText(countryName);
    }

    @Override
    public void onCategorySelected(String category) {
        setCategoryText(category);
    }

    /**
     * Load the user's profile from the server.
     */
    private class LoadProfileTask extends AsyncTask<Bundle, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Bundle... args) {
            return fetchProfile(args);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            deliverResult(result);
        }

        /**
         * Call the server to get the profile information given the user.
         *
         * @param params Parameters to use to call the server.
         * @return The result of the call, including a profile and/or errors.
         */
        protected Object[] fetchProfile(Bundle... params) {
            // Call the server to get the user's profile.
            // The results array contains a result or an error.
            Object[] results = { null, new ApiClient() };
            try {
                results[0] = ((ApiClient)results[1]).getUserProfile(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        /**
         * Pass the results of this task to the activity for notification.
         *
         * @param results A result object containing either a success or an error.
         */
        protected void deliverResult(Object[] results) {
            currentTask = null;

            onLoadResult(results);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            currentTask = null;
        }
    }

    /**
     * Save the user's profile to the server.
     */
    private class SaveProfileTask extends AsyncTask<Bundle, Void, Object[]> {

        @Override
        protected Object[] doInBackground(Bundle... args) {
            return submitProfile(args);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            deliverResult(result);
        }

        /**
         * Call the server to update the profile information of the user.
         *
         * @param params Parameters to use to call the server.
         * @return The result of the call, including a profile image result and/or errors.
         */
        protected Object[] submitProfile(Bundle... params) {
            // Call the server to update the user's profile.
            // The results array contains a result or an error.
            Object[] results = { null, new ApiClient() };
            try {
                results[0] = ((ApiClient) results[1]).updateProfile(ProfileActivity.this, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        /**
         * Pass the results of this task to the activity for notification.
         *
         * @param results A result object containing either a success or an error.
         */
        protected void deliverResult(Object[] results) {
            currentTask = null;

            onSaveResult(results);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            currentTask = null;
        }
    }
}
