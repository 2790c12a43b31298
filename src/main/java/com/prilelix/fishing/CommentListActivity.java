/*
 * Hosts CommentListFragment on a full screen for one catch, inside the shared standard layout with
 * a toolbar. newIntent packs the ids into a Bundle extra under a fixed key. onCreate reads the
 * session and catch ids from that extra and adds the fragment only on first creation; on recreation it takes
 * the ids from saved state instead. The options menu forwards settings, help and about to
 * AppHelper.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class CommentListActivity extends AppCompatActivity
{
    private long catchId;
    private long sessionId;

    /**
     * Creates a new Intent for launching this class.
     *
     * @param context The context to use when constructing the Intent.
     * @param sessionId The API id of the session to view comments for.
     * @param catchId The API id of the catch to view comments for.
     */
    public static Intent newIntent(Context context, long sessionId, long catchId)
    {
        // Add the session and catch ids as extras.
        Bundle args = new Bundle();
        args.putLong("session_id", sessionId);
        args.putLong("catch_id", catchId);
        Intent newIntent = new Intent(context, CommentListActivity.class);
        // The ids travel as a nested Bundle under this key, so onCreate must read it with exactly
        // the same key.
        newIntent.putExtra("com.prilelix.fishing.COMMENT_LIST_ACTIVITY_EXTRA", args);

        return newIntent;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Add the standard view elements.
        RelativeLayout base = new RelativeLayout(this);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The shared layout goes into a RelativeLayout. The activity content is then inflated into
        // main_layout and the toolbar is added to base_layout.
        inflater.inflate(R.layout.standard_layout, base, true);

        // Get the parent view for the main section of the activity.
        ViewGroup parent = (ViewGroup)base.findViewById(R.id.main_layout);

        // Add the activity's content and the toolbar.
        inflater.inflate(R.layout.activity_comment_list, parent, true);
        AppHelper.addToolbar(this, (ViewGroup)base.findViewById(R.id.base_layout),
            0);
        setContentView(base);

        // Get the catch and session ids, if any.
        sessionId = 0;
        catchId = 0;
        Bundle extras = null;
        Intent intent = getIntent();
        if (intent != null) {
            extras = intent.getBundleExtra("com.prilelix.fishing.COMMENT_LIST_ACTIVITY_EXTRA");
        }
        if (extras != null) {
            sessionId = extras.getLong("session_id");
            catchId = extras.getLong("catch_id");
        }

        // See if there was state saved.
        if (savedInstanceState == null) {
            // Add a new fragment to the activity with the appropriate session
            // and/or catch ids.
            FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
            CommentListFragment fragment = CommentListFragment.newInstance(sessionId, catchId);
            transaction.add(R.id.main_layout, fragment, "comment_list");
            transaction.commit();
        }
        else {
            // Retrieve the stored state.
            catchId = savedInstanceState.getLong("catch_id");
            // The saved values replace whatever was read from the intent on recreation.
            sessionId = savedInstanceState.getLong("session_id");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore both ids when the activity is recreated.
        outState.putLong("catch_id", catchId);
        outState.putLong("session_id", sessionId);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Configure the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_common, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle application bar actions.
        boolean result = true;
        // Items not listed here fall through to the superclass, and its return value is passed
        // back unchanged.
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
}
