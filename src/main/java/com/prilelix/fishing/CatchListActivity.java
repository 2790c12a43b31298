/*
 * Hosts a catch list and, where the layout has a second pane, a catch view fragment; otherwise
 * selecting a catch starts CatchViewActivity. The list parameters arrive in a bundle extra from
 * createIntent, or a deep link supplies one catch id that is shown in onResume. The activity
 * listens to the view, share and comment dialogs and toggles the progress bar on their start and
 * finish callbacks. Sharing runs onShare (stores selectedCatch), then the picker's option one,
 * then onShareFinished (records the share), then onPublishFinished.
 */
package com.prilelix.fishing;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

public class CatchListActivity extends BaseActivity
        implements CatchListFragment.CatchListListener,
                    CatchViewFragment.CatchViewListener,
                    ShareDialogFragment.ShareListener,
                    FacebookPublisher.ShareListener,
                    CommentDialogFragment.CommentDialogListener {
    private long sessionId = 0;
    /**
     * Passed with viewType to the list fragment when it attaches.
     */
    private long searchData = 0;
    private int viewType = 0;
    private FacebookPublisher shareHelper = null;
    private ApiClient.Catch selectedCatch = null;
    /**
     * Set from a deep link in onCreate and consumed in onResume, so the catch is shown once the
     * fragments have been created.
     */
    private long pendingCatchId = 0;

    /**
     * Nests the values in a bundle under the extra key that onCreate reads back.
     */
    public static Intent createIntent(Context c, long sessionId, int viewType, long searchData) {
        Intent intent = new Intent(c, CatchListActivity.class);
        Bundle b = new Bundle();
        b.putLong("session_id", sessionId);
        b.putInt("view_type", viewType);
        b.putLong("search_data", searchData);
        intent.putExtra("com.prilelix.fishing.CATCH_LIST_EXTRA", b);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle b = (intent != null ? intent.getBundleExtra("com.prilelix.fishing.CATCH_LIST_EXTRA") : null);
        if(b != null) {
            sessionId = b.getLong("session_id");
            searchData = b.getLong("search_data");
            viewType = b.getInt("view_type");
        } else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Viewing a deep link.  Extract the catch ID from the URI
            pendingCatchId = Integer.parseInt(intent.getData().getPathSegments().get(2));
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup baselayout = (ViewGroup) inflater.inflate(R.layout.standard_layout, null, false);
        ViewGroup content = (ViewGroup)baselayout.findViewById(R.id.main_layout);
        inflater.inflate(R.layout.activity_catch_list, content, true);

        // Add toolbar
        AppHelper.addToolbar(this, (ViewGroup)baselayout.findViewById(R.id.base_layout), 0);

        setContentView(baselayout);
        // Saved values override the ones read from the intent.
        if(savedInstanceState != null) {
            // Restore previous items
            sessionId = savedInstanceState.getLong("session_id");
            searchData = savedInstanceState.getLong("search_data");
            viewType = savedInstanceState.getInt("view_type");

            CatchViewFragment fragment = (CatchViewFragment)getSupportFragmentManager().findFragmentById(R.id.view_fragment);
            // Fades the splash only when the second pane already holds a catch.
            if(fragment != null && fragment.isInLayout() && fragment.hasCatch()) {
                // This Fragment is in the second pane.
                // Fade out splash screen
                fadeOutImage();
            }
        }
        shareHelper = new FacebookPublisher(this);
    }

    @Override
    public void onResume() {
        if(pendingCatchId != 0) {
            // Show the Catch that was specified from a deep link
            showCatch(pendingCatchId, true);
            // Reset so later resumes do not reopen the same catch.
            pendingCatchId = 0;
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("session_id", sessionId);
        outState.putLong("search_data", searchData);
        outState.putInt("view_type", viewType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCatchClicked(CatchListFragment fragment, long catchId) {
        // View the catch details
        showCatch(catchId, !fragment.isUserType());
    }

    private void showCatch(long catchId, boolean incrementViews) {
        // Display catch in view pane
        CatchViewFragment viewFragment = (CatchViewFragment)getSupportFragmentManager().findFragmentById(R.id.view_fragment);
        // When the view fragment exists but is not in the layout, nothing is shown.
        if(viewFragment != null) {
            // Two-pane layout (tablet).
            if(viewFragment.isInLayout()) {
                viewFragment.loadCatch(sessionId, catchId, incrementViews);
            }
        } else {
            // Single-pane layout
            Intent intent = CatchViewActivity.createIntent(this, sessionId, catchId, incrementViews);
            startActivity(intent);
        }
    }

    @Override
    public void onCatchListAttached(CatchListFragment fragment) {
        // Called when the list fragment attaches, so it gets its view type and search data before
        // loading.
        fragment.setListArguments(viewType, searchData);
    }

    @Override
    public void onShowAngler(CatchViewFragment fragment, ApiClient.Catch catchItem) {
        // Show the anglers profile
        startActivity(AnglerActivity.createIntent(
                this,
                AppHelper.getSessionId(this),
                catchItem.getUserId(),
                "",
                ""));
    }

    @Override
    public void onShowMap(CatchViewFragment viewCatchFragment, ApiClient.Catch catchItem) {

    }

    @Override
    public void onAddComment(CatchViewFragment fragment, long catchId) {
        // Show the dialog to add a new comment
        CommentDialogFragment dialog = CommentDialogFragment.newInstance(sessionId, catchId);
        dialog.show(getSupportFragmentManager(), "new_comment");
    }

    @Override
    public void onShowImage(CatchViewFragment fragment, ApiClient.Catch catchItem) {
        // View catch details
        AppHelper.viewPhoto(this, catchItem);
    }

    /**
     * Fades the splash image from opaque to transparent over 1000 ms; skipped when alpha is
     * already 0 so repeated calls do not flash it back to opaque.
     */
    protected void fadeOutImage() {
        ImageView image = (ImageView)findViewById(R.id.catch_view_pane).findViewById(R.id.imageView);
        if(image.getAlpha() != 0) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(image, "alpha", 1f, 0f);
            anim.setDuration(1000);
            anim.start();
        }
    }

    @Override
    public void onLoadFinished(CatchViewFragment fragment) {
        fadeOutImage();

        // Hide progress bar
        AppHelper.setProgressVisible(this, false);
    }

    @Override
    public void onLoadStarted(CatchViewFragment fragment) {
        // Show progress as catch is being loaded
        AppHelper.setProgressVisible(this, true);
    }

    @Override
    public void onShowComments(CatchViewFragment fragment, long catchId) {
        try {
            // First, check to see if a larger screen context is appropriate by finding
            // a dimensional resource that isn't necessarily present.  If it can't be found
            // an exception will be thrown.
            this.getResources().getDimensionPixelSize(R.dimen.fragment_comment_list_width);

            CommentListFragment cfragment = CommentListFragment.newInstance(sessionId, catchId);
            cfragment.show(getSupportFragmentManager(), "comment_list");
        } catch(Resources.NotFoundException e) {
            // Start a new activity to view the comment list
            startActivity(CommentListActivity.newIntent(this, sessionId, catchId));
        }
    }

    @Override
    public void onShare(CatchViewFragment fragment, ApiClient.Catch catchItem) {
        // Kept for onShareOptionOne, which the picker dialog calls later.
        selectedCatch = catchItem;
        ShareDialogFragment dialog = ShareDialogFragment.newInstance();
        dialog.show(getSupportFragmentManager(), "share_picker");
    }

    @Override
    public void onCommentDialogShown(CommentDialogFragment fragment) {
        AppHelper.setProgressVisible(this, true);
    }

    @Override
    public void onCommentSaved(CommentDialogFragment fragment, ApiClient.Comment comment) {
        // Hide progress bar
        AppHelper.setProgressVisible(this, false);

        // Remove dialog
        fragment.dismiss();

        // Notify Catch View
        CatchViewFragment viewFragment = (CatchViewFragment)getSupportFragmentManager().findFragmentById(R.id.view_fragment);
        viewFragment.addComment(comment);

        // Let user know it succeeded
        AppHelper.showDialogAndFinish(
                this,
                getString(R.string.title_success),
                getString(R.string.alert_comment_saved),
                false);
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, android.content.Intent data) {
        // The share helper gets the result first; the superclass sees it only when the helper did
        // not consume it.
        if(!shareHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onShareStarted(ApiClient.Catch catchItem) {
        // Show progress bar
        AppHelper.setProgressVisible(this, true);
    }

    @Override
    public void onShareFinished(ApiClient.Catch catchItem) {
        // After the post is shared, records the share for this catch using the session id.
        shareHelper.shareCatch(sessionId, catchItem.getId());
    }

    @Override
    public void onPublishFinished() {
        // Hide progress bar
        AppHelper.setProgressVisible(this, false);
    }

    @Override
    public void onShareOptionOne() {
        shareHelper.share(selectedCatch);
    }
    @Override
    public void onShareOptionTwo() {
    }
}
