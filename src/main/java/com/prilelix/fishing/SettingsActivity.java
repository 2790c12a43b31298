package com.prilelix.fishing;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * The app settings (units, show fisheries, search range), kept in the default preferences where
 * AppHelper reads them.
 */
public class SettingsActivity extends CompatPreferenceActivity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // The layout holds the list the preferences are shown in, under the toolbar.
        setContentView (R.layout.activity_settings);
        AppHelper.addToolbar (this, (ViewGroup) findViewById (R.id.base_layout), 0);

        addPreferencesFromResource (R.xml.pref_general);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        if (item.getItemId () == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask (this);
            return true;
        }
        return super.onOptionsItemSelected (item);
    }
}
