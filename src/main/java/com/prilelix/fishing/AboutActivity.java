/*
 * Shows an about screen with two swipeable tabs inside the standard toolbar layout. onCreate
 * builds the view hierarchy, then AboutPagerAdapter supplies a LicenseFragment for the first tab
 * and a PrivacyPolicyFragment for the second, with titles from string resources. Each fragment
 * shows a WebView whose client turns the shared progress indicator on when a page starts and off
 * when it finishes, so the indicator follows whichever page reported last.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.standard_layout);
        LayoutInflater lf;

        // The toolbar goes into base_layout first, then the about content is inflated and attached
        // into main_layout, so both ids must exist in standard_layout.
        AppHelper.addToolbar(this, (ViewGroup) findViewById(R.id.base_layout), 0);
        lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lf.inflate(R.layout.activity_about, (ViewGroup) findViewById(R.id.main_layout), true);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // The page count is read from the tabs declared in the layout before setupWithViewPager
        // runs; after setup the tabs are rebuilt from the adapter and its page titles.
        final AboutPagerAdapter adapter = new AboutPagerAdapter(this,
                getSupportFragmentManager(), tabLayout.getTabCount());

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Selecting a tab moves the pager to the same position, keeping the two in step.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    public static class LicenseFragment extends Fragment {
        private WebView webView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            final View licenseView;
            TextView licenseText;

            licenseView = inflater.inflate(R.layout.fragment_about_tab1, container, false);

            licenseText = (TextView) licenseView.findViewById(R.id.openSourceSoftwareLicense);
            // The license text comes from Google Play services for the hosting activity and fills
            // the TextView above the web page.
            licenseText.setText(GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(getActivity()));

            // Load the about page from the server in the WebView
            webView = (WebView) licenseView.findViewById(R.id.webView);

            // The client is set before loadUrl so the first page load already reports its start
            // and finish to the progress indicator.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    AppHelper.setProgressVisible(getActivity(), false);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    AppHelper.setProgressVisible(getActivity(), true);
                }
            });

            // The page address is the configured server URL with /about.htm appended.
            webView.loadUrl(String.format(
                    "%s/about.htm", AppHelper.getServerUrl()));

            return licenseView;
        }
    }

    public static class PrivacyPolicyFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            final View webViewPane;
            WebView webView;

            webViewPane = inflater.inflate(R.layout.fragment_about_tab2, container, false);
            webView = (WebView) webViewPane.findViewById(R.id.webView);

            // Same progress handling as the license page, so either tab's load drives the one
            // shared indicator.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    AppHelper.setProgressVisible(getActivity(), false);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    AppHelper.setProgressVisible(getActivity(), true);
                }
            });

            // The privacy policy is a fixed external page rather than one served from the app
            // server.
            webView.loadUrl("https://termsfeed.com/privacy-policy/PRIVACY_POLICY_ID");

            return webViewPane;
        }
    }

    /**
     * Serves pages for the about pager; the context is kept only for reading tab title strings.
     */
    public static class AboutPagerAdapter extends FragmentStatePagerAdapter {
        Context context;
        int tabCount;

        public AboutPagerAdapter(Context context, FragmentManager fm, int tabCount) {
            super(fm);
            this.context = context;
            this.tabCount = tabCount;
        }

        @Override
        public Fragment getItem(int index) {
            Fragment frag = null;

            // Position 0 is the license page and position 1 the privacy page; getPageTitle uses
            // the same order.
            switch (index) {
                case 0:
                    frag = new LicenseFragment();
                    break;
                case 1:
                    frag = new PrivacyPolicyFragment();
                    break;
            }

            return frag;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;

            // Positions other than 0 and 1 get an empty title.
            switch (position) {
                case 0:
                    title = context.getString(R.string.label_license);
                    break;
                case 1:
                    title = context.getString(R.string.label_privacy);
                    break;
                default:
                    title = "";
            }

            return title;
        }
    }
}
