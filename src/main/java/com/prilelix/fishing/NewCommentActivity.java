package com.prilelix.fishing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * Activity for adding a comment to a catch.
 */
public class NewCommentActivity extends AppCompatActivity implements
        CommentDialogFragment.CommentDialogListener {

    // The bundle extra key for the NewCommentActivity.
    public static final String NEW_COMMENT_EXTRA = "com.prilelix.fishing.NEW_COMMENT_EXTRA";

    // Return result key for the comment returned.
    public final static String NEW_COMMENT_RESULT = "comment";

    // A bundle key for saving the current catch id in the instance bundle.
    private static final String CATCH_ID_KEY = "catch_id";

    private int catchId = 0;

    /**
     * Create an intent for adding a new comment to a catch.
     *
     * @param context Context used to create the intent.
     * @param catchId The catch id to comment on.
     * @return New comment intent.
     */
    public static Intent createIntent(Context context, int catchId) {
        Intent intent = new Intent(context, NewCommentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(CATCH_ID_KEY, catchId);
        intent.putExtra(NEW_COMMENT_EXTRA, bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standard_layout);

        AppHelper.addToolbar(this, (ViewGroup)findViewById(R.id.base_layout), 0);

        // Get catch ID from extras.
        Bundle bundle = null;
        Intent intent = getIntent();
        if (intent != null) {
            bundle = intent.getBundleExtra(NEW_COMMENT_EXTRA);
        }
        if (bundle != null) {
            catchId = bundle.getInt(CATCH_ID_KEY);
        }

        // Create the fragment UI if we just started.
        if (savedInstanceState != null) {
            catchId = savedInstanceState.getInt(CATCH_ID_KEY);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = CommentDialogFragment.newInstance(
                    AppHelper.getSessionId(this), catchId);
            ft.add(R.id.main_layout, fragment, "new_comment");
            ft.commit();
        }

        // Catch ID is required.
        if (catchId == 0) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CATCH_ID_KEY, catchId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_comment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
            case R.id.action_submit:
                submitComment();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void submitComment() {
        FragmentManager fm = getSupportFragmentManager();
        CommentDialogFragment commentFragment = (CommentDialogFragment)fm
                .findFragmentByTag("new_comment");
        if (commentFragment.validate()) {
            commentFragment.submit();
        }
    }

    @Override
    public void onCommentDialogShown(CommentDialogFragment fragment) {
        AppHelper.setProgressVisible(this, true);
    }

    @Override
    public void onCommentSaved(CommentDialogFragment fragment, ApiClient.Comment result) {
        AppHelper.setProgressVisible(this, false);
        Intent intent = new Intent();
        intent.putExtra(NEW_COMMENT_RESULT, result);
        setResult(RESULT_OK, intent);
        finish();
    }
}
