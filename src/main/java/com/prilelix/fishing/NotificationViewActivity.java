/*
 * Opens one notification's content from a bundle of notification data. The bundle's "type" string
 * picks either a catch view fragment or a content list fragment, which onCreate builds from other
 * bundle fields and adds to the main layout. The activity then serves as listener for both
 * fragments. It shows the progress indicator while a catch loads and opens a catch's photo. For
 * content, it starts a content activity for a chosen item and fetches a requested section through
 * ApiClient, handing the items or an empty list back to the fragment.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Activity for handling some types of notifications.
 */
public class NotificationViewActivity extends AppCompatActivity implements
        CatchViewFragment.CatchViewListener,
        ContentListFragment.ContentListListener {

    // The notification view type for viewing a catch.
    public static String CATCH_VIEW_TYPE = "catch_view";

    // The notification view type for viewing an content list.
    public static String CONTENT_LIST_VIEW_TYPE = "content_list_view";

    // The bundle extra key for the NotificationViewActivity.
    public static final String NOTIFICATION_VIEW_EXTRA = "com.prilelix.fishing.NOTIFICATION_VIEW_EXTRA";

    /**
     * Create an intent for viewing a notification.
     *
     * @param context Context used to create the intent.
     * @param bundle The notification data.
     * @return New notification view intent.
     */
    public static Intent createIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, NotificationViewActivity.class);
        // The whole notification bundle travels under one extra key, and onCreate reads it back
        // with getBundleExtra under that same key.
        intent.putExtra(NOTIFICATION_VIEW_EXTRA, bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standard_layout);

        AppHelper.addToolbar(this, (ViewGroup)findViewById(R.id.base_layout), 0);

        // Pick the fragment for the notification type from extras.
        Fragment fragment = null;
        Bundle bundle = null;
        Intent intent = getIntent();
        if (intent != null) {
            bundle = intent.getBundleExtra(NOTIFICATION_VIEW_EXTRA);
            // The type string decides which fragment to build. A type equal to neither constant
            // leaves fragment null, so nothing is added to the layout.
            String type = bundle.getString("type");
            if (type.compareTo(CATCH_VIEW_TYPE) == 0) {
                boolean showAngler = bundle.getBoolean("show_angler");
                // The catch id is stored as a long and narrowed to int. The cast keeps only the
                // low 32 bits, so for example 4294967297 becomes 1.
                int catchId = (int)bundle.getLong("catch_id");
                fragment = CatchViewFragment
                        .newInstance(0L, catchId, false, false);
            } else if (type.compareTo(CONTENT_LIST_VIEW_TYPE) == 0) {
                // Bundle.getLong returns 0 when the key is absent, so a missing content id is
                // passed on as 0.
                long contentId = bundle.getLong("content_id");
                fragment = ContentListFragment
                        .newInstance(contentId);
            }
        }

        // Create the fragment UI.
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The fragment goes into the main_layout container defined by the shared
            // standard_layout set above.
            ft.add(R.id.main_layout, fragment, "notification_view");
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation returns to the parent activity declared for this activity rather
                // than simply finishing it.
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onShowImage(CatchViewFragment fragment, ApiClient.Catch catchItem) {
        AppHelper.viewPhoto(this, catchItem);
    }

    @Override
    public void onLoadFinished(CatchViewFragment fragment) {
        // Load start and finish from the catch fragment toggle the shared toolbar progress
        // indicator.
        AppHelper.setProgressVisible(this, false);
    }

    @Override
    public void onLoadStarted(CatchViewFragment fragment) {
        AppHelper.setProgressVisible(this, true);
    }

    @Override
    public void onShowAngler(CatchViewFragment fragment, ApiClient.Catch catchItem) {
    }

    @Override
    public void onAddComment(CatchViewFragment fragment, long catchId) {
    }

    @Override
    public void onShowMap(CatchViewFragment fragment, ApiClient.Catch catchItem) {
    }

    @Override
    public void onShare(CatchViewFragment fragment, ApiClient.Catch catchItem) {
    }

    @Override
    public void onShowComments(CatchViewFragment fragment, long catchId) {
    }

    @Override
    public void onContentItemSelected(ContentListFragment fragment, ApiClient.ContentItem content) {
        // The chosen item's id and URL are passed to the content activity, which is started
        // without waiting for a result.
        Intent intent = HLSContentActivity.createIntent(this, content.getId(), content.getUrl());
        startActivity(intent);
    }

    @Override
    public void onSectionRequested(final ContentListFragment fragment, String url, long sectionId) {
        // The indicator is shown before the asynchronous request, and both callbacks below hide it
        // again.
        AppHelper.setProgressVisible(this, true);
        ApiClient client = ApiClient.getInstance(this);
        client.getContent(AppHelper.getSessionId(this), sectionId, new ApiClient.Callback() {
            @Override
            public void onSuccess(ApiClient.JsonModel response) {
                AppHelper.setProgressVisible(NotificationViewActivity.this, false);
                // The success response is cast on the assumption that getContent always delivers a
                // ContentResponse.
                ApiClient.ContentResponse result = (ApiClient.ContentResponse)response;
                fragment.showItems(result.getContentList());
            }

            @Override
            public void onError(Error error, int code) {
                AppHelper.setProgressVisible(NotificationViewActivity.this, false);
                // On error the fragment receives an empty list, so it gets a list to show whether
                // the request succeeded or failed.
                fragment.showItems(new ArrayList<ApiClient.ContentItem>());
            }
        });
    }
}
