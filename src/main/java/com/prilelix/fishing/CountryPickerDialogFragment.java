package com.prilelix.fishing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Arrays;
import java.util.HashMap;

public class CountryPickerDialogFragment extends DialogFragment
{
    public interface CountrySelectedListener
    {
        void onCountrySelected(DialogFragment fragment, String country, String country_code);
    }

    /**
     * Create a new instance of this fragment
     * @param code current country code to preselect
     * @return a new instance of this fragment
     */
    static CountryPickerDialogFragment newInstance(String code)
    {
        CountryPickerDialogFragment fragment = new CountryPickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("country_code", code);
        fragment.setArguments(bundle);
        return fragment;
    }

    private String countryCode;
    private CountrySelectedListener listener;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            listener = (CountrySelectedListener)context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement " + CountrySelectedListener.class.getName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Get function arguments
        Bundle args = getArguments();
        if (args != null && args.containsKey("country_code"))
            this.countryCode = args.getString("country_code");
        else
            this.countryCode = "";

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            builder.setInverseBackgroundForced(true);

        // Load the country names and their matching codes
        final String[] country_names = getResources().getStringArray(R.array.country_names);
        String[] country_keys = getResources().getStringArray(R.array.country_keys);

        final HashMap<String, String> names_to_codes = new HashMap<String, String>(250);

        // Map country names to codes for easy lookups
        String selected_name = null;
        // Builds the name-to-code map before sorting, while names and keys still line up by index;
        // the two arrays must be the same length and in the same order.
        for (int i = 0; i < country_names.length; ++i)
        {
            String code = country_keys[i];
            names_to_codes.put(country_names[i], code);
            // If the current code matches none, selected_name stays null and the first sorted
            // entry is preselected.
            if (code.compareTo(this.countryCode) == 0)
                selected_name = country_names[i];
        }

        // Order the countries alphabetically
        Arrays.sort(country_names);

        // Get the selected country index
        int selected_index = selected_name != null ? Arrays.asList(country_names).indexOf(selected_name) : 0;

        // Show the countries as single choice items with the current one checked
        builder.setTitle(getString(R.string.hint_nationality).toUpperCase())
            .setSingleChoiceItems(country_names, selected_index, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String name = country_names[which];
                    listener.onCountrySelected(CountryPickerDialogFragment.this, name, names_to_codes.get(name));
                    dismiss();
                }
            });

        return builder.create();
    }
}
