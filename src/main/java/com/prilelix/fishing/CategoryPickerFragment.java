/*
 * Shows a titled dialog listing the category names from a string array resource. When one is
 * tapped, it passes that name to the attached context if the context implements CategoryListener.
 */
package com.prilelix.fishing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class CategoryPickerFragment extends DialogFragment
{
	private CategoryListener listener;
	
	interface CategoryListener
	{
		void onCategorySelected (String category);
	}
	
	@Override
	public void onAttach (Context context)
	{
		// Reset first so a host that does not implement the interface gets no callbacks from an
		// earlier attachment.
		listener = null;
		if (context instanceof CategoryListener)
			listener = (CategoryListener) context;
		
		super.onAttach (context);
	}

	@Override
	public Dialog onCreateDialog (Bundle savedState)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            builder.setInverseBackgroundForced(true);
        }

        Resources resources = getResources ();
        String[] categories = resources.getStringArray (R.array.category_names);
		
		// The title is upper-cased using the default locale.
		builder.setTitle (getString (R.string.hint_category).toUpperCase ())
			.setItems (categories,
				new DialogInterface.OnClickListener ()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						if (listener != null)
						{
					        Resources resources = getResources ();
					        // Re-reads the same array, so the tapped index maps to the name shown
					        // in the list.
					        String[] categories = resources.getStringArray (R.array.category_names);
							listener.onCategorySelected (categories[which]);
						}
					}
				});
		
		return builder.create();
    }
}
