/*
 * Shows the standard toolbar screen, inflates the help layout into its main area, and loads
 * help.htm from the server URL given by AppHelper into the WebView. A WebViewClient links page
 * loading to the toolbar progress indicator: it turns on when any page starts and off when it
 * finishes.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Screen showing the server's help page in a WebView.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.standard_layout);
        AppHelper.addToolbar(this, (ViewGroup) findViewById(R.id.base_layout), 0);
        LayoutInflater lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the help layout is added straight into main_layout, so the
        // WebView can be found from the activity.
        lf.inflate(R.layout.activity_help, (ViewGroup) findViewById(R.id.main_layout), true);

        WebView webView = (WebView) findViewById(R.id.webView);

        // The toolbar progress indicator is shown while the page loads.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Setting a WebViewClient keeps followed links inside this WebView; each page that
                // finishes hides the indicator again.
                super.onPageFinished(view, url);
                AppHelper.setProgressVisible(HelpActivity.this, false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AppHelper.setProgressVisible(HelpActivity.this, true);
            }
        });

        // The result is the server URL with "/help.htm" appended.
        webView.loadUrl(String.format("%s/help.htm", AppHelper.getServerUrl()));
    }
}
