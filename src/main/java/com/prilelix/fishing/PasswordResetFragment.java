/*
 * Builds an alert dialog with an e-mail field prefilled from the "user" argument. The reset button
 * passes the field's current text to the host activity through PasswordResetFragmentListener.
 * onAttach runs before onCreateDialog and stores the host as the listener, so the listener is set
 * by the time a button can be pressed.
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
import android.widget.EditText;

/**
 * Password reset dialog; the host Activity must implement PasswordResetFragmentListener, or
 * onAttach throws.
 */
public class PasswordResetFragment extends DialogFragment {

    public interface PasswordResetFragmentListener {
        /**
         * The e-mail is the field text exactly as typed, and it may be empty; no checks are made
         * here.
         */
        void onResetRequested(String email);
    }

    /**
     * The user name prefills the e-mail field and is kept in the fragment arguments.
     */
    static PasswordResetFragment newInstance(String userName) {
        PasswordResetFragment f = new PasswordResetFragment();
        Bundle args = new Bundle();
        args.putString("user", userName);
        // The name is kept in the arguments, so it is still there when the dialog is rebuilt after
        // recreation.
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String user = getArguments().getString("user");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog provides the container through setView.
        View v = inflater.inflate(R.layout.fragment_password_reset, null);

        final EditText email = (EditText)v.findViewById(R.id.email);
        email.setText(user);
        AppHelper.applyAllerFont(getActivity(), email);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The inverse background is forced only on platform versions below 11.
        if (Build.VERSION.SDK_INT < 11) {
            builder.setInverseBackgroundForced(true);
        }
        builder.setTitle(getString(R.string.title_password_reset));
        builder.setView(v)
               .setPositiveButton(R.string.button_reset_password, new DialogInterface.OnClickListener() {
                   @Override public void onClick(DialogInterface dialog, int id) {
                       // The dialog closes on its own after this handler returns.
                       listener.onResetRequested(email.getText().toString());
                   }
               })
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                   // Cancel only closes the dialog; the listener is not called.
                   public void onClick(DialogInterface dialog, int id) {
                       // Cancelling the dialog also reaches the DialogFragment's cancel handling.
                       PasswordResetFragment.this.getDialog().cancel();
                   }
               });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (PasswordResetFragmentListener)activity;
        } catch (ClassCastException e) {
            // Re-thrown with the host's name in the message, so the missing interface is named.
            throw new ClassCastException(activity.toString()
                    + " must implement PasswordResetFragmentListener");
        }
    }

    /** Member variables */

    protected PasswordResetFragmentListener listener;
}
