/*
 * Collects a new user's e-mail, name, password, category, country and optional photo. The pickers
 * and the photo flows report back through listener callbacks and onActivityResult, which set
 * countryCode, imageUri and the button labels. Submit validates the form, then a RegisterTask runs
 * the blocking ApiClient.register call away from the UI thread and passes its results to
 * onRegisterResult. On success the trimmed user id and the password go back to the caller with
 * RESULT_OK; on failure the client's last error is shown.
 */
package com.prilelix.fishing;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

/**
 * Activity for registering a new user: the profile fields plus the user id (e-mail).
 */
public class RegisterActivity extends BaseActivity implements
        CategoryPickerFragment.CategoryListener,
        CountryPickerDialogFragment.CountrySelectedListener {

    /**
     * Empty means no country has been chosen, and validateForm rejects it. Only onCountrySelected
     * sets it.
     */
    private String countryCode = "";            // The chosen country code (sent to the server).
    /**
     * Null means no photo, and register then leaves out "image_uri".
     */
    private Uri imageUri = null;                // The chosen or taken photo URI (saved in bundle).
    /**
     * Set in register, and cleared again when the task finishes or is cancelled.
     */
    private AsyncTask currentTask;              // The running register task (to be able to cancel it).

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These two are not held by any view, so they are saved here and read back in onCreate.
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
        inflater.inflate(R.layout.activity_register, layout, true);

        // Each id must exist in activity_register, since the found view is used without a null
        // check.
        int[] fields = { R.id.user_id, R.id.name, R.id.password, R.id.confirm_password,
                R.id.category, R.id.nationality, R.id.picture };
        for (int id : fields) {
            View view = findViewById(id);
            AppHelper.applyAllerFont(view.getContext(), view);
        }

        // Restored after the layout is inflated, so the pickers and register see the saved code
        // and photo.
        if (savedInstanceState != null) {
            countryCode = savedInstanceState.getString("country_code");
            imageUri = (Uri)savedInstanceState.getParcelable("image_uri");
        }

        // The category button shows the category selector.
        Button btn = (Button)findViewById(R.id.category);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppHelper.hideKeyboard(RegisterActivity.this);
                CategoryPickerFragment fragment = new CategoryPickerFragment();
                fragment.show(getSupportFragmentManager(), "category");
            }
        });

        // The nationality button shows the country selector.
        btn = (Button)findViewById(R.id.nationality);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppHelper.hideKeyboard(RegisterActivity.this);
                CountryPickerDialogFragment fragment = CountryPickerDialogFragment
                        .newInstance(countryCode);
                fragment.show(getSupportFragmentManager(), "country");
            }
        });

        // The picture text takes a picture or chooses one.
        TextView tv = (TextView)findViewById(R.id.picture);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppHelper.hideKeyboard(RegisterActivity.this);

                Context context = getApplicationContext();
                Intent cameraIntent = AppHelper.captureImageIntent(context);
                Intent choosePictureIntent = AppHelper.pickImageIntent(context);
                // With both sources available the user chooses between them; with only one, it
                // starts directly; with neither, the tap does nothing.
                if (cameraIntent != null && choosePictureIntent != null) {
                    showPhotoSourceDialog(cameraIntent, choosePictureIntent);
                } else if (cameraIntent != null) {
                    requestCameraCapture(cameraIntent);
                } else if (choosePictureIntent != null) {
                    startPickPhoto(choosePictureIntent);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentTask != null) {
            // cancel(true) interrupts the background call, and onCancelled then runs instead of
            // onPostExecute, so onRegisterResult is not called after the activity is destroyed.
            currentTask.cancel(true);
        }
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
                // Navigates to this activity's declared parent and finishes this one.
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_help:
                AppHelper.openHelp(this);
                break;
            case R.id.action_about:
                AppHelper.openAbout(this);
                break;
            case R.id.action_submit:
                // Registration starts only after every check passes.
                if (validateForm()) {
                    register();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Show a dialog to choose the source of the photo, either camera or gallery.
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
                        // which is the index into items: 0 is the camera entry, 1 the gallery
                        // entry.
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
     * Start an intent to choose a photo once the storage read permission is granted.
     */
    private void startPickPhoto(final Intent intent) {
        // The 3 is this permission request's code; the camera chain uses 1 and 2.
        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                getString(R.string.alert_read_external_storage_rationale),
                3,
                new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                // Request code 2: picked photo.
                startActivityForResult(intent, 2);
            }

            // On denial nothing happens, and the picture label stays as it was.
            @Override
            public void onPermissionDenied() {

            }
        });
    }

    /**
     * Request the camera and external storage write permissions, then start the camera intent.
     */
    private void requestCameraCapture(final Intent intent) {
        // The write permission is asked only after the camera permission is granted, so a capture
        // needs both.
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
                        // The URI is created only once both permissions are granted. If it is
                        // null, no capture starts.
                        imageUri = AppHelper.createPhotoUri(RegisterActivity.this);
                        if (imageUri != null) {
                            // EXTRA_OUTPUT tells the camera to write the image to imageUri, so
                            // case 1 below does not read the returned data.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returning photo (1: camera, 2: gallery).
        switch (requestCode) {
            // The camera has written to the imageUri set in requestCameraCapture, so only the
            // label changes and the file is passed to scanMediaFile.
            case 1:
                if (resultCode == RESULT_OK) {
                    TextView tv = (TextView)findViewById(R.id.picture);
                    tv.setText(getString(R.string.pic_taken));
                    AppHelper.scanMediaFile(this, imageUri);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // The chosen image's URI replaces any earlier photo, whether taken or chosen.
                    imageUri = data.getData();
                    TextView tv = (TextView)findViewById(R.id.picture);
                    tv.setText(getString(R.string.pic_selected));
                }
                break;
            default:
                break;
        }

        // Results with other request codes go to the superclass unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validate the form: a user id (e-mail), a name, a password of at least 6 characters with a
     * matching confirmation, and a country.
     */
    private boolean validateForm() {
        EditText userIdEdit = (EditText)findViewById(R.id.user_id);
        EditText nameEdit = (EditText)findViewById(R.id.name);
        EditText pwdEdit = (EditText)findViewById(R.id.password);
        EditText confirmEdit = (EditText)findViewById(R.id.confirm_password);

        // Old errors are cleared first, so at most one field shows an error after this call.
        userIdEdit.setError(null);
        nameEdit.setError(null);
        pwdEdit.setError(null);
        confirmEdit.setError(null);

        String pwdVal = pwdEdit.getText().toString();
        String confirmVal = confirmEdit.getText().toString();

        // The checks run in order: user id, name, password length, confirmation present, match,
        // country. The first failure focuses its field and returns false.
        if (TextUtils.isEmpty(userIdEdit.getText())) {
            userIdEdit.setError(getString(R.string.error_user_id));
            userIdEdit.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(nameEdit.getText())) {
            nameEdit.setError(getString(R.string.error_name));
            nameEdit.requestFocus();
            return false;
        }
        // Length counts every character with no trimming: "abc12" (5) fails and "abc123" (6)
        // passes.
        if (pwdVal.length() < 6) {
            pwdEdit.setError(getString(R.string.error_password));
            pwdEdit.requestFocus();
            return false;
        }
        // An empty confirmation gets its own message before the mismatch check.
        if (TextUtils.isEmpty(confirmVal)) {
            confirmEdit.setError(getString(R.string.error_password_confirm));
            confirmEdit.requestFocus();
            return false;
        }
        if (!TextUtils.equals(pwdVal, confirmVal)) {
            confirmEdit.setError(getString(R.string.error_password_mismatch));
            confirmEdit.requestFocus();
            return false;
        }
        // The country is reported in a dialog rather than as an error on a field.
        if (TextUtils.isEmpty(countryCode)) {
            AppHelper.showDialog(this, getString(R.string.title_error), getString(R.string.error_nationality), null);
            return false;
        }

        return true;
    }

    /**
     * Send the registration to the server.
     */
    private void register() {
        Bundle params = new Bundle();
        EditText userIdEdit = (EditText)findViewById(R.id.user_id);
        // The user id is trimmed and the password is not; onRegisterResult reads them the same
        // way, so the caller gets exactly what was sent.
        params.putString("user_id", userIdEdit.getText().toString().trim());
        EditText pwdEdit = (EditText)findViewById(R.id.password);
        params.putString("password", pwdEdit.getText().toString());
        EditText nameEdit = (EditText)findViewById(R.id.name);
        params.putString("name", nameEdit.getText().toString());
        Button btn = (Button)findViewById(R.id.category);
        // The category sent is the button's current label, which is its initial text if nothing
        // was picked.
        params.putString("category", btn.getText().toString());
        if (imageUri != null) {
            // The photo is sent as the URI's string form, and the key is left out when there is no
            // photo.
            params.putString("image_uri", imageUri.toString());
        }
        params.putString("country_code", countryCode);

        // The task is stored before it runs, so onDestroy can cancel it at any point.
        currentTask = new RegisterTask();
        AppHelper.setProgressVisible(this, true);
        ((RegisterTask)currentTask).execute(params);
    }

    /**
     * Handle the register server call result.
     *
     * @param results The first item is the server's reply or null, the second the ApiClient
     *                holding the error if any.
     */
    private void onRegisterResult(Object[] results) {
        AppHelper.setProgressVisible(this, false);

        // A non-null results[0] means success. It is null if register returned null or threw.
        if (results[0] != null) {
            Intent data = new Intent();
            EditText userIdEdit = (EditText)findViewById(R.id.user_id);
            data.putExtra("user_name", userIdEdit.getText().toString().trim());
            EditText pwdEdit = (EditText)findViewById(R.id.password);
            data.putExtra("password", pwdEdit.getText().toString());
            setResult(RESULT_OK, data);
            finish();
        } else {
            // results[1] is the ApiClient that made the call, and it holds the error message.
            AppHelper.showDialog(this, getString(R.string.title_problem),
                    ((ApiClient)results[1]).getLastError(), null);
        }
    }

    @Override
    public void onCountrySelected(DialogFragment dialog, String countryName, String countryCode) {
        this.countryCode = countryCode;

        Button btn = (Button)findViewById(R.id.nationality);
        btn.setText(countryName);
    }

    @Override
    public void onCategorySelected(String category) {
        Button btn = (Button)findViewById(R.id.category);
        btn.setText(category);
    }

    /**
     * Register the user on the server (a blocking call, so off the UI thread).
     */
    private class RegisterTask extends AsyncTask<Bundle, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Bundle... params) {
            // The ApiClient is created in the results array so that its error can reach
            // onRegisterResult even when register throws.
            Object[] results = { null, new ApiClient() };
            try {
                results[0] = ((ApiClient)results[1]).register(RegisterActivity.this, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object[] results) {
            // Cleared first, so a later onDestroy does not cancel a task that has already
            // finished.
            currentTask = null;

            onRegisterResult(results);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            currentTask = null;
        }
    }
}
