/*
 * Collects one name from the user in an alert dialog and hands it back to the fragment that opened
 * it. newInstance packs the command, title resource, starting name and base path into the argument
 * bundle, and onCreateDialog reads them back to build the dialog. On OK, the typed text goes to
 * the target fragment's onNameEntered together with the same command and base path. The caller
 * must set a BrowserFragment as the target fragment before showing the dialog, or the cast on OK
 * fails.
 */
package com.norvovik.powergrasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.widget.EditText;

import com.norvovik.powergrasp.file.ItemPath;

/**
 * Asks for the name of a new folder or the new name of an item, and gives it to the target
 * fragment (a BrowserFragment) with the command it was asked for.
 */
public class DialogNewName extends DialogFragment {

    /**
     * Passes a null base path, so onNameEntered gets null for it.
     */
    public static DialogNewName newInstance(Command command, int titleId, String name) {
        return newInstance(command, titleId, name, null);
    }

    /**
     * @param name the name to start with, possibly null
     * @param basePath the folder the name is for, possibly null
     */
    public static DialogNewName newInstance(Command command, int titleId, String name,
            ItemPath basePath) {
        // Everything is kept in the arguments, not in fields, because the system rebuilds a
        // DialogFragment from its arguments after a configuration change.
        Bundle args = new Bundle();
        args.putParcelable("Command", command);
        args.putInt("TitleId", titleId);
        args.putString("Name", name);
        args.putParcelable("BasePath", basePath);
        DialogNewName dialog = new DialogNewName();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final EditText nameView = new EditText(getActivity());
        nameView.setSingleLine();
        // A name is one path segment, so it can't hold a separator.
        nameView.setFilters(new InputFilter[] {new CharacterArrayInputFilter("/")});
        // A null name leaves the field empty; otherwise all of the text is selected, so typing
        // replaces the starting name outright.
        if (args.getString("Name") != null) {
            nameView.setText(args.getString("Name"));
            nameView.selectAll();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("TitleId"))
                .setView(nameView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when OK is pressed, through the final nameView the
                        // listener captures.
                        String name = nameView.getText().toString();
                        // An empty name names nothing, so nothing is done.
                        if (name.length() != 0) {
                            ((BrowserFragment) getTargetFragment()).onNameEntered(
                                    (Command) args.getParcelable("Command"), name,
                                    (ItemPath) args.getParcelable("BasePath"));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
