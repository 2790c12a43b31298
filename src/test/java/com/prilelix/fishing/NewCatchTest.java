/*
 * Robolectric tests of the new-catch form: a catch from a camera photo, a catch from a gallery
 * picture served by a test content provider, the form's validation refusals, and the weight
 * picker's text. openForm prepares external storage and registers activities for the camera and
 * gallery intents, then builds SubmitCatchActivity for a start location. The other helpers drive
 * the photo choice, the picker dialogs and submission through Robolectric shadows. Submitted
 * catches are read back from the harness server. The static galleryPhoto and galleryTaken fields
 * are shared with GalleryProvider, so a test must set them before the provider is queried.
 */
package com.prilelix.fishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/** A new catch from a camera photo or a gallery picture, and the form's refusals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewCatchTest extends AppHarness
{
    /**
     * Authority of the test provider; it is used both to create the provider and to build the
     * picked content Uri.
     */
    private static final String GALLERY = "com.prilelix.fishing.test.gallery";
    /**
     * These are static because GalleryProvider is instantiated by Robolectric and can only reach
     * test data this way. The diary test sets them before the provider is created.
     */
    private static File galleryPhoto;
    private static long galleryTaken;

    /** The gallery app's pictures: one photo whose row has the time it was taken and no place (the place is in its EXIF data). */
    public static class GalleryProvider extends ContentProvider
    {
        /**
         * Creation always succeeds, since the provider holds no state of its own.
         */
        public boolean onCreate() { return true; }
        /**
         * Every query ignores its Uri, projection, selection and order and returns one row with
         * only DATE_TAKEN. The form therefore gets the time the picture was taken from the row and
         * any place only from the file's EXIF data.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATE_TAKEN });
            cursor.addRow(new Object[] { galleryTaken });
            return cursor;
        }
        /**
         * Every Uri opens the same galleryPhoto file read-only, whatever mode is asked for.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            return ParcelFileDescriptor.open(galleryPhoto, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are never expected, so they do nothing.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The location lives in AppHelper's static state. It is cleared after each test so a location
     * set by one test does not leak into the next.
     */
    @After
    public void resetLocation()
    {
        AppHelper.setLocation(null);
    }

    /**
     * Writes an 80 by 60 landscape JPEG of one colour at quality 90, small enough for fast tests
     * but still decodable, so orientation can be checked afterwards.
     */
    private static void writeJpeg(File file, int colour) throws IOException
    {
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Without resolve entries, Robolectric's package manager would resolve neither the capture nor
     * the pick intent. One fake activity answers both.
     */
    private void offerCameraAndGallery()
    {
        Intent[] intents = { new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI) };
        for (Intent intent : intents) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.photos";
            info.activityInfo.name = "com.example.photos.Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        }
    }

    private SubmitCatchActivity openForm(LatLng start)
    {
        // On a device the public Pictures folder lies in external storage, where the FileProvider shares it from.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The camera and gallery entries must be registered before the activity is built.
        offerCameraAndGallery();
        return Robolectric.buildActivity(SubmitCatchActivity.class, SubmitCatchActivity.newIntent(app, start)).setup().get();
    }

    /**
     * Opens the photo-source chooser from the picture view and clicks an item: these tests use 0
     * for the camera and 1 for the gallery. It returns the intent the form started for a result.
     */
    private static ShadowActivity.IntentForResult choosePhotoSource(SubmitCatchActivity activity, int item)
    {
        activity.findViewById(R.id.picture).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * DialogFragment.show commits its transaction later, so executePendingTransactions is needed
     * before findFragmentByTag can find the fragment by its tag.
     */
    private static Dialog openPicker(SubmitCatchActivity activity, int field, String tag)
    {
        activity.findViewById(field).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        return ((DialogFragment)activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * The first picker takes the major part of the weight and the second the minor part. Idling
     * the main looper after OK lets the form apply the choice before the caller reads the weight
     * text.
     */
    private static void setWeight(Dialog picker, int major, int minor)
    {
        ((NumberPicker)picker.findViewById(R.id.numberPicker1)).setValue(major);
        ((NumberPicker)picker.findViewById(R.id.numberPicker2)).setValue(minor);
        ((AlertDialog)picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickWeight(SubmitCatchActivity activity, int major, int minor)
    {
        setWeight(openPicker(activity, R.id.weight, "weight_picker"), major, minor);
    }

    private static void fill(SubmitCatchActivity activity, int id, String text)
    {
        ((EditText)activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /** Submits and returns the message of the dialog that answers (a refusal, the server's answer or the thanks). */
    private static String submit(SubmitCatchActivity activity)
    {
        // Remembers the current latest dialog, so the wait ends on the dialog raised by this
        // submission rather than on an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        return ((TextView)ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newCatchWithACameraPhoto() throws Exception
    {
        long userId = signInNewUser("Camera Angler");
        AppHelper.setLocation(new LatLng(51.4330, -1.0750));
        SubmitCatchActivity activity = openForm(AppHelper.getLocation());

        ShadowActivity.IntentForResult camera = choosePhotoSource(activity, 0);
        // The form passes the camera an output Uri through EXTRA_OUTPUT. The test writes the photo
        // itself to the file behind that Uri under the Pictures folder, which openForm mapped into
        // external storage.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File taken = new File(Environment.getExternalStorageDirectory(), "Pictures/" + output.getLastPathSegment());
        writeJpeg(taken, Color.GREEN);
        // The camera held the phone upright, so the landscape picture is turned a quarter.
        ExifInterface exif = new ExifInterface(taken.getPath());
        // The file itself is 80 wide by 60 high. The sent photo is expected to be taller than it
        // is wide, so the form must apply the EXIF rotation before uploading.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The camera result carries no data intent, because the picture was written to the output
        // Uri.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        fill(activity, R.id.species, "Common carp");
        fill(activity, R.id.bait, "Tiger nuts");
        pickWeight(activity, 12, 8);
        // Major 12 and minor 8 are shown as 12lb 8oz, and the server receives the same string as
        // weight_imperial.
        assertEquals("12lb 8oz", text(activity, R.id.weight));

        assertEquals("Your catch has been submitted.", submit(activity));
        List<JsonObject> catches = server.catchesOf(userId);
        assertEquals(1, catches.size());
        assertEquals("Common carp", catches.get(0).get("description").getAsString());
        assertEquals("Tiger nuts", catches.get(0).get("bait").getAsString());
        assertEquals("12lb 8oz", catches.get(0).getAsJsonObject("extra").get("weight_imperial").getAsString());
        assertEquals(51.4330, catches.get(0).get("lat").getAsDouble(), 1e-6);
        // The photo is fetched back from the server by its catch id and decoded, to check what was
        // actually uploaded.
        byte[] photo = ApiClient.Catch.parseCatch(new ApiClient().getCatch(AppHelper.getSessionId(app),
                catches.get(0).get("id").getAsInt(), null)).getImageData();
        Bitmap sent = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertTrue("the photo is sent upright", sent.getHeight() > sent.getWidth());
        // After a successful submission the form is cleared for the next catch.
        assertEquals("", text(activity, R.id.species));
    }

    @Test
    public void diaryCatchFromTheGalleryWithDateAndPlace() throws Exception
    {
        long userId = signInNewUser("Diary Angler");
        galleryPhoto = File.createTempFile("gallery", ".jpg");
        writeJpeg(galleryPhoto, Color.BLUE);
        ExifInterface exif = new ExifInterface(galleryPhoto.getPath());
        // The place is stored only in the file's EXIF data, while the time taken comes from the
        // provider row.
        exif.setLatLong(51.7520, -1.2577);
        exif.saveAttributes();
        galleryTaken = new GregorianCalendar(2024, Calendar.MAY, 1, 7, 30).getTimeInMillis();
        Robolectric.buildContentProvider(GalleryProvider.class).create(GALLERY);
        SubmitCatchActivity activity = openForm(new LatLng(51.4543, -0.9781));

        ShadowActivity.IntentForResult gallery = choosePhotoSource(activity, 1);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + GALLERY + "/images/1")));

        // The date dialog sets only the day; the form keeps the time of day taken from the
        // provider's DATE_TAKEN.
        Dialog dateDialog = openPicker(activity, R.id.date, "date_picker");
        ((DatePicker)dateDialog.findViewById(R.id.datePicker)).updateDate(2024, Calendar.MAY, 18);
        ((AlertDialog)dateDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(activity, R.id.date).contains("2024"));

        activity.findViewById(R.id.location).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        LocationActivity map = Robolectric.buildActivity(LocationActivity.class, pick.intent).setup().get();
        shadowOf(map).clickMenuItem(R.id.action_done);
        // The map is expected to open at the EXIF latitude of the gallery photo, not at the form's
        // start location.
        assertEquals("the map opens at the photo's place", 51.7520, shadowOf(map).getResultIntent().getDoubleExtra("lat", 0), 1e-4);
        shadowOf(activity).receiveResult(pick.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // The place name is filled in asynchronously after the map result arrives.
        idleUntil(() -> text(activity, R.id.location).equals("Oxford, Oxfordshire"));

        fill(activity, R.id.species, "Perch");
        fill(activity, R.id.bait, "Lobworm");
        // Major 0 and minor 14 give 14oz, with the zero pounds part left out.
        pickWeight(activity, 0, 14);
        assertEquals("Your catch has been submitted.", submit(activity));

        JsonObject saved = server.catchesOf(userId).get(0);
        assertEquals("14oz", saved.getAsJsonObject("extra").get("weight_imperial").getAsString());
        assertEquals("Oxford, Oxfordshire", saved.get("location").getAsString());
        // The expected caught value is the picked day at the time of day from DATE_TAKEN, divided
        // by 1000 because the server holds seconds.
        long caught = new GregorianCalendar(2024, Calendar.MAY, 18, 7, 30).getTimeInMillis() / 1000;
        assertEquals(caught, saved.get("caught").getAsLong());
        // The longitude also comes from the photo's EXIF data, not from the form's start location.
        assertEquals(-1.2577, saved.get("lng").getAsDouble(), 1e-4);
    }

    @Test
    public void formRefusesMissingFieldsAndShowsTheServersRefusal() throws Exception
    {
        long userId = signInNewUser("Careless Angler");
        SubmitCatchActivity activity = openForm(new LatLng(52.9555, -1.0960));
        SubmitCatchFragment form = (SubmitCatchFragment)activity.getSupportFragmentManager().findFragmentByTag("submit_catch");

        // The checks run in a fixed order: picture, species, weight, bait. Each step satisfies one
        // check so that the next refusal appears.
        assertEquals("Please take or choose a picture of the catch.", submit(activity));
        File photo = File.createTempFile("photo", ".jpg");
        writeJpeg(photo, Color.RED);
        // onPictureTaken is given a file Uri directly, which supplies a picture without going
        // through the camera.
        form.onPictureTaken(Uri.fromFile(photo).toString());
        // Species and bait are refused with a field error rather than a dialog, so the test clicks
        // submit directly instead of waiting for a new dialog.
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        assertEquals("Please enter the species.", ((EditText)activity.findViewById(R.id.species)).getError().toString());
        fill(activity, R.id.species, "Roach");
        assertEquals("Please choose the weight.", submit(activity));
        pickWeight(activity, 1, 0);
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        assertEquals("Please enter the bait used.", ((EditText)activity.findViewById(R.id.bait)).getError().toString());
        fill(activity, R.id.bait, "Bread");

        // Setting the session to 0 makes the server refuse the otherwise complete catch. Nothing
        // is saved and the fields keep their values.
        HashMap<String, Object> prefs = new HashMap<String, Object>();
        prefs.put("session_id", 0);
        AppHelper.savePreferences(app, prefs);
        assertEquals("Your session has ended: please sign in again", submit(activity));
        assertTrue(server.catchesOf(userId).isEmpty());
        assertEquals("Roach", text(activity, R.id.species));
    }

    @Test
    public void weightPickerDescribesPoundsAndKilosAndTheServerStringsFollowTheUnit()
    {
        SubmitCatchActivity activity = openForm(new LatLng(51.7520, -1.2577));
        // In pounds, major 3 and minor 0 give 3lb, with no ounces part.
        pickWeight(activity, 3, 0);
        assertEquals("3lb", text(activity, R.id.weight));

        int[][] kilos = { { 2, 3 }, { 3, 0 } };
        String[] shown = { "2.75kg", "3kg" };
        for (int i = 0; i < kilos.length; i++) {
            // newInstance(0, 1) opens the picker in kilos. Each round uses its own tag, so
            // findFragmentByTag returns the new picker and not the one from the earlier round.
            WeightPickerFragment.newInstance(0, 1).show(activity.getSupportFragmentManager(), "kilos" + i);
            activity.getSupportFragmentManager().executePendingTransactions();
            setWeight(((DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("kilos" + i)).getDialog(),
                    kilos[i][0], kilos[i][1]);
            // In kilos, major 2 with minor 3 is shown as 2.75kg, and a minor of 0 leaves just 3kg.
            assertEquals(shown[i], text(activity, R.id.weight));
        }

        // The server's weight strings follow the unit: unit 0 with 48 gives i48, and unit 1 with
        // 2750 gives m2750.
        assertEquals("i48", ApiClient.buildRangeString(0, 48));
        assertEquals("m2750", ApiClient.buildRangeString(1, 2750));
    }
}
