/*
 * Sign-in dialog that shows user name and password fields prefilled from its arguments and
 * forwards button presses to the hosting activity. newInstance stores the values, onAttach binds
 * the activity as LoginListener, and onCreateDialog builds the view from them. The listener reads
 * the typed values back through getUserName and getPassword from inside its callbacks.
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
import android.widget.TextView;

public class LoginDialogFragment extends DialogFragment {

	public interface LoginListener {
		void onSignIn(DialogFragment dialog);
		void onForgotPassword(DialogFragment dialog);
	}

	/**
	 * Values go into the arguments Bundle so the fields are prefilled again when the fragment is
	 * re-created.
	 */
	static LoginDialogFragment newInstance(String user, String pwd) {
		LoginDialogFragment f = new LoginDialogFragment();
		Bundle args = new Bundle();
		args.putString("user", user);
		args.putString("pwd", pwd);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String user = "";
		String pwd = "";
		Bundle args = getArguments();
		// Without arguments both fields start empty.
		if (args != null) {
			try {
				user = args.getString("user");
				pwd = args.getString("pwd");
			} catch (Exception ex) {
			}
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.fragment_login, null);

		View uname = v.findViewById(R.id.user_name);
		((TextView)uname).setText(user);
		AppHelper.applyAllerFont(getActivity(), uname);

		View passwordView = v.findViewById(R.id.password);
		((TextView)passwordView).setText(pwd);
		AppHelper.applyAllerFont(getActivity(), passwordView);

		View forgotPasswordView = v.findViewById(R.id.label_forgot_password);
		AppHelper.applyAllerFont(getActivity(), forgotPasswordView);
		// The listener is told first, then the dialog closes.
		forgotPasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onForgotPassword(LoginDialogFragment.this);
				LoginDialogFragment.this.dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			builder.setInverseBackgroundForced(true);
		}
		builder.setTitle(getString(R.string.title_login));
		builder.setView(v)
			   .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
				   @Override public void onClick(DialogInterface dialog, int id) {
					   // AlertDialog closes itself after this button, so the listener must read
					   // the fields during this call.
					   listener.onSignIn(LoginDialogFragment.this);
				   }
			   })
			   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // Cancel closes the dialog without calling the listener.
					   LoginDialogFragment.this.getDialog().cancel();
				   }
			   });
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (LoginListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement LoginFragmentListener");
		}
	}

	/**
	 * Empty string when the field is not found in the dialog.
	 */
	public String getUserName() {
		String ret = "";
		EditText user = (EditText)getDialog().findViewById(R.id.user_name);
		if (user != null) ret = user.getText().toString();
		return ret;
	}

	public String getPassword() {
		String ret = "";
		EditText pwd = (EditText)getDialog().findViewById(R.id.password);
		if (pwd != null) ret = pwd.getText().toString();
		return ret;
	}

	/** Member variables */

	protected LoginListener listener;
}
