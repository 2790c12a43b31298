/*
 * Shows a dialog with two number pickers for a weight, in pounds and ounces or in kilos and
 * 250-gram steps. It starts from a default weight in ounces or grams taken from the fragment
 * arguments. On OK it rebuilds the total in the smallest unit and formats a short description. It
 * passes both, with the unit option, to the host activity, which onAttach requires to implement
 * WeightPickerListener.
 */
package com.prilelix.fishing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

public class WeightPickerFragment extends DialogFragment
{
	private WeightPickerListener	listener;
	/**
	 * weight is in ounces when weightOption is 0 and in grams otherwise; both stay 0 when there
	 * are no arguments.
	 */
	private int weight, weightOption;
	
	public interface WeightPickerListener
	{
		public void onWeightPicked(String weightDescp, int totalOunces, int weightOption);
	}
	
	static public WeightPickerFragment newInstance (int defaultWeight, int weightOption)
	{		
		WeightPickerFragment wpFragment = new WeightPickerFragment ();
		
		Bundle bundle = new Bundle ();
		// Kept in the arguments bundle so the dialog can be rebuilt with the same values after
		// recreation.
		bundle.putInt ("weight", defaultWeight);
		bundle.putInt ("weightOption", weightOption);
		wpFragment.setArguments (bundle);
		
		return wpFragment;
	}
	
	@Override
	public Dialog onCreateDialog (Bundle instanceState)
    {
		Bundle args = getArguments ();
		if (args != null)
		{
			try
			{
				weight = args.getInt ("weight");
				weightOption = args.getInt ("weightOption");
			}
			catch (Exception e)
			{
				weightOption = 0;
			}
		}
		
		final Activity activity = getActivity ();
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder (activity);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            builder.setInverseBackgroundForced(true);
        }

		LayoutInflater inflater = activity.getLayoutInflater ();
		View view = inflater.inflate (R.layout.fragment_weightpicker, null);

		final NumberPicker majorPicker = (NumberPicker) view.findViewById (R.id.numberPicker1);
		majorPicker.setMinValue (0);
		majorPicker.setFocusable (true);
		majorPicker.setFocusableInTouchMode (true);
		
		final NumberPicker minorPicker = (NumberPicker) view.findViewById (R.id.numberPicker2);
		minorPicker.setMinValue (0);
		minorPicker.setFocusable (true);
		minorPicker.setFocusableInTouchMode (true);
		
		TextView majorLabel, minorLabel;
		String[] minorValues;
		
		if (weightOption == 0)
		{
			majorPicker.setMaxValue (500);
			// For example, a default of 37 ounces opens at 2 pounds and 5 ounces.
			majorPicker.setValue (weight / 16);
			
			minorPicker.setMaxValue (15);
			minorPicker.setValue (weight % 16);
			
			majorLabel = (TextView) view.findViewById (R.id.weightPickerMajor);
			majorLabel.setText (R.string.pound);
			
			minorLabel = (TextView) view.findViewById (R.id.weightPickerMinor);
			minorLabel.setText (R.string.ounce);
		}
		else
		{
			majorPicker.setMaxValue (250);
			majorPicker.setValue (weight / 1000);
			
			minorPicker.setMaxValue (3);
			// Grams are shown in 250-gram steps and truncated: a default of 2600 opens at 2 kilos
			// and index 2, shown as 500.
			minorPicker.setValue ((weight % 1000) / 250);
			
			minorValues = new String[] { "0", "250", "500", "750" };
			// The picker's value stays the index 0 to 3; these strings only change what is shown.
			minorPicker.setDisplayedValues (minorValues);
			
			majorLabel = (TextView) view.findViewById (R.id.weightPickerMajor);
			majorLabel.setText (R.string.kilo);
			
			minorLabel = (TextView) view.findViewById (R.id.weightPickerMinor);
			minorLabel.setText (R.string.gram);
		}

		builder.setView (view);
		builder.setTitle (R.string.title_fragment_weightpicker);
		builder.setPositiveButton(android.R.string.ok, 
			new DialogInterface.OnClickListener ()
			{
				@SuppressLint ("DefaultLocale")
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					String weightDesc = "";
					
					int major = majorPicker.getValue ();
					int minor = minorPicker.getValue ();
					
					int totalValue = 0;
					
					if (weightOption == 0) //Pounds & ounces
					{
						totalValue = (major * 16) + minor;

						// Under a pound shows ounces only, whole pounds show pounds only, and
						// anything else shows both; for example, 37 gives 2 pounds 5 ounces.
						if (totalValue < 16)
							weightDesc = String.format ("%d%s", totalValue,
								getString (R.string.ounce));
						else if ((totalValue % 16) == 0)
							weightDesc = String.format ("%d%s", totalValue / 16,
								getString (R.string.pound));
						else
							weightDesc = String.format ("%d%s %d%s", totalValue / 16,
								getString (R.string.pound), totalValue % 16,
								getString (R.string.ounce));
					}
					else //Kilos & grams
					{
						totalValue = (major * 1000) + (minor * 250);
						float kilosWeight = totalValue / 1000.f;
						String template = "%.0f%s";
						int decimals = totalValue % 1000;
						// Two decimals appear only when there is a gram part, so 2500 grams
						// formats as 2.50 and 3000 as 3, using the default locale's decimal mark.
						if (decimals != 0)
							template = "%.2f%s";

						weightDesc = String.format (template, kilosWeight,
							getString (R.string.kilo));
					}
					
					// Relies on onAttach having set the listener; the total is in ounces or grams
					// depending on weightOption.
					listener.onWeightPicked (weightDesc, totalValue, weightOption);

					WeightPickerFragment.this.getDialog().dismiss();
				}
			});
		
		builder.setNegativeButton(android.R.string.cancel, 
			new DialogInterface.OnClickListener ()
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					// Cancel closes the dialog without calling the listener.
					WeightPickerFragment.this.getDialog().cancel();
				}
			});
		
		return builder.create();
    }
	
	@Override
	public void onAttach (Activity activity)
	{
		super.onAttach (activity);
		try
		{
			// A host activity without the interface fails attachment with a ClassCastException
			// that names it.
			listener = (WeightPickerListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException (activity.toString () +
				" must implement WeightPickerFragmentListener");
		}
	}
}
