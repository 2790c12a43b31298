/*
 * Gives PreferenceActivity an AppCompat action bar, toolbar support, menu inflater and content
 * handling. It forwards those calls and each lifecycle step shown here to one AppCompatDelegate,
 * which is created lazily on first use and kept for the activity's life.
 */
package com.prilelix.fishing;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Compat for PreferenceActivity.
 */
public abstract class CompatPreferenceActivity extends PreferenceActivity
{
	/**
	 * Created by getDelegate with this activity and no callback; every use goes through
	 * getDelegate, never the field directly.
	 */
	private AppCompatDelegate delegate;
	
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
    	// AppCompat needs the view factory installed and the delegate's onCreate run before
    	// super.onCreate, so that inflated views get their compat versions.
    	getDelegate ().installViewFactory ();
    	getDelegate ().onCreate (savedInstanceState);
        super.onCreate (savedInstanceState);
    }

    @Override
    protected void onPostCreate (Bundle savedInstanceState)
    {
        super.onPostCreate (savedInstanceState);
        // Post-create, post-resume, stop and destroy reach the delegate after the platform's own
        // handling.
        getDelegate ().onPostCreate (savedInstanceState);
    }

    public ActionBar getActionBarCompat ()
    {
    	return getDelegate ().getSupportActionBar ();
    }

    public void setToolbar (@Nullable Toolbar toolbar)
    {
        getDelegate ().setSupportActionBar (toolbar);
    }
    
    @Override
    public MenuInflater getMenuInflater ()
    {
        return getDelegate ().getMenuInflater ();
    }

    @Override
    public void setContentView (@LayoutRes int layoutResID)
    {
        // Content goes through the delegate so it is placed inside the layout that holds its
        // action bar.
        getDelegate ().setContentView (layoutResID);
    }

    @Override
    public void setContentView (View view)
    {
        getDelegate ().setContentView (view);
    }

    @Override
    public void setContentView (View view, ViewGroup.LayoutParams params)
    {
        getDelegate ().setContentView (view, params);
    }

    @Override
    public void addContentView (View view, ViewGroup.LayoutParams params)
    {
        getDelegate ().addContentView (view, params);
    }

    @Override
    protected void onPostResume ()
    {
        super.onPostResume ();
        getDelegate ().onPostResume ();
    }

    @Override
    protected void onTitleChanged (CharSequence title, int color)
    {
        super.onTitleChanged (title, color);
        // Keeps the compat action bar title in step with the activity title.
        getDelegate ().setTitle (title);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged (newConfig);
        getDelegate ().onConfigurationChanged (newConfig);
    }

    @Override
    protected void onStop ()
    {
        super.onStop ();
        getDelegate ().onStop ();
    }

    @Override
    protected void onDestroy ()
    {
        super.onDestroy ();
        getDelegate ().onDestroy ();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        // Menu invalidation goes only to the delegate, not to the platform method.
        getDelegate ().invalidateOptionsMenu ();
    }

    private AppCompatDelegate getDelegate ()
    {
        if (delegate == null)
        {
            delegate = AppCompatDelegate.create (this, null);
        }
        return delegate;
    }
}
