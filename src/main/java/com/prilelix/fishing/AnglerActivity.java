/*
 * Hosts an angler's catch list and, on layouts that include it, a catch detail pane beside it. The
 * session, user and position come from the launch intent built by createIntent and are kept across
 * recreation in saved state. The activity acts as listener for both fragments and for the share
 * and comment dialogs: it turns the shared progress indicator on and off, routes a selected catch
 * to the pane or to CatchViewActivity, and chains sharing from the picker through
 * FacebookPublisher back to the server.
 */
package com.prilelix.fishing;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

public class AnglerActivity extends BaseActivity
        implements AnglerFragment.AnglerListener,
        CatchViewFragment.CatchViewListener,
        ShareDialogFragment.ShareListener,
        FacebookPublisher.ShareListener,
        CommentDialogFragment.CommentDialogListener {

    private long sessionId = 0;
    private int userId = 0;
    private String lat = "";
    private String lng = "";

    private FacebookPublisher socialHelper = null;
    private ApiClient.Catch pendingCatch = null;

    /**
     * All four values travel in one nested bundle under a single extra key, which onCreate reads
     * back with the same key names.
     */
    public static Intent createIntent(Context context, long sessionId, int userId, String lat, String lng) {
        Intent i = new Intent(context, AnglerActivity.class);
        Bundle b = new Bundle();

        b.putLong("session_id", sessionId);
        b.putInt("user_id", userId);
        b.putString("lat", lat);
        b.putString("lng", lng);

        i.putExtra("com.prilelix.fishing.ANGLER_ACTIVITY_EXTRA", b);

        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup baseLayout;
        LayoutInflater lf;

        Intent intent = getIntent();
        Bundle bundle = null;

        // Created first so onActivityResult can pass share results to it.
        socialHelper = new FacebookPublisher(this);

        if (intent != null) {
            bundle = intent.getBundleExtra("com.prilelix.fishing.ANGLER_ACTIVITY_EXTRA");
        }

        // Without the extra bundle the defaults stay: session and user 0 and empty coordinates.
        if (bundle != null) {
            sessionId = bundle.getLong("session_id");
            userId = bundle.getInt("user_id");
            lat = bundle.getString("lat");
            lng = bundle.getString("lng");
        }

        lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        baseLayout = (ViewGroup) lf.inflate(R.layout.standard_layout, null, false);
        lf.inflate(R.layout.activity_angler, (ViewGroup) baseLayout.findViewById(R.id.main_layout), true);

        AppHelper.addToolbar(this, (ViewGroup) baseLayout.findViewById(R.id.base_layout), 0);

        // The layout is set only after the extras are read, so a fragment attached while it
        // inflates gets these values through onFragmentReady.
        setContentView(baseLayout);

        // Saved values replace the intent's. If the detail pane is present and already holds a
        // catch, its image is faded out as after a fresh load.
        if (savedInstanceState != null) {
            sessionId = savedInstanceState.getLong("session_id");
            userId = savedInstanceState.getInt("user_id");
            lat = savedInstanceState.getString("lat");
            lng = savedInstanceState.getString("lng");

            CatchViewFragment viewFragment = (CatchViewFragment) getSupportFragmentManager().
                        findFragmentById(R.id.view_fragment);

            if (viewFragment != null && viewFragment.isInLayout() && viewFragment.hasCatch()) {
                fadeOutImage();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("session_id", sessionId);
        outState.putInt("user_id", userId);
        outState.putString("lat", lat);
        outState.putString("lng", lng);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FacebookPublisher gets the result first; it goes to the superclass only when the
        // publisher reports it did not handle it.
        if (!socialHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Fades out the image view of the catch pane
    protected void fadeOutImage() {
        ImageView imageView;
        View catchViewPane = findViewById(R.id.catch_view_pane);

        imageView = (ImageView) catchViewPane.findViewById(R.id.imageView);

        // An image already at alpha 0 is left alone; otherwise it animates from fully opaque to
        // transparent over 1000 ms.
        if (imageView.getAlpha() != 0.0) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(imageView, "alpha", 1.0f, 0.0f);

            anim.setDuration(1000);
            anim.start();
        }
    }

    @Override
    public void onListLoaded(AnglerFragment anglerFragment) {
        AppHelper.setProgressVisible(this, false);
    }

    @Override
    public void onListLoading(AnglerFragment anglerFragment) {
        AppHelper.setProgressVisible(this, true);
    }

    @Override
    public void onFragmentReady(AnglerFragment anglerFragment) {
        // Called from the fragment's onAttach, so the arguments are in place before the fragment's
        // onCreate reads them.
        anglerFragment.setAnglerArgs(userId, lat, lng);
    }

    @Override
    public void onShowAngler(CatchViewFragment catchViewFragment, ApiClient.Catch catchItem) {
    }

    @Override
    public void onShowMap(CatchViewFragment catchViewFragment, ApiClient.Catch catchItem) {
    }

    @Override
    public void onCatchSelected(AnglerFragment anglerFragment, long catchId) {
        CatchViewFragment viewFragment = (CatchViewFragment)
                getSupportFragmentManager().findFragmentById(R.id.view_fragment);

        // With the detail pane on screen the catch loads in place; otherwise a separate
        // CatchViewActivity opens for it.
        if (viewFragment != null && viewFragment.isInLayout()) {
            viewFragment.loadCatch(sessionId, catchId, false);
        } else {
            Intent intent = CatchViewActivity.createIntent(this, sessionId, catchId, false);
            startActivity(intent);
        }
    }

    @Override
    public void onAddComment(CatchViewFragment catchViewFragment, long catchId) {
        CommentDialogFragment frag = CommentDialogFragment.newInstance(sessionId, catchId);
        frag.show(getSupportFragmentManager(), "new_comment");
    }

    @Override
    public void onShowImage(CatchViewFragment catchViewFragment, ApiClient.Catch catchItem) {
        AppHelper.viewPhoto(this, catchItem);
    }

    @Override
    public void onLoadFinished(CatchViewFragment catchViewFragment) {
        fadeOutImage();
        AppHelper.setProgressVisible(this, false);
    }

    @Override
    public void onLoadStarted(CatchViewFragment catchViewFragment) {
        AppHelper.setProgressVisible(this, true);
    }

    @Override
    public void onShowComments(CatchViewFragment catchViewFragment, long catchId) {
        Configuration config = getResources().getConfiguration();

        // Among the screen size values only the extra-large one has this bit set, so there the
        // comment list shows as a dialog and on other sizes as its own activity.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) != 0) {
            CommentListFragment dialogFrag = CommentListFragment.newInstance(sessionId, catchId);
            dialogFrag.show(getSupportFragmentManager(), "CommentList");
        } else {
            Intent intent = CommentListActivity.newIntent(this, sessionId, catchId);

            startActivity(intent);
        }
    }

    @Override
    public void onShare(CatchViewFragment catchViewFragment, ApiClient.Catch catchItem) {
        // The catch is kept until the user picks a share option, since the picker dialog is
        // created without it.
        this.pendingCatch = catchItem;

        ShareDialogFragment sharePickerFragment = ShareDialogFragment.newInstance();
        sharePickerFragment.show(this.getSupportFragmentManager(), "share_picker");
    }

    @Override
    public void onCommentDialogShown(CommentDialogFragment commentDialogFragment) {
        AppHelper.setProgressVisible(this, true);
    }

    /**
     * Progress was turned on when the dialog was shown; here it is turned off, the dialog closed
     * and the new comment added to the detail pane.
     */
    @Override
    public void onCommentSaved(CommentDialogFragment commentDialogFragment, ApiClient.Comment comment) {
        AppHelper.setProgressVisible(this, false);
        commentDialogFragment.dismiss();

        CatchViewFragment catchViewFragment = (CatchViewFragment)
                getSupportFragmentManager().findFragmentById(R.id.view_fragment);

        catchViewFragment.addComment(comment);

        Toast.makeText(this, R.string.alert_comment_saved, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onShareOptionOne() {
        socialHelper.share(pendingCatch);
    }

    @Override
    public void onShareOptionTwo() {
    }

    @Override
    public void onShareStarted(ApiClient.Catch catchItem) {
        AppHelper.setProgressVisible(this, true);
    }

    /**
     * After the external share completes, the share is recorded on the server for this session and
     * catch; onPublishFinished then hides the progress indicator shown in onShareStarted.
     */
    @Override
    public void onShareFinished(ApiClient.Catch catchItem) {
        socialHelper.shareCatch(sessionId, catchItem.getId());
    }

    @Override
    public void onPublishFinished() {
        AppHelper.setProgressVisible(this, false);
    }
}
