/*
 * Hosts the catch form fragment and carries out each request it makes through the listener
 * callbacks: dialogs for weight and date, permission-gated camera or gallery launches, and the map
 * screen for a place. Results come back through onActivityResult or the picker listeners, and each
 * handler shown pushes them into the fragment found by its "submit_catch" tag. The camera's target
 * Uri lives in photoUri from the camera launch until its result, and is saved with the instance
 * state because the activity can be recreated while the camera runs. The map's fallback centre
 * comes from the Bundle that newIntent packs.
 */
package com.prilelix.fishing;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

/**
 * Hosts SubmitCatchFragment and runs what it asks for: the weight and date pickers, the camera or
 * gallery for the picture, and LocationActivity for the place.
 */
public class SubmitCatchActivity extends BaseActivity implements
        SubmitCatchFragment.SubmitCatchListener,
        WeightPickerFragment.WeightPickerListener,
        DatePickerDialogFragment.DatePickerListener
{
    // Activity request codes.
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_CHOOSE_PHOTO = 2;
    static final int REQUEST_PICK_LOCATION = 3;

    // Permission request codes, as ProfileActivity numbers them.
    private static final int PERMISSION_CAMERA = 1;
    private static final int PERMISSION_WRITE_STORAGE = 2;
    private static final int PERMISSION_READ_STORAGE = 3;

    /**
     * Key of the Bundle extra holding "lat" and "lng"; onPickLocation reads it back, so this
     * activity has to be started through newIntent.
     */
    private static final String EXTRA = "com.prilelix.fishing.SUBMIT_CATCH_ACTIVITY_EXTRA";

    /**
     * The file the camera writes to; kept across recreation since the camera may outlive us.
     */
    private Uri photoUri = null;

    /**
     * @param location the place the map opens at when the catch has no place of its own yet.
     */
    public static Intent newIntent(Context context, LatLng location)
    {
        // The coordinates go in as two doubles in a nested Bundle rather than as a LatLng, and
        // onPickLocation rebuilds the LatLng from the same two keys.
        Intent intent = new Intent(context, SubmitCatchActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", location.latitude);
        bundle.putDouble("lng", location.longitude);
        intent.putExtra(EXTRA, bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent so the toolbar can be added to its base_layout before it becomes
        // the content view.
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.standard_layout, null, false);
        AppHelper.addToolbar(this, (ViewGroup) content.findViewById(R.id.base_layout), 0);
        setContentView(content);

        // Only a fresh start adds the fragment: on recreation the fragment manager restores it
        // under the same tag, and adding it again would give a second form. On recreation only
        // photoUri has to be restored here.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_layout, SubmitCatchFragment.newInstance(), "submit_catch");
            transaction.commit();
        } else {
            photoUri = (Uri) savedInstanceState.getParcelable("photo_uri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved even when null; getParcelable then gives null back, the same as on a fresh start.
        outState.putParcelable("photo_uri", photoUri);
    }

    /**
     * Looks up by the tag used in onCreate, and every result handler goes through this, so the tag
     * has to match in both places.
     */
    private SubmitCatchFragment getSubmitFragment()
    {
        return (SubmitCatchFragment) getSupportFragmentManager().findFragmentByTag("submit_catch");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_common, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items handled here report true so they are not passed on.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_settings:
                AppHelper.openSettings(this);
                break;
            case R.id.action_help:
                AppHelper.openHelp(this);
                break;
            case R.id.action_about:
                AppHelper.openAbout(this);
                break;
            default:
                // action_submit belongs to the fragment.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed launches leave the form unchanged; every result, handled or not,
        // still reaches super below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    // photoUri is the file set just before the camera launch, or restored after
                    // recreation; the camera wrote there through EXTRA_OUTPUT, so the result
                    // Intent is not read. The file goes to scanMediaFile before the fragment gets
                    // its string form.
                    AppHelper.scanMediaFile(this, photoUri);
                    getSubmitFragment().onPictureTaken(photoUri.toString());
                    break;
                case REQUEST_CHOOSE_PHOTO:
                    // readPhotoMetadata turns the chosen image into a Bundle of uri, time, lat and
                    // lng, and restoreCatch fills the form from all four at once.
                    Bundle photo = AppHelper.readPhotoMetadata(this, data.getData());
                    getSubmitFragment().restoreCatch(photo.getString("uri"), photo.getLong("time"),
                            photo.getDouble("lat"), photo.getDouble("lng"));
                    break;
                case REQUEST_PICK_LOCATION:
                    // A coordinate missing from the result reads as 0.
                    getSubmitFragment().setLocation(data.getDoubleExtra("lat", 0),
                            data.getDoubleExtra("lng", 0));
                    break;
                default:
                    break;
            }
        }

        // Passing on to super lets the support library route the results of requests the fragments
        // started themselves.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** SubmitCatchListener **/

    @Override
    public void onPickWeight(SubmitCatchFragment fragment, int weight, int weightOption)
    {
        // The fragment's unit option: 0 pounds and ounces, 1 kilos and grams.
        WeightPickerFragment picker = WeightPickerFragment.newInstance(weight, weightOption);
        // The choice comes back through onWeightPicked below.
        picker.show(getSupportFragmentManager(), "weight_picker");
    }

    @Override
    public void onPickDate(SubmitCatchFragment fragment, long currentDate)
    {
        DatePickerDialogFragment picker = DatePickerDialogFragment.newInstance(currentDate);
        // currentDate seeds the picker; the picked value returns through onDateSet.
        picker.show(getSupportFragmentManager(), "date_picker");
    }

    /**
     * Called once the catch is on the server; the form has already been cleared for the next one.
     */
    @Override
    public void onCatchSubmitted(SubmitCatchFragment fragment, long catchId, boolean forShare)
    {
        // Confirms the submission with an information dialog.
        AppHelper.showMessage(this, getString(R.string.title_information),
                getString(R.string.submit_catch_done));
    }

    @Override
    public void onChoosePhoto(SubmitCatchFragment fragment, final Intent selectPicIntent)
    {
        // The fragment passes null when the device has neither a camera nor a gallery app.
        if (selectPicIntent == null) {
            Toast.makeText(this, R.string.submit_catch_no_photo_app, Toast.LENGTH_LONG).show();
            return;
        }

        // Gallery access needs permission to read external storage; on denial the callback does
        // nothing, so the form keeps its current picture.
        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                getString(R.string.alert_read_external_storage_rationale),
                PERMISSION_READ_STORAGE,
                new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                startActivityForResult(selectPicIntent, REQUEST_CHOOSE_PHOTO);
            }

            @Override
            public void onPermissionDenied() {
            }
        });
    }

    @Override
    public void onTakePhoto(SubmitCatchFragment fragment, final Intent takePhotoIntent)
    {
        // Two permissions are asked in turn: writing to storage is requested only once the camera
        // is granted, and the photo file is made only after both. Denying either stops the chain
        // with no message.
        requestPermission(Manifest.permission.CAMERA,
                getString(R.string.alert_camera_rationale),
                PERMISSION_CAMERA,
                new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.alert_external_storage_rationale),
                        PERMISSION_WRITE_STORAGE,
                        new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        // photoUri is set before the launch so onActivityResult can find the file;
                        // if createPhotoUri gives null, the camera is not started and nothing is
                        // shown.
                        photoUri = AppHelper.createPhotoUri(SubmitCatchActivity.this);
                        if (photoUri != null) {
                            // With EXTRA_OUTPUT the camera writes the full image to this Uri.
                            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                            startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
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
    public void onPickLocation(SubmitCatchFragment fragment, LatLng centre, String title, int mode,
                               boolean showMarker, boolean allowPlaces, int areaId, LatLng markerPos)
    {
        // A catch with no place yet opens the map where this screen was started.
        if (centre == null) {
            // The Bundle packed by newIntent; a screen started at 52.0, -1.0 opens the map there.
            Bundle bundle = getIntent().getBundleExtra(EXTRA);
            centre = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));
        }

        // mode is a map type (1, normal); areaId (-1, none) has no counterpart on the map screen.
        Intent intent = LocationActivity.newIntent(this, centre, title, mode, allowPlaces,
                showMarker, 15);
        // The chosen place comes back as "lat" and "lng" extras under REQUEST_PICK_LOCATION.
        startActivityForResult(intent, REQUEST_PICK_LOCATION);
    }

    /** WeightPickerListener **/

    @Override
    public void onWeightPicked(String weightDescp, int totalOunces, int weightOption)
    {
        // Forwards the picker's text, the total in ounces and the unit option to the form
        // unchanged.
        getSubmitFragment().setWeight(weightDescp, totalOunces, weightOption);
    }

    /** DatePickerListener **/

    @Override
    public void onDateSet(DialogFragment fragment, long date)
    {
        // Forwards the picked date to the form as a long, the same form onPickDate seeded the
        // picker with.
        getSubmitFragment().setCatchTime(date);
    }
}
