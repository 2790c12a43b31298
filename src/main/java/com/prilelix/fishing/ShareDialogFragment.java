/*
 * Shows a small share dialog with two tappable images; each tap reports a choice to the hosting
 * activity and then closes the dialog. The host becomes the listener in onAttach, so the activity
 * must implement ShareListener. onCreateDialog builds the view, and onResume sets the window to a
 * fixed width.
 */
package com.prilelix.fishing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;

public class ShareDialogFragment extends DialogFragment {
    /**
     * The host activity implements these callbacks. Option one matches the first image and option
     * two the second.
     */
    interface ShareListener
    {
        void onShareOptionOne();
        void onShareOptionTwo();
    }

    private ShareListener listener;


    static ShareDialogFragment newInstance(){
        return new ShareDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here, with its name in the
            // message, rather than later on a tap.
            listener = (ShareListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + ShareListener.class.getName());
        }
    }

    @Override
    public void onResume() {
        Dialog dialog = getDialog();
        // The width comes from a dimension resource and is written back to the window; the height
        // is left for the dialog to size.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = getResources().getDimensionPixelSize(R.dimen.fragment_share_width);
        dialog.getWindow().setAttributes(params);
        super.onResume();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View shareView = getActivity().getLayoutInflater().inflate(R.layout.fragment_share, null);

        shareView.findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The callback runs before dismiss, so the host receives the choice while the
                // dialog is still showing.
                listener.onShareOptionOne();
                dismiss();
            }
        });

        shareView.findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onShareOptionTwo();
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(shareView);

        return builder.create();
    }
}
