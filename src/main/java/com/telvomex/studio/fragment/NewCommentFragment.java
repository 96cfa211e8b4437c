/*
 * Shows a dialog for writing either a comment on a video or a reply to another comment; which one
 * depends on whether the activity-scoped view model holds a parent comment. The typed text is
 * saved to the view model on send and on dismiss, and it is put back into the field when the
 * dialog is built again. Sending passes only the view model to the matching task and then closes
 * the dialog.
 */
package com.telvomex.studio.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.telvomex.studio.R;
import com.telvomex.studio.model.Comment;
import com.telvomex.studio.task.SendCommentReplyTask;
import com.telvomex.studio.task.SendCommentTask;
import com.telvomex.studio.util.TaskHelper;
import com.telvomex.studio.viewmodel.NewCommentViewModel;

import java.text.DateFormat;

public class NewCommentFragment extends DialogFragment {

    /**
     * Shared with the activity, so the draft text, video title and parent comment outlive this
     * dialog.
     */
    private NewCommentViewModel viewModel;

    private View mainView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(getActivity()).get(NewCommentViewModel.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Keeps this fragment instance, and its mainView field, across activity recreation while
        // the dialog is rebuilt.
        setRetainInstance(true);

        // The view is inflated with no parent because AlertDialog supplies the container through
        // setView.
        mainView = inflater.inflate(R.layout.dialogfragment_add_comment, null);

        EditText editText = mainView.findViewById(R.id.inputComment);

        String newCommentText = viewModel.getNewCommentText().getValue();

        //Preserve the comment text if it exists.
        if(newCommentText != null) {

            editText.setText(newCommentText);
        }

        // The field takes focus, and the always-visible soft input mode set below opens the
        // keyboard as soon as the dialog appears.
        editText.requestFocus();

        TextView videoTitleView = mainView.findViewById(R.id.videoTitle);
        videoTitleView.setText(viewModel.getVideoTitle().getValue());

        //This will always be null if submitting a new comment as opposed to a comment reply.
        Comment parentComment = viewModel.getParentComment().getValue();

        RelativeLayout parentCommentLayout = mainView.findViewById(R.id.parentComment);

        if(parentComment != null) {
            TextView parentCommentTextView = parentCommentLayout.findViewById(R.id.comment);
            TextView parentAuthorTextView = parentCommentLayout.findViewById(R.id.author);
            TextView parentAgoTextView = parentCommentLayout.findViewById(R.id.ago);

            parentCommentTextView.setText(parentComment.getMessage());
            parentAuthorTextView.setText(parentComment.getUsername());

            // Shows the parent comment's time as a short date and time in the device's default
            // locale.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            parentAgoTextView.setText(format.format(parentComment.getTime()));

        } else {

            parentCommentLayout.setVisibility(View.GONE);
        }

        Button sendButton = mainView.findViewById(R.id.sendButton);
        // The parent comment captured here was read once, when the dialog was built, so a later
        // change in the view model does not switch between comment and reply for this dialog.
        sendButton.setOnClickListener(view -> NewCommentFragment.this.onSendButtonClicked(editText, parentComment));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(mainView)
                .setTitle(R.string.submit_comment);

        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return alertDialog;
    }

    private void onSendButtonClicked(EditText commentText, Comment parentComment) {

        // The text is saved to the view model first, because each send task is given only the view
        // model.
        viewModel.setNewCommentText(commentText.getText().toString());

        //The only time we won't have a parent comment to reply to is if
        //the user is adding a comment to the entire video.
        if(parentComment == null) {

            TaskHelper.performTask(getContext(), new SendCommentTask(viewModel));

        } else {

            TaskHelper.performTask(getContext(), new SendCommentReplyTask(viewModel));
        }

        this.dismiss();
    }

    //Preserve the comment text when the dialog is dismissed
    @Override
    public void onDismiss(DialogInterface dialogInterface) {

        // Reads from the dialog's saved view, so any unsent text survives both cancel and send and
        // comes back the next time the dialog opens.
        EditText editText = mainView.findViewById(R.id.inputComment);
        viewModel.setNewCommentText(editText.getText().toString());
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {

        this.dismiss();
    }
}
