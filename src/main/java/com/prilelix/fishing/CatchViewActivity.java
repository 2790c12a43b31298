/*
 * Hosts one CatchViewFragment for a single catch, chosen by the session and catch ids from the
 * launching intent. It answers the fragment's callbacks by opening related screens: the angler,
 * location, photo, comment list, new comment and share options. The ids and the angler-link flag
 * survive recreation through instance state, while the fragment itself is restored by the fragment
 * manager. New comments arrive either from CommentDialogFragment or as an activity result, and
 * both paths add the comment to the fragment found under the catch_view tag.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public class CatchViewActivity extends BaseActivity implements
        CatchViewFragment.CatchViewListener, ShareDialogFragment.ShareListener,
        FacebookPublisher.ShareListener, CommentDialogFragment.CommentDialogListener {
    private long sessionId = 0;
    private long catchId = 0;
    private boolean showAnglerLink = false;

    /**
     * Created in onCreate and given the first chance at every activity result.
     */
    private FacebookPublisher shareHelper = null;
    /**
     * The catch remembered when the share picker opens, later used by onShareOptionOne.
     */
    private ApiClient.Catch selectedCatch = null;

    public static Intent createIntent(Context context, long sessionId,
                                      long catchId, boolean showAnglerLink) {
        Intent intent = new Intent(context, CatchViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("session_id", sessionId);
        bundle.putLong("catch_id", catchId);
        bundle.putBoolean("show_angler_link", showAnglerLink);
        intent.putExtra("com.prilelix.fishing.CATCH_VIEW_EXTRA", bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Unlike the map screen, the fragment goes straight into main_layout of the standard
        // layout.
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.standard_layout, null, false);
        AppHelper.addToolbar(this, (ViewGroup) content.findViewById(R.id.base_layout), 0);
        setContentView(content);
        shareHelper = new FacebookPublisher(this);

        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getBundleExtra("com.prilelix.fishing.CATCH_VIEW_EXTRA");
        }

        // Intent values are read on every create, and saved state overrides them below when
        // present.
        if (bundle != null) {
            sessionId = bundle.getLong("session_id");
            catchId = bundle.getLong("catch_id");
            showAnglerLink = bundle.getBoolean("show_angler_link");
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Only create the fragment if there is not a copy stored by the
        // system.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment catchViewFragment;
            // The last flag is false here, whereas the map screen's dialog variant passes true.
            catchViewFragment = CatchViewFragment.newInstance(sessionId,
                    catchId, showAnglerLink, false);
            transaction.add(R.id.main_layout, catchViewFragment, "catch_view");
            transaction.commit();
        } else {
            sessionId = savedInstanceState.getLong("session_id");
            catchId = savedInstanceState.getLong("catch_id");
            showAnglerLink = savedInstanceState.getBoolean("show_angler_link");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("session_id", sessionId);
        outState.putLong("catch_id", catchId);
        outState.putBoolean("show_angler_link", showAnglerLink);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_common, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handle item selection
        switch (item.getItemId()) {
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
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Results claimed by the share helper go no further. Request code 1 is the
        // NewCommentActivity started in onAddComment.
        if (!shareHelper.onActivityResult(requestCode, resultCode, data)) {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 1: // new comment
                        // The saved comment comes back as a serializable extra.
                        showSavedComment((ApiClient.Comment) data.getSerializableExtra(NewCommentActivity.NEW_COMMENT_RESULT));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Needs the catch_view fragment, added in onCreate or restored by the system, to be present.
     */
    private void showSavedComment(ApiClient.Comment comment) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        CatchViewFragment catchViewFragment =
                (CatchViewFragment) fragmentManager.findFragmentByTag("catch_view");
        catchViewFragment.addComment(comment);
        Toast.makeText(this, R.string.alert_comment_saved, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAddComment(CatchViewFragment fragment, long id) {
        try {
            // Throws when this layout provides no dialog size, so fall back to a full activity
            getResources().getDimensionPixelSize(R.dimen.fragment_new_comment_width);
            CommentDialogFragment dialog = CommentDialogFragment.newInstance(sessionId, id);
            dialog.show(getSupportFragmentManager(), "new_comment");
        } catch (Resources.NotFoundException e) {
            // The full-screen path receives only the id, narrowed to int, and returns through
            // onActivityResult with request code 1.
            Intent intent = NewCommentActivity.createIntent(this, (int) id);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onShowImage(CatchViewFragment fragment, ApiClient.Catch catchItem) {
        AppHelper.viewPhoto(this, catchItem);
    }

    @Override
    public void onLoadFinished(CatchViewFragment fragment) {
        AppHelper.setProgressVisible(this, false);
    }

    @Override
    public void onLoadStarted(CatchViewFragment fragment) {
        AppHelper.setProgressVisible(this, true);
    }

    @Override
    public void onShowComments(CatchViewFragment fragment, long catchId) {
        try {
            // Throws when this layout provides no dialog size, so fall back to a full activity
            getResources().getDimensionPixelSize(R.dimen.fragment_comment_list_width);
            CommentListFragment dialog = CommentListFragment.newInstance(sessionId, catchId);
            dialog.show(getSupportFragmentManager(), "comment_list");
        } catch (Resources.NotFoundException e) {
            Intent intent = CommentListActivity.newIntent(this, sessionId, catchId);
            startActivity(intent);
        }
    }

    @Override
    public void onShare(CatchViewFragment fragment, ApiClient.Catch catchItem) {
        // Stored before the picker opens because the share option callbacks receive no catch.
        selectedCatch = catchItem;
        ShareDialogFragment dialog = ShareDialogFragment.newInstance();
        dialog.show(getSupportFragmentManager(), "share_picker");
    }

    @Override
    public void onShowMap(CatchViewFragment fragment, ApiClient.Catch catchItem) {
        // Opens LocationActivity at the catch's coordinates with its description, passing the
        // remaining arguments as fixed values.
        Intent intent = LocationActivity.newIntent(this,
                new LatLng(catchItem.getLat(), catchItem.getLng()),
                catchItem.getDescription(), GoogleMap.MAP_TYPE_SATELLITE,
                false, false, 18);
        startActivity(intent);
    }

    @Override
    public void onShowAngler(CatchViewFragment fragment, ApiClient.Catch catchItem) {
        startActivity(AnglerActivity.createIntent(this, sessionId, catchItem.getUserId(), "", ""));
    }

    @Override
    public void onShareStarted(ApiClient.Catch catchItem) {
        // Progress stays visible from share start until onPublishFinished hides it.
        AppHelper.setProgressVisible(this, true);
    }

    @Override
    public void onShareFinished(ApiClient.Catch catchItem) {
        // Once sharing reports it has finished, the helper is asked to share the catch by its id
        // within this session.
        shareHelper.shareCatch(sessionId, catchItem.getId());
    }

    @Override
    public void onPublishFinished() {
        AppHelper.setProgressVisible(this, false);
    }

    @Override
    public void onShareOptionOne() {
        shareHelper.share(selectedCatch);
    }

    @Override
    public void onShareOptionTwo() {
    }

    @Override
    public void onCommentDialogShown(CommentDialogFragment dialog) {
        AppHelper.setProgressVisible(this, true);
    }

    @Override
    public void onCommentSaved(CommentDialogFragment dialog, ApiClient.Comment comment) {
        AppHelper.setProgressVisible(this, false);
        dialog.dismiss();
        // Hides progress and dismisses the dialog first, then adds the comment to the fragment and
        // shows a short toast.
        showSavedComment(comment);
    }
}
