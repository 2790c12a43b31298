/*
 * Shows the subscription terms: the standard layout gets a toolbar, and the terms layout is
 * inflated into its main_layout.
 */
package com.prilelix.fishing;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Screen showing the subscription terms, opened from the trial notice.
 */
public class SubscriptionNoticeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.standard_layout);
        AppHelper.addToolbar(this, (ViewGroup) findViewById(R.id.base_layout), 0);
        LayoutInflater lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the terms are added straight into main_layout, so the returned
        // view is not needed.
        lf.inflate(R.layout.activity_subscription_notice, (ViewGroup) findViewById(R.id.main_layout), true);
    }
}
