/*
 * Shows a date picker in an alert dialog and reports the chosen date to the host activity in
 * milliseconds. newInstance passes the initial date through the arguments. onCreateDialog reads
 * that date, uses the current time when it is absent or zero, and uses the result to set both a
 * calendar and the picker. On OK the picker's year, month and day are written into the same
 * calendar, so the result keeps the time of day of the initial date. The host activity must
 * implement DatePickerListener.
 */
package com.prilelix.fishing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerDialogFragment extends DialogFragment
{
    public interface DatePickerListener
    {
        public void onDateSet(DialogFragment fragment, long date);
    }

    static DatePickerDialogFragment newInstance(long initialDate)
    {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();

        // Pass the initial date along to the dialog
        Bundle bundle = new Bundle();
        bundle.putLong("date", initialDate);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Holds the initial instant. Only its date fields are changed on OK, so its time of day ends
     * up in the reported value.
     */
    private GregorianCalendar calendar;
    private DatePickerListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Get function arguments
        long day = 0;
        Bundle args = getArguments();
        if (args != null && args.containsKey("date"))
            day = args.getLong("date");

        // Zero means "no date", so the dialog opens on today's date in that case.
        if (day == 0)
            day = (new Date()).getTime();

        // Setup calendar
        calendar = new GregorianCalendar();
        calendar.setTimeInMillis(day);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Devices older than Honeycomb get the forced inverse background on the dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            builder.setInverseBackgroundForced(true);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_datepicker, null);
        builder.setView(view);
        builder.setTitle(R.string.title_datepicker);

        final DatePicker datePicker = (DatePicker)view.findViewById(R.id.datePicker);
        // Calendar.MONTH and DatePicker months both start at 0, so the values pass through with no
        // conversion.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Add action buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Only year, month and day change. For example, an initial date of 3 May at 14:30
                // with 10 June picked gives 10 June at 14:30.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                listener.onDateSet(DatePickerDialogFragment.this, calendar.getTimeInMillis());
                getDialog().dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Cancel closes the dialog without calling the listener, so the host sees no date.
                DatePickerDialogFragment.this.getDialog().cancel();
            }
        });

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // Here the host is taken from the Activity form of onAttach, and a failed cast is
            // rethrown with a message.
            listener = (DatePickerListener)activity;
        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement DatePickerFragmentListener");
        }
    }
}
