package com.prilelix.fishing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Form for adding a comment to a catch. Shown as a dialog with its own Save and Cancel buttons,
 * or embedded in NewCommentActivity, whose menu calls validate and submit. The host activity must
 * implement CommentDialogListener.
 */
public class CommentDialogFragment extends DialogFragment {

    public interface CommentDialogListener {
        // Called when the comment starts saving.
        void onCommentDialogShown(CommentDialogFragment fragment);
        void onCommentSaved(CommentDialogFragment fragment, ApiClient.Comment comment);
    }

    private CommentDialogListener listener;

    /**
     * The arguments use the keys ApiClient.saveComment reads, so they are sent as they stand.
     */
    public static CommentDialogFragment newInstance(long sessionId, long catchId) {
        CommentDialogFragment fragment = new CommentDialogFragment();
        Bundle args = new Bundle();
        args.putLong("session_id", sessionId);
        args.putLong("catch_id", catchId);
        fragment.setArguments(args);
        return fragment;
    }

    public CommentDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (CommentDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + CommentDialogListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_comment, container, false);
        AppHelper.applyAllerFont(getActivity(), view.findViewById(R.id.comment_text));

        if (getShowsDialog()) {
            getDialog().setTitle(R.string.comment_dialog_title);

            view.findViewById(R.id.comment_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validate()) {
                        submit();
                    }
                }
            });

            view.findViewById(R.id.comment_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            // Embedded, the host's menu saves the comment.
            view.findViewById(R.id.comment_buttons).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * An empty comment is refused with a message on the field.
     */
    public boolean validate() {
        EditText commentEdit = (EditText) getView().findViewById(R.id.comment_text);
        commentEdit.setError(null);

        if (TextUtils.isEmpty(commentEdit.getText().toString().trim())) {
            commentEdit.setError(getString(R.string.comment_error_empty));
            commentEdit.requestFocus();
            return false;
        }

        return true;
    }

    public void submit() {
        Bundle args = new Bundle(getArguments());
        args.putString("comment", ((EditText) getView().findViewById(R.id.comment_text)).getText().toString().trim());

        new SaveCommentTask().execute(args);
    }

    private void onSaveFinished(ApiClient.Comment.CommentWrapper result) {
        if (result != null) {
            listener.onCommentSaved(this, result.getComment());
        } else {
            AppHelper.setProgressVisible(getActivity(), false);
            AppHelper.showDialogAndFinish(getActivity(), getString(R.string.title_problem), getString(R.string.error_failed), false);
        }
    }

    /**
     * Saves the comment off the main thread; saveComment blocks until the server answers.
     */
    private class SaveCommentTask extends AsyncTask<Bundle, Void, ApiClient.Comment.CommentWrapper> {
        @Override
        protected void onPreExecute() {
            listener.onCommentDialogShown(CommentDialogFragment.this);
        }

        @Override
        protected ApiClient.Comment.CommentWrapper doInBackground(Bundle... params) {
            return new ApiClient().saveComment(params[0]);
        }

        @Override
        protected void onPostExecute(ApiClient.Comment.CommentWrapper result) {
            onSaveFinished(result);
        }
    }
}
