package com.prilelix.fishing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The extra content screen: the index of sections first, then the items of the section picked.
 * Started with a content id (a push message), it shows that content's items straight away. The
 * content list is fetched once and shared by both fragments until a refresh.
 */
public class ContentListActivity extends BaseActivity implements
        ContentIndexFragment.ContentIndexListener,
        ContentListFragment.ContentListListener
{
    private static final String EXTRA = "com.prilelix.fishing.CONTENT_LIST_ACTIVITY_EXTRA";

    private long contentId = 0;
    /**
     * The section whose items are shown, or null while the index is shown.
     */
    private String section = null;
    /**
     * The last content list fetched for contentId; null until it arrives or after a refresh.
     */
    private ArrayList<ApiClient.ContentItem> content = null;

    public static Intent createIntent(Context context)
    {
        return createIntent(context, 0);
    }

    /**
     * @param id content id to show, or zero for the index of all sections.
     */
    public static Intent createIntent(Context context, long id)
    {
        Intent intent = new Intent(context, ContentListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("content_id", id);
        intent.putExtra(EXTRA, bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.standard_layout, null, false);
        AppHelper.addToolbar(this, (ViewGroup) layout.findViewById(R.id.base_layout), 0);
        setContentView(layout);

        contentId = getIntent().getBundleExtra(EXTRA).getLong("content_id");

        if (savedInstanceState == null) {
            if (contentId != 0) {
                showSection("");
            } else {
                showIndex();
            }
        } else {
            // The fragment manager restores the fragment itself.
            section = savedInstanceState.getString("section");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("section", section);
    }

    private void showIndex()
    {
        section = null;
        showFragment(ContentIndexFragment.newInstance());
    }

    private void showSection(String name)
    {
        section = name;
        showFragment(ContentListFragment.newInstance(contentId, name));
    }

    private void showFragment(Fragment fragment)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_layout, fragment, "content");
        transaction.commit();
    }

    /**
     * Back from a section opened from the index returns to the index.
     */
    private boolean backToIndex()
    {
        if (section != null && contentId == 0) {
            showIndex();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        if (!backToIndex()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_content_list, menu);
        inflater.inflate(R.menu.menu_common, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!backToIndex()) {
                    NavUtils.navigateUpFromSameTask(this);
                }
                break;
            case R.id.action_refresh:
                if (section == null) {
                    // The index fragment runs its own refresh (spinner, then onRefreshRequested).
                    result = super.onOptionsItemSelected(item);
                } else {
                    // A list fragment only fills itself once, so a fresh one asks again.
                    content = null;
                    showSection(section);
                }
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
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Interface for the content list requests.
     */
    private interface ContentLoadedListener
    {
        void onContentLoaded(ArrayList<ApiClient.ContentItem> items);
    }

    /**
     * Hands over the cached list, or fetches it first. A failure shows the server's message and
     * hands over an empty list.
     */
    private void loadContent(boolean force, final ContentLoadedListener loadedListener)
    {
        if (content != null && !force) {
            loadedListener.onContentLoaded(content);
            return;
        }

        AppHelper.setProgressVisible(this, true);
        ApiClient.getInstance(this).getContent(AppHelper.getSessionId(this), contentId, new ApiClient.Callback() {
            @Override
            public void onSuccess(ApiClient.JsonModel response) {
                AppHelper.setProgressVisible(ContentListActivity.this, false);
                content = ((ApiClient.ContentResponse) response).getContentList();
                loadedListener.onContentLoaded(content);
            }

            @Override
            public void onError(Error error, int code) {
                AppHelper.setProgressVisible(ContentListActivity.this, false);
                AppHelper.showMessage(ContentListActivity.this, getString(R.string.title_problem),
                        error.getMessage());
                loadedListener.onContentLoaded(new ArrayList<ApiClient.ContentItem>());
            }
        });
    }

    /** ContentIndexListener **/

    @Override
    public void onSectionSelected(ContentIndexFragment fragment, String section)
    {
        showSection(section);
    }

    @Override
    public void onRefreshRequested(final ContentIndexFragment fragment, boolean force)
    {
        loadContent(force, new ContentLoadedListener() {
            @Override
            public void onContentLoaded(ArrayList<ApiClient.ContentItem> items) {
                fragment.showIndex(items);
            }
        });
    }

    /** ContentListListener **/

    @Override
    public void onSectionRequested(final ContentListFragment fragment, final String section, long content_id)
    {
        loadContent(false, new ContentLoadedListener() {
            @Override
            public void onContentLoaded(ArrayList<ApiClient.ContentItem> items) {
                // An empty section means all of them; the index lists items with no section as
                // "Misc", as the fragments do.
                ArrayList<ApiClient.ContentItem> sectionItems = new ArrayList<ApiClient.ContentItem>();
                for (ApiClient.ContentItem item : items) {
                    String key = item.getSection().isEmpty() ? "Misc" : item.getSection();
                    if (section.isEmpty() || section.equals(key)) {
                        sectionItems.add(item);
                    }
                }
                fragment.showItems(sectionItems);
            }
        });
    }

    @Override
    public void onContentItemSelected(ContentListFragment fragment, ApiClient.ContentItem item)
    {
        startActivity(HLSContentActivity.createIntent(this, item.getId(), item.getUrl()));
    }
}
