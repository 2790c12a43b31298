/*
 * Static helpers and process-wide state for the fishing app, shared by every caller through static
 * fields. Preferences are split between an app-state file and the default settings file;
 * getPrefsType picks one per key, and the typed getters fall back to the caller's default on any
 * error. An in-memory list of catches is kept unique by id and checked against a limit set from
 * outside. Photo handling runs from pick or capture intents and a FileProvider URI, through
 * readPhotoMetadata (MediaStore first, then EXIF), to fixOrientation and thumbnails decoded with
 * pooled bitmaps. Dialog, toolbar, font and billing helpers wrap the platform and BillingManager
 * for activities.
 */
package com.prilelix.fishing;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds only static members and state, so values set by one screen (user, location, catches,
 * version) are seen by every other caller in the process.
 */
public class AppHelper {
    
    /**
     * Shows a modal alert and reports which button closed it once the dialog is dismissed, not at
     * click time.
     */
    static class ChoiceDialog {
        interface ChoiceListener {
            void onChoice(int choice);
        }
        
        /**
         * The click listener only records the button id, and the dismiss listener passes it on.
         * That way the callback also fires when the dialog closes without a click. The positive
         * button reports DialogInterface.BUTTON_POSITIVE (-1), and the cancel button reports
         * BUTTON_NEGATIVE (-2).
         */
        ChoiceDialog(final Activity activity, String title, String message, String positiveText, boolean cancel, final ChoiceListener listener) {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    pressedButton = id;
                }
            };
            // The cancel button and back-key dismissal are both tied to the same flag, so a dialog
            // without a cancel button cannot be dismissed by back or an outside touch.
            if (cancel) {
                builder.setNegativeButton(activity.getString(android.R.string.cancel), dialogListener);
            }
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onChoice(pressedButton);
                    }
                }
            });
            builder.setMessage(message).setTitle(title)
            .setPositiveButton(positiveText, dialogListener)
            .setCancelable(cancel).create().show();
            
        }
        
        /**
         * Uses the platform OK label and no cancel option, so the listener can only receive
         * BUTTON_POSITIVE.
         */
        ChoiceDialog(Activity activity, String title, String message, final ChoiceListener listener) {
            this(activity, title, message, activity.getString(android.R.string.ok), false, listener);
        }
        
        /**
         * The initializer runs before either constructor body shows the dialog. If the dialog
         * closes without a button, for example by the back key when cancelable, the listener gets
         * 0.
         */
        private int pressedButton = 0;

    };

    /**
     * Groups spare bitmaps so BitmapFactory can decode into an existing allocation instead of a
     * new one; getBitmapPool keeps one pool per requested size.
     */
    public static class BitmapPool {
        public BitmapPool(int w, int h, int cap) {
            width = w;
            height = h;
            capacity = cap;
            bitmaps = new ArrayList<Bitmap>(cap);
        }
        
        /**
         * Linear search that removes and returns the first bitmap whose pixel size matches
         * exactly. It returns null when none does, and the caller then decodes into a fresh
         * bitmap. Synchronized so two threads cannot take the same bitmap.
         */
        public synchronized Bitmap takeMatching(int w, int h) {
            for (int i = 0; i < bitmaps.size(); i++) {
                Bitmap bitmap = bitmaps.get(i);
                if (bitmap.getWidth() == w && bitmap.getHeight() == h) {
                    return bitmaps.remove(i);
                }
            }
            return null;
        }
        
        private final int width;
        private final int height;
        private final int capacity;
        private final ArrayList<Bitmap> bitmaps;
    }
    
    /**
     * Slot 0 caches the app-state preferences file and slot 1 the default settings preferences;
     * both are filled lazily by getPrefs.
     */
    private static SharedPreferences[] prefs = {null, null};
    /**
     * Both typefaces are loaded from assets on first use and then reused for the life of the
     * process.
     */
    private static Typeface edoFont = null;
    private static Typeface allerFont = null;
    private static long rmAnglerId = 0;
    private static boolean subscribed = false;
    /**
     * Once set by the "no thanks" button, showRemoveAdsDialog shows nothing more until the process
     * restarts, since the flag is never persisted.
     */
    private static boolean adsDismissed = false;
    /**
     * Kept so a second call does not stack another dialog while this one is still showing.
     */
    private static AlertDialog removeAdsDialog = null;
    /**
     * Null until setLocation is called; getLocation then substitutes a fixed coordinate.
     */
    private static LatLng location = null;
    private static String appVersion;
    private static int versionCode;
    /**
     * Created lazily by getCatches, so callers never see null through the accessor.
     */
    private static ArrayList<ApiClient.Follow> catches;
    /**
     * Keyed by the width and height digits joined together, for example 200 by 150 gives "200150".
     */
    private static HashMap<String, BitmapPool> bitmapPools;
    /**
     * Stays 0 until setCatchLimit is called, and canAddCatch returns false while it is 0.
     */
    private static int catchLimit;
    private static int userId;
    private static String userName;
    private static String userEmail;
    public static String deviceId;
    public static String authToken;

    public static void setUserId(int id) {
        userId = id;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setRmAnglerId(long anglerId) {
        rmAnglerId = anglerId;
    }
    
    public static long getRmAnglerId() {
        return rmAnglerId;
    }
    
    /**
     * Serializes the object with Java serialization into a file under the app cache directory. Any
     * failure, such as an object graph that is not Serializable, returns false instead of
     * throwing.
     */
    public static boolean writeCacheObject(Context context, String fileName, Object object) {
        try {
            FileOutputStream fos = new FileOutputStream(new File(String.format("%s%s%s", context.getCacheDir(), File.separatorChar, fileName)));
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(object);
            os.close();
            return true;
        } catch (Exception e) {
            
        }
        return false;
    }
    
    /**
     * Returns null when the file is missing or cannot be deserialized. With once set, the file is
     * deleted only after a successful read, so a failed read leaves it in place.
     */
    public static Object readCacheObject(Context context, String fileName, boolean once) {
        Object object = null;
        try {
            FileInputStream fis = new FileInputStream(new File(String.format("%s%s%s", context.getCacheDir(), File.separatorChar, fileName)));
            ObjectInputStream is = new ObjectInputStream(fis);
            object = is.readObject();
            is.close();
            fis.close();
            if (once) {
                deleteCacheFile(context, fileName);
            }
        } catch (Exception e) {
            
        }
        return object;
    }
    
    /**
     * File.delete reports failure by return value, which is ignored here, so a missing file is a
     * silent no-op.
     */
    public static void deleteCacheFile(Context context, String fileName) {
        try {
            File file = new File(String.format("%s%s%s", context.getCacheDir(), File.separatorChar, fileName));
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Re-encodes the catch's image bytes as a full-quality JPEG in private storage. It then hands
     * the file to an external viewer through a content URI, because other apps cannot read the
     * private file path directly.
     */
    public static void viewPhoto(Context context, ApiClient.Catch item) {
        try {
            byte[] imageData = item.getImageData();
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            File imagesDir = new File(context.getFilesDir(), "images");
            imagesDir.mkdirs();
            // A single fixed name, so each preview overwrites the previous one.
            File imagePath = new File(imagesDir, "FishOnPreview.jpg");
            FileOutputStream stream = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
            Intent viewIntent = new Intent();
            viewIntent.setAction(Intent.ACTION_VIEW);
            // The read grant lets the receiving viewer open the FileProvider URI; setFlags
            // replaces any flags already on the intent.
            viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority string must match the FileProvider declared in the manifest, or
            // getUriForFile throws and the catch block drops the request silently.
            viewIntent.setDataAndType(FileProvider.getUriForFile(context, "com.prilelix.fishing.fileprovider", imagePath), "image/jpeg");
            context.startActivity(viewIntent);
        } catch (Exception e) {
            
        }
    }
    
    static LatLng getLocation() {
        return (location != null) ? location : new LatLng(51.1297, 1.31114);
    }
    
    static void setLocation(LatLng location) {
        AppHelper.location = location;
    }
    
    /**
     * Packs up to three dotted parts into one integer with weights 100, 10 and 1. For example
     * "2.3.4" gives 234, or 230 without the last part. Parts beyond the third are ignored, and a
     * non-numeric part throws NumberFormatException.
     */
    static int versionToNumber(String version, boolean includeLast) {
        int value = 0;
        int unit = 100;
        // An empty argument means the running app's version, which is "0.0" until setAppVersion is
        // called, giving 0.
        String[] versionParts = "".equals(version) ? getAppVersion().split("\\.") : version.split("\\.");
        // Dividing unit by 10 after each part ends the loop when it reaches 0, after the third
        // part.
        for (int i = 0; (unit != 0) && (i < versionParts.length); i++, unit /= 10) {
            if ((unit != 1) || includeLast) {
                value += Integer.parseInt(versionParts[i]) * unit;
            }
        }
        return value;
    }
    
    /**
     * True only for screens the platform classifies as long (a notably wider aspect ratio than the
     * baseline).
     */
    static boolean isLongScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_YES) ==
                Configuration.SCREENLAYOUT_LONG_YES;
    }
    
    /**
     * Large and extra-large screens count as tablets.
     */
    static boolean isTablet(Context context) {
        // The mask isolates the size bits, and the size constants ascend from small to
        // extra-large, so >= LARGE also accepts XLARGE.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    public static void setSubscribed(boolean sub) {
        subscribed = sub;
    }

    public static boolean isSubscribed() {
        return subscribed;
    }
    
    /**
     * Before Honeycomb, View.setAlpha does not exist. A zero-length AlphaAnimation held with
     * fillAfter gives the same visual result but leaves the view's real alpha property unchanged.
     */
    public static void setViewAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(alpha);
        } else {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }
    }
    
    /**
     * Inflates the shared toolbar layout, inserts it into view at index, and installs it as the
     * activity's action bar. The object must be an Activity for the cast to succeed. For any
     * activity type other than the two handled, the toolbar is still added but not installed.
     */
    public static void addToolbar(Object object, ViewGroup view, int index) {
        ViewGroup toolbar = (ViewGroup) ((LayoutInflater) ((Activity) object).getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_toolbar, null);
        // Inflated with a null parent and then added, so the toolbar's root layout params come
        // from view.addView rather than from the XML.
        view.addView(toolbar, index);
        ActionBar actionBar = null;
        Toolbar main_toolbar = (Toolbar) toolbar.findViewById(R.id.main_toolbar);
        if (object instanceof AppCompatActivity) {
            ((AppCompatActivity) object).setSupportActionBar(main_toolbar);
            actionBar = ((AppCompatActivity) object).getSupportActionBar();
            AppHelper.applyEdoFont((AppCompatActivity) object, main_toolbar.findViewById(R.id.toolbar_title));
        } else if (object instanceof CompatPreferenceActivity) {
            ((CompatPreferenceActivity) object).setToolbar(main_toolbar);
            actionBar = ((CompatPreferenceActivity) object).getActionBarCompat();
            AppHelper.applyEdoFont((CompatPreferenceActivity) object, main_toolbar.findViewById(R.id.toolbar_title));
        } else {
            // Returns before the action bar setup and before the progress indicator is hidden.
            return;
        }
        // The built-in title is turned off because the layout's own toolbar_title view, already
        // given the Edo font, shows the title instead.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_home);
        // Starts every new toolbar with its progress indicator hidden.
        setProgressVisible(view, false);
    }
    
    /**
     * Accepts an Activity, searching from its content root, or any View that contains the toolbar.
     * Any other object, or a layout without a toolbar or progress view, makes this a no-op.
     */
    public static void setProgressVisible(Object o, boolean visible) {
        View view = null;
        
        if (o instanceof Activity) {
            view = ((Activity) o).findViewById(android.R.id.content);
        } else if (o instanceof View) {
            view = (View) o;
        } else {
            return;
        }
        
        Toolbar main_toolbar = (Toolbar) view.findViewById(R.id.main_toolbar);
        View progress = (main_toolbar != null) ? main_toolbar.findViewById(R.id.toolbar_progress) : null;
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * The same listener serves both buttons and tells them apart by its which argument:
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Unlike ChoiceDialog, a back-key dismissal calls nothing.
     */
    public static void showDialog(Activity activity, String title, String message, String positiveText, boolean cancel, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (cancel) {
            builder.setNegativeButton(activity.getString(android.R.string.cancel), listener);
        }
        builder.setMessage(message).setTitle(title).setPositiveButton(positiveText, listener)
                .setCancelable(cancel).create().show();
    }
    
    public static void showDialog(Activity activity, String title, String message, final DialogInterface.OnClickListener listener) {
        showDialog(activity, title, message, activity.getString(android.R.string.ok), false, listener);
    }

    /**
     * The dialog has only OK and cannot be cancelled, so when finish is true the activity closes
     * only after the user acknowledges the message.
     */
    public static void showDialogAndFinish(final Activity activity, String title, String message,
            final boolean finish) {
        showDialog(activity, title, message, activity.getString(android.R.string.ok), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * The resource must be a bitmap drawable, since the cast fails for vector or shape drawables.
     * The pixels are recompressed to a JPEG at quality 100.
     */
    public static byte[] drawableToJpeg(Context context, int id) {
        Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(id)).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG,
                100, stream);
        return stream.toByteArray();
    }

    /**
     * The thumbnail is stored as a Base64 string in the app-state preferences. An empty or absent
     * value falls back to the bundled default picture encoded as JPEG.
     */
    public static byte[] getProfileImage(Context context) {
        String imageData = getStringPref(context, "profile_thumb_image_data", "");
        return (imageData.length() != 0) ? Base64.decode(imageData, Base64.DEFAULT) : drawableToJpeg(context, R.drawable.default_profile_pic);
    }

    public static void showMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //: We don't do anything
            }
        });
        builder.create().show();
    }

    /**
     * A units value of 0 means miles and 1 means kilometres. Any other value, including -1, is
     * replaced by the "weight" setting. For example, units 7 with that setting at "1" formats 12
     * as "12" followed by the kilometres string.
     */
    public static String formatDistance(Context context, int value, int units) {
        if ((units == -1) || ((units != 0) && (units != 1))) {
            units = Integer.parseInt(getStringPref(context, "weight", "0"));
        }
        return String.format("%d %s", value, context.getString((units == 0) ? R.string.miles
                : R.string.kilometres));
    }

    public static void openSettings(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    public static void openAbout(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    public static void openHelp(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }

    /**
     * Reports BillingManager.hasTrial as it stands, not a subscription query.
     */
    public static boolean hasSubscription() {
        BillingManager manager = BillingManager.getInstance();
        return manager.hasTrial();
    }
    
    /**
     * Reports BillingManager.hasSubscription.
     */
    public static boolean hasPurchase() {
        return BillingManager.getInstance().hasSubscription();
    }
    
    /**
     * Ads are suppressed while billing is still loading, so they never show before ownership is
     * known, and also when either check above succeeds.
     */
    public static boolean showAds() {
        BillingManager manager = BillingManager.getInstance();
        return !(manager.isLoading()
                || hasPurchase() || hasSubscription());
    }
    
    public static String getProductPrice(String product) {
        BillingManager manager = BillingManager.getInstance();
        return manager.getPrice(product);
    }

    /**
     * Shows at most one remove-ads prompt at a time and none after the user declined in this
     * process. The subscribe label is filled with the "gfiap005" product price from
     * BillingManager.
     */
    public static void showRemoveAdsDialog(final Activity activity) {
        if (!adsDismissed && ((removeAdsDialog == null) || !removeAdsDialog.isShowing())) {
            removeAdsDialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.alert_remove_ads)
                    .setTitle(R.string.title_remove_ad)
                    .setPositiveButton(String.format(activity.getString(R.string.button_subscribe), AppHelper.getProductPrice("gfiap005")),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // A second purchase flow is not started while one is in
                                    // progress; the user gets an information message instead.
                                    if (BillingManager.getInstance().isPurchasing()) {
                                        AppHelper.showMessage(activity, activity.getString(R.string.title_information),
                                                activity.getString(R.string.alert_purchase_active));
                                    } else {
                                        initBilling(activity, "gfiap005");
                                    }
                                }
                            })
                    .setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            adsDismissed = true;
                        }
                    }).create();
            removeAdsDialog.show();
        }
    }

    /**
     * Starts BillingManager's subscribe flow for this activity; item is passed but not read.
     */
    public static void initBilling(Activity activity, String item) {
        BillingManager manager = BillingManager.getInstance();
        manager.subscribe(activity);
    }


    /**
     * Returns the live shared list, not a copy, so callers' changes affect everyone.
     */
    public static ArrayList<ApiClient.Follow> getCatches() {
        if (catches == null) {
            catches = new ArrayList<ApiClient.Follow>(10);
        }
        return catches;
    }
    
    /**
     * Replaces the shared list reference; a null argument is turned back into a new empty list on
     * the next getCatches.
     */
    public static void setCatches(ArrayList<ApiClient.Follow> catches) {
        AppHelper.catches = catches;
    }
    
    public static int getCatchLimit() {
        return AppHelper.catchLimit;
    }
    
    /**
     * False while the limit is 0 and once the list holds limit entries; for example, with limit 10
     * and 10 entries, no more catches can be added.
     */
    public static boolean canAddCatch() {
        return getCatches().size() < getCatchLimit();
    }

    public static void clearCatches() {
        if (catches != null) {
            catches.clear();
        }
    }
    
    public static void setCatchLimit(int limit) {
        AppHelper.catchLimit = limit;
    }

    /**
     * Matches on the angler id, not the catch id, so it answers whether any catch in the list
     * belongs to that angler.
     */
    public static boolean hasCatch(long anglerId) {
        ArrayList<ApiClient.Follow> spots = getCatches();
        for (ApiClient.Follow spot : spots) {
            if (spot.getAnglerId() == anglerId) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Duplicates by id are ignored, keeping ids unique in the list; the first object added for an
     * id wins.
     */
    public static void addCatch(ApiClient.Follow spot) {
        long id = spot.getId();
        ArrayList<ApiClient.Follow> spots = getCatches();
        for (ApiClient.Follow check : spots) {
            if (check.getId() == id) {
                return;
            }
        }
        spots.add(spot);
    }
    
    public static ApiClient.Follow findCatch(long id) {
        ArrayList<ApiClient.Follow> spots = getCatches();
        for (ApiClient.Follow spot : spots) {
            if (spot.getId() == id) {
                return spot;
            }
        }
        
        return null;
    }
    
    /**
     * Removes only the first entry with that id and reports whether one was found.
     */
    public static boolean removeCatch(long id) {
        ArrayList<ApiClient.Follow> spots = getCatches();
        for (ApiClient.Follow spot : spots) {
            if (spot.getId() == id) {
                // Returning right after removing keeps the for-each loop from advancing over the
                // changed list, which would throw ConcurrentModificationException.
                catches.remove(spot);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Loads the typeface once per process, and later calls reuse it whatever context they pass.
     */
    public static void applyEdoFont(Context context, Object view) {
        if (edoFont == null) {
            edoFont = Typeface.createFromAsset(context.getResources().getAssets(), "edo.ttf");
        }
        applyFont(edoFont, view);
    }
    
    public static void applyAllerFont(Context context, Object view) {
        if (allerFont == null) {
            allerFont = Typeface.createFromAsset(context.getResources().getAssets(), "Aller_Lt.ttf");
        }
        applyFont(allerFont, view);
    }
    
    /**
     * Accepts a text view or a TextPaint; any other object, including null, is ignored.
     */
    protected static void applyFont(Typeface font, Object view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        } else if (view instanceof EditText) {
            ((EditText) view).setTypeface(font);
        } else if (view instanceof TextPaint) {
            ((TextPaint) view).setTypeface(font);
        } else if (view instanceof Button) {
            ((Button) view).setTypeface(font);
        }
    }

    /**
     * Does nothing when no view has focus, since hiding the soft keyboard needs a window token.
     * HIDE_NOT_ALWAYS leaves it up when it was shown explicitly by the user.
     */
    static void hideKeyboard(Activity activity) {
        View focusView = activity.getCurrentFocus();
        if (focusView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    /**
     * Returns the bitmap rotated upright according to the image's EXIF orientation tag. Normal,
     * flipped or unknown orientations, a read failure, or running out of memory all return the
     * bitmap passed in unchanged. For example, a 4000x3000 bitmap tagged ROTATE_90 comes back
     * 3000x4000.
     */
    public static Bitmap fixOrientation(Bitmap bitmap, Context context, Uri uri) {
        // The picture's stream is read, which a content URI gives as well as a file
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            int angle = -1;
            ExifInterface exif = new ExifInterface(input);
            // The default ORIENTATION_NORMAL covers images with no tag and leaves angle at -1.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
                
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
                
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
            }
            
            if (angle != -1) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                try {
                    // Filtering is enabled, which only matters here if a rotation lands off whole
                    // pixels. The copy doubles memory briefly, hence the OutOfMemoryError
                    // handling.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return bitmap;
    }
    
    /**
     * Fills latitude, longitude and time on the caller's Location from EXIF GPS tags; the caller
     * owns the Location and reads it afterwards.
     */
    public static void readExifLocation(Context context, Uri uri, Location location) {
        // Read EXIF data from the picture's stream, which a content URI gives as well as a file
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            ExifInterface exif;
            exif = new ExifInterface(input);
            // getLatLong writes latitude into element 0 and longitude into element 1. It returns
            // false when the GPS tags are absent, leaving the location untouched.
            float[] latLng = new float[2];
            if (exif.getLatLong(latLng)) {
                location.setLatitude(latLng[0]);
                location.setLongitude(latLng[1]);
            }
            // A missing GPS date or time stamp makes getAttribute return null and the split throw;
            // the position already read is kept.
            String[] date = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP).split(":", 3);
            String[] time = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP).split(":", 3);
            Time dateTime = new Time();
            // The separate date and time fields are rebuilt into the compact yyyyMMddTHHmmssZ form
            // that Time.parse accepts. The trailing Z makes it parse as UTC, which is how GPS
            // stamps are recorded.
            dateTime.parse(String.format("%04d%02d%02dT%02d%02d%02dZ", Integer.valueOf(date[0]), Integer.valueOf(date[1]),
                                         Integer.valueOf(date[2]), Integer.valueOf(time[0]), Integer.valueOf(time[1]),
                                         Integer.valueOf(time[2])));
            // Location time is in milliseconds, as toMillis gives it.
            location.setTime(dateTime.toMillis(true));
        } catch (Exception e) {
            // The time is then 0; a picture that cannot be read leaves latitude and longitude at
            // 0 too, which readPhotoMetadata reads as "no location".
            location.setTime(0);
        }
    }
    
    /**
     * "0.0" keeps versionToNumber from failing before setAppVersion runs.
     */
    public static String getAppVersion() {
        return (appVersion != null) ? appVersion : "0.0";
    }
    
    /**
     * Expected once at startup; the version string is what getAppVersion and versionToNumber read.
     */
    public static void setAppVersion(String version, int code) {
        appVersion = version;
        versionCode = code;
    }
    
    /**
     * Session id from the app-state file, 0 when never saved.
     */
    public static int getSessionId(Context context) {
        return getPrefs(context, 0).getInt("session_id", 0);
    }
    
    /**
     * type indexes the two-slot array, so only 0 (app state) and 1 (default settings) are valid.
     * The first call for each slot fixes which file later calls get.
     */
    private static SharedPreferences getPrefs(Context context, int type) {
        if (prefs[type] == null) {
            if (type == 0) {
                // The application context is used so the cached object is not tied to the calling
                // activity.
                prefs[0] = context.getApplicationContext().getSharedPreferences("com.prilelix.fishing.APP_STATE",
                        Context.MODE_PRIVATE);
            } else {
                prefs[1] = PreferenceManager.getDefaultSharedPreferences(context);
            }
        }
        return prefs[type];
    }
    
    /**
     * Writes every entry into the app-state file in one commit, whatever getPrefsType would say
     * for the key. Values of types other than Integer, String, Boolean and Float, and null values,
     * are skipped silently. The result is commit's synchronous success flag, or false on an
     * exception.
     */
    public static boolean savePreferences(Context context, HashMap<String, Object> values) {
        try {
            SharedPreferences.Editor editor = getPrefs(context, 0).edit();
            for (String key : values.keySet()) {
                Object value = values.get(key);
                if (value instanceof Integer) {
                    editor.putInt(key, ((Integer) value).intValue());
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, ((Boolean) value).booleanValue());
                } else if (value instanceof Float) {
                    editor.putFloat(key, ((Float) value).floatValue());
                }
            }
            return editor.commit();
        } catch (Exception e) {
            
        }
        
        return false;
    }
    
    /**
     * For example, "weight" maps to 1 and "session_id" to 0.
     */
    private static int getPrefsType(String key) {
        //: Settings keys live in the default preferences, everything else in the app state preferences
        return ("weight".equals(key) || "show_fisheries".equals(key) || "search_range".equals(key))
                ? 1 : 0;
    }
    
    /**
     * A value stored under another type throws ClassCastException in SharedPreferences, which is
     * caught here so the default is returned.
     */
    public static Float getFloatPref(Context context, String key, Float defaultValue) {
        try {
            return getPrefs(context, getPrefsType(key)).getFloat(key, defaultValue);
        } catch (Exception e) {
            
        }
        return defaultValue;
    }
    
    public static String getStringPref(Context context, String key, String defaultValue) {
        try {
            return getPrefs(context, getPrefsType(key)).getString(key, defaultValue);
        } catch (Exception e) {
            
        }
        return defaultValue;
    }
    
    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        try {
            return getPrefs(context, getPrefsType(key)).getBoolean(key, defaultValue);
        } catch (Exception e) {
            
        }
        return defaultValue;
    }
    
    /**
     * Tries an int first. When the key holds a string, as a list setting stores "1", getInt throws
     * and the second block parses the string instead, giving 1.
     */
    public static int getIntPref(Context context, String key, int defaultValue) {
        try {
            return getPrefs(context, getPrefsType(key)).getInt(key, defaultValue);
        } catch (Exception e) {
            
        }
        
        // The default is passed in string form so a missing key parses back to the same default; a
        // string that is not an integer falls through to defaultValue.
        try {
            //: In case it was saved as a string
            Object value = getPrefs(context, getPrefsType(key)).getString(key, String.format("%d", defaultValue));
            if (value instanceof String) {
                return Integer.parseInt((String) value);
            }
        } catch (Exception e) {
        
        }
        
        return defaultValue;
    }

    /**
     * Creates a pool with capacity 5 on first request for a size and returns the same pool for
     * later requests of that size.
     */
    private static BitmapPool getBitmapPool(int width, int height) {
        String bitmapPoolName = String.format("%d%d", width, height);
        if (bitmapPools == null) {
            bitmapPools = new HashMap<String, BitmapPool>(3);
        }
        BitmapPool bitmapPool;
        if (bitmapPools.containsKey(bitmapPoolName)) {
            bitmapPool = bitmapPools.get(bitmapPoolName);
        } else {
            bitmapPool = new BitmapPool(width, height, 5);
            bitmapPools.put(bitmapPoolName, bitmapPool);
        }
        return bitmapPool;
    }
    
    /**
     * Overlays a new ImageView showing imageData on top of the view with viewId. It matches that
     * view's top-left corner and is inset by margin dp. layout must be a RelativeLayout, because
     * the generated layout params are cast to RelativeLayout.LayoutParams.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void addPhotoThumbnail(Context context, ViewGroup layout, int viewId, byte[] imageData, int margin,
            boolean important, int reqWidth, int reqHeight) {
        View view = layout.findViewById(viewId);
        int width = 0, height = 0;
        
        // An ImageView is measured by its drawable's intrinsic size, which must not be null.
        if (view instanceof ImageView) {
            width = ((ImageView) view).getDrawable().getIntrinsicWidth();
            height = ((ImageView) view).getDrawable().getIntrinsicHeight();
        } else if (view instanceof ViewGroup) {
            // A ViewGroup uses its laid-out size, which is 0 before layout, and always gets a 2 dp
            // margin whatever was passed.
            width = view.getWidth();
            height = view.getHeight();
            margin = 2;
        } else {
            return;
        }

        // A nonzero request in dp overrides the measured size; for example, 100 dp at density 2
        // gives 200 px.
        if (reqWidth != 0) {
            width = dpToPx(context, reqWidth);
        }
        
        if (reqHeight != 0) {
            height = dpToPx(context, reqHeight);
        }

        int pixelMargin = dpToPx(context, margin);
        
        // The margin is taken off both sides. Continuing the example, a 4 dp margin is 8 px, so
        // 200 px becomes 184 px wide.
        width -= pixelMargin * 2;
        height -= pixelMargin * 2;
        
        // Only important thumbnails decode at the target size with pool reuse; others pass 0,
        // which skips reuse and decodes at full size.
        Bitmap bitmap = decodeReusedBitmap(imageData, important ? width : 0, important ? height : 0);
        ImageView image = new ImageView(context);
        layout.addView(image);
        image.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, viewId);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, viewId);
        layoutParams.width = width;
        layoutParams.height = height;
        // Only the left and top margins are set, so the inset plus the reduced size keeps the
        // image inside the target's bounds.
        layoutParams.setMargins(pixelMargin, pixelMargin, 0, 0);
        image.setLayoutParams(layoutParams);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Decodes at the image's own resolution; width and height only choose which pooled bitmap may
     * be reused.
     */
    static Bitmap decodeReusedBitmap(byte[] imageData, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, halving memory but dropping
        // alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // inBitmap reuse needs Honeycomb or later, and both sizes must be nonzero to pick a pool.
        if ((width != 0) && (height != 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            BitmapPool bitmapPool = getBitmapPool(width, height);
            if (bitmapPool != null) {
                // When the pool has no bitmap of that size this sets null, and the decoder
                // allocates a new bitmap.
                options.inBitmap = bitmapPool.takeMatching(width, height);
            }
        }
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
    }
    
    /**
     * Scales by the display density over the 160dpi baseline. For example, at 320dpi (density 2),
     * 10dp gives 20px.
     */
    public static int dpToPx(Context context, int dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; for example, density 1.5 and 3 dp gives 4.5, which rounds
        // to 5 px.
        return Math.round(density * dpValue);
    }
    
    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept implicit intents through
     * CATEGORY_DEFAULT, which is how startActivity resolves them.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .size() > 0;
    }
    
    /**
     * Returns null when no gallery app can pick from external images, so callers must check before
     * launching.
     */
    public static Intent pickImageIntent(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (!AppHelper.isIntentAvailable(context, pickIntent)) {
            return null;
        }
        return pickIntent;
    }
    
    /**
     * Returns null on devices with no camera app to handle the capture request.
     */
    public static Intent captureImageIntent(Context context) {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!AppHelper.isIntentAvailable(context, captureIntent)) {
            return null;
        }
        return captureIntent;
    }

    /**
     * The file name is root followed by a generated number and ".jpg", unique within dir. root
     * must be at least three characters, or createTempFile throws, and null is returned on
     * IOException.
     */
    public static File createImageFile(File dir, String root) {
        File imageFile = null;
        try {
            imageFile = File.createTempFile(root, ".jpg", dir);
        } catch (IOException e) {
            
        }
        return imageFile;
    }

    /**
     * Creates an empty JPEG in the shared Pictures directory for a camera app to write into and
     * returns a FileProvider URI for it. It returns null when the directory is unusable or any
     * step throws.
     */
    public static Uri createPhotoUri(Context context) {
        Uri imageUri = null;
        try {
            // mkdirs reports failure only by return value, so the isDirectory check below decides
            // whether to continue.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            if (dir.isDirectory()) {
                File imageFile = createImageFile(dir, "fishon");
                if (imageFile != null) {
                    // The FileProvider configuration must cover this external path; getUriForFile
                    // throws otherwise, which the catch turns into null.
                    imageUri = FileProvider.getUriForFile(context, "com.prilelix.fishing.fileprovider", imageFile);
                }
            }
        } catch (Exception e) {
            
        }
        return imageUri;
    }
    
    /**
     * A "fishing.server" system property overrides the default base URL.
     */
    public static String getServerUrl() {
        return System.getProperty("fishing.server", "https://app.angler-service.example/web");
    }

    /**
     * Returns a Bundle with keys "uri", "time" (milliseconds, 0 when unknown), "lat" and "lng".
     * Both coordinates are 0 when no position could be found.
     */
    public static Bundle readPhotoMetadata(Context context, Uri uri) {
        //: Ask the MediaStore for the date and location of the photo
        String[] projection = {
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE };
        CursorLoader loader = new CursorLoader(context,
                uri,
                projection,   //: columns to return
                null,         //: selection
                null,         //: selection args
                null);        //: sort order
        // loadInBackground runs the query synchronously on the calling thread, so this method
        // blocks while it does so.
        Cursor cursor = loader.loadInBackground();

        // Only the first row is read, since the URI names a single image.
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
        // MediaStore's DATE_TAKEN is in milliseconds since the epoch, matching the Location time
        // set by readExifLocation.
        long time = (index != -1) ? cursor.getLong(index) : 0;
        double lat = 0, lng = 0;
        // Coordinates are read only when both columns exist; the assignments to index serve just
        // as the existence test.
        if (((index = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE)) != -1) &&
                ((index = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE)) != -1)) {
            lat = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
            lng = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
        }
        cursor.close();
        //: If MediaStore didn't find them, look again via EXIF data
        if ((lat == 0) && (lng == 0)) {
            // The EXIF fallback only replaces the position; time keeps the MediaStore value.
            Location location = new Location("exif");
            // lat and lng stay 0 when neither source has a position.
            AppHelper.readExifLocation(context, uri, location);
            lat = location.getLatitude();
            lng = location.getLongitude();
        }
        
        // "uri" is stored as a string, so callers rebuild it with Uri.parse.
        Bundle bundle = new Bundle();
        bundle.putString("uri", uri.toString());
        bundle.putLong("time", time);
        bundle.putDouble("lat", lat);
        bundle.putDouble("lng", lng);
        return bundle;
    }

    /**
     * Asks the system media scanner to index the file so gallery apps and MediaStore queries can
     * see it.
     */
    public static void scanMediaFile(Context context, Uri uri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        context.sendBroadcast(mediaScanIntent);
    }
    
}
