/*
 * Builds a dialog with a one-line name field and a spinner of archive types, taking all its inputs
 * from the arguments set by newInstance. On confirmation it joins the folder, the typed name and
 * the chosen type's first extension into an archive path. Types with packing options then go
 * through DialogArchiveParams. Other types are passed straight to the target fragment's
 * pasteIntoArchive, with the options the type returns for this activity.
 */
package com.norvovik.powergrasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.FilePath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for the name and the type of a new archive of the command's items. The archive is then
 * made by the target BrowserFragment, through DialogArchiveParams for the types with options.
 */
public class DialogNewArchive extends DialogFragment {

    /**
     * @param folder the folder the archive is made in
     * @param suggestedName the name to start with, possibly null
     * @param isDirectory whether the only item is a folder; GZIP packs one file only
     */
    public static DialogNewArchive newInstance(BrowserFragment fragment, ItemsCommand command,
            FilePath folder, String suggestedName, boolean isDirectory) {
        Bundle args = new Bundle();
        args.putParcelable("Command", command);
        args.putParcelable("Folder", folder);
        args.putString("Name", suggestedName);
        args.putBoolean("IsDirectory", isDirectory);
        DialogNewArchive dialog = new DialogNewArchive();
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final ItemsCommand command = args.getParcelable("Command");
        // The list is copied into an ArrayList because Arrays.asList has a fixed size and GZIP may
        // be appended.
        final List<ArchiveType> types = new ArrayList<ArchiveType>(Arrays.<ArchiveType>asList(
                SimpleArchiveType.ZIP, SimpleArchiveType.SEVEN_ZIP, SimpleArchiveType.TAR,
                CompoundArchiveType.TAR_GZ));
        // Example: one plain file gives five types, with GZIP last; two items, or a single folder,
        // give four.
        if (command.getPaths().size() == 1 && !args.getBoolean("IsDirectory")) {
            types.add(SimpleArchiveType.GZIP);
        }
        // Spinner entries are each type's first extension, in the order of types, so the selected
        // position indexes types directly.
        List<String> typeNames = new ArrayList<String>();
        for (ArchiveType type : types) {
            typeNames.add(type.getExtensions()[0]);
        }

        final EditText nameView = new EditText(getActivity());
        nameView.setSingleLine();
        nameView.setFilters(new InputFilter[] {new CharacterArrayInputFilter("/")});
        // A null suggested name leaves the field empty.
        nameView.setText(args.getString("Name"));
        final Spinner typeView = new Spinner(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, typeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeView.setAdapter(adapter);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(nameView);
        layout.addView(typeView);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_new_archive)
                .setView(layout)
                .setPositiveButton(R.string.menu_archive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameView.getText().toString();
                        // An empty name lets the dialog close without making any archive.
                        if (name.length() == 0) {
                            return;
                        }
                        ArchiveType type = types.get(typeView.getSelectedItemPosition());
                        // Example: the name "backup" with a type whose first extension is E gives
                        // the file "backupE" in the chosen folder, read as an archive path.
                        ArchiveItemPath target = ((FilePath) args.getParcelable("Folder"))
                                .appendPath(name + type.getExtensions()[0]).asArchivePath();
                        BrowserFragment fragment = (BrowserFragment) getTargetFragment();
                        // The types with packing options get them asked.
                        if (type.hasPackingOptions()) {
                            // The command and the target are passed on to DialogArchiveParams,
                            // which is shown from this fragment's manager while this dialog
                            // closes.
                            DialogArchiveParams.newInstance(fragment, type, command, target)
                                    .show(getFragmentManager(), "ArchiveParamsFragment");
                        } else {
                            fragment.pasteIntoArchive(command, type, target,
                                    type.getOptions(getActivity()));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
