/*
 * Builds an AlertDialog around an EditText holding the comment given to newInstance. The comment
 * is kept in the fragment's arguments, so a recreated dialog shows it again. When the archive is
 * not editable, the field is disabled and only a plain OK button is shown. Otherwise, OK hands the
 * archive and the changed text to the target fragment's createFolder.
 */
package com.norvovik.powergrasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.norvovik.powergrasp.file.FilePath;

/**
 * Shows the comment of an archive and, when the archive can be edited, saves the edited comment
 * through the target BrowserFragment.
 */
public class DialogComment extends DialogFragment {

    public static DialogComment newInstance(BrowserFragment fragment, FilePath archive,
            String comment, boolean editable) {
        Bundle args = new Bundle();
        args.putParcelable("Archive", archive);
        // A null comment is stored as an empty string, so onCreateDialog never compares against
        // null; leaving an empty comment empty counts as unchanged.
        args.putString("Comment", comment == null ? "" : comment);
        args.putBoolean("Editable", editable);
        DialogComment dialog = new DialogComment();
        dialog.setArguments(args);
        // The OK handler sends its result to this target fragment, which the FragmentManager keeps
        // across recreation of the dialog.
        dialog.setTargetFragment(fragment, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String comment = args.getString("Comment");
        final EditText commentView = new EditText(getActivity());
        commentView.setText(comment);
        commentView.setEnabled(args.getBoolean("Editable"));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_archive_comment)
                .setView(commentView);
        // The Editable flag decides both whether the text can be changed and which buttons appear.
        if (args.getBoolean("Editable")) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newComment = commentView.getText().toString();
                    // An unchanged comment leaves the archive as it is.
                    if (!newComment.equals(comment)) {
                        ((BrowserFragment) getTargetFragment()).createFolder(
                                (FilePath) args.getParcelable("Archive"), newComment);
                    }
                }
            }).setNegativeButton(R.string.cancel, null);
        } else {
            builder.setPositiveButton(R.string.ok, null);
        }
        return builder.create();
    }
}
