/*
 * Builds a text summary of an item's properties and shows it in an alert dialog. Callers either
 * pass a ready description map, as DescriptionBuilder makes for archive entries, or just a
 * FilePath. With only a path, onCreateDialog takes a FileSnapshot of the file (through the root
 * shell when a TaskFragment exists) and describes it with DirectoryViewElements. Either way the
 * values are listed in shownKeys order, absent or empty ones skipped, under the map's Name as
 * title.
 */
package com.norvovik.powergrasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;

import com.norvovik.archivetools.ArchiveItem;
import com.norvovik.archivetools.ZipHeader;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.FileSnapshot;
import com.norvovik.powergrasp.file.ItemPath;
import com.norvovik.powergrasp.tasks.TaskFragment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the properties of an item: for a file of the file system read when the dialog opens
 * (with a button to edit its permissions), for an archive entry as described by
 * DescriptionBuilder.
 */
public class DialogProperties extends DialogFragment {

    /** Display names of the ZIP compression methods; "IBM_TERSE" reads "Ibm terse". */
    static final Map<ZipHeader.Compression, String> compressionNames =
            new EnumMap<ZipHeader.Compression, String>(ZipHeader.Compression.class);

    static {
        // Locale.ENGLISH keeps the lower-casing the same in every locale; in Turkish, for example,
        // 'I' would otherwise lower-case to a dotless i.
        for (ZipHeader.Compression compression : ZipHeader.Compression.values()) {
            String name = compression.name().replace('_', ' ');
            compressionNames.put(compression,
                    name.charAt(0) + name.substring(1).toLowerCase(Locale.ENGLISH));
        }
    }

    /** The description keys shown, in order. */
    private static final List<String> shownKeys = Arrays.asList("Time", "Size", "CompressedSize",
            "Compression", "Mode", "Owner", "Group");

    /** Describes archive entries under the keys of DirectoryViewElements' rows. */
    static class DescriptionBuilder {
        /**
         * Used for locale-aware size and date formatting.
         */
        private final Context context;

        DescriptionBuilder(Context context) {
            this.context = context;
        }

        /**
         * Only keys with a value are put, so a folder gets no size lines, an entry without a time
         * gets no Time and a non-ZIP entry gets no Compression; onCreateDialog's null check then
         * skips those lines. Every value is already a display string.
         */
        Map<String, Object> describe(ArchiveItem item) {
            Map<String, Object> description = new HashMap<String, Object>();
            description.put("Name", item.getName());
            if (item.isFile()) {
                description.put("Size", Formatter.formatSize(context, item.getSize(), true));
                // Only a packed size of zero or more is shown; a negative one leaves
                // CompressedSize out.
                if (item.getPackedSize() >= 0) {
                    description.put("CompressedSize",
                            Formatter.formatSize(context, item.getPackedSize(), true));
                }
            }
            if (item.getTime() != null) {
                description.put("Time", DateUtils.formatDateTime(context, item.getTime().toMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_YEAR));
            }
            if (item.getHeader() instanceof ZipHeader) {
                description.put("Compression",
                        compressionNames.get(((ZipHeader) item.getHeader()).getCompression()));
            }
            return description;
        }
    }

    /**
     * The description must be Serializable, because of the cast; a HashMap from DescriptionBuilder
     * is. A null description means the file is described when the dialog opens.
     */
    public static DialogProperties newInstance(ItemPath path, Map description) {
        Bundle args = new Bundle();
        args.putParcelable("Path", path);
        args.putSerializable("Description", (Serializable) description);
        DialogProperties dialog = new DialogProperties();
        dialog.setArguments(args);
        return dialog;
    }

    /** The file is described when the dialog opens. */
    public static DialogProperties newInstance(FilePath path) {
        return newInstance(path, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ItemPath path = getArguments().getParcelable("Path");
        Map description = (Map) getArguments().getSerializable("Description");
        // A null description marks the file-system case, which also decides whether the edit
        // button is added.
        final boolean isFile = description == null;
        if (isFile) {
            // TaskFragment.getInstance can give null; the snapshot is then taken with a null root
            // shell.
            TaskFragment taskFragment = TaskFragment.getInstance();
            description = DirectoryViewElements.describeItemWithUnits(getActivity(),
                    FileSnapshot.fromPath((FilePath) path,
                            taskFragment == null ? null : taskFragment.getRootShell()), true);
        }
        // The display path is the first line, followed by one "Label: value" line per shown key.
        StringBuilder text = new StringBuilder(path.getDisplayPath(getActivity()));
        for (String key : shownKeys) {
            Object value = description.get(key);
            if (value != null && value.toString().length() != 0) {
                // A key with no entry in columnLabelIds is labelled with the
                // properties_compression string.
                Integer labelId = DirectoryViewElements.columnLabelIds.get(key);
                text.append('\n').append(getString(labelId == null
                        ? R.string.properties_compression : labelId)).append(": ").append(value);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(String.valueOf(description.get("Name")))
                .setMessage(text)
                .setPositiveButton(R.string.ok, null);
        // Only the file-system case gets the button, since DialogAttributesEditing takes a
        // FilePath and an archive path would fail the cast.
        if (isFile) {
            builder.setNeutralButton(R.string.properties_edit_attributes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DialogAttributesEditing.newInstance((FilePath) path)
                                    .show(getFragmentManager(), "AttributesFragment");
                        }
                    });
        }
        return builder.create();
    }
}
