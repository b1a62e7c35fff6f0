package com.norvovik.powergrasp;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvovik.archivetools.UnixAttributes;
import com.norvovik.archivetools.UnixAttributes.Flag;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.nativeio.RootShell;
import com.norvovik.powergrasp.tasks.FileItem;
import com.norvovik.powergrasp.tasks.TaskFragment;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Dialog to edit file attributes.
 */
public class DialogAttributesEditing extends DialogFragment {
  /**
   * A map between flags for attributes and the resource IDs of their
   * corresponding checkboxes in the layout.
   */
  private static final Map<Flag, Integer> flagCheckBoxIds =
      new EnumMap<UnixAttributes.Flag, Integer>(UnixAttributes.Flag.class);

  static {
    // readAttributes and showAttributes visit only flags in this map, so a flag without a checkbox
    // here is dropped from saved attributes.
    flagCheckBoxIds.put(Flag.STICKY, R.id.sticky);
    flagCheckBoxIds.put(Flag.SET_UID, R.id.set_user_id);
    flagCheckBoxIds.put(Flag.SET_GID, R.id.set_group_id);
    flagCheckBoxIds.put(Flag.READ_OWNER, R.id.owner_read);
    flagCheckBoxIds.put(Flag.WRITE_OWNER, R.id.owner_write);
    flagCheckBoxIds.put(Flag.EXECUTE_OWNER, R.id.owner_execute);
    flagCheckBoxIds.put(Flag.READ_GROUP, R.id.group_read);
    flagCheckBoxIds.put(Flag.WRITE_GROUP, R.id.group_write);
    flagCheckBoxIds.put(Flag.EXECUTE_GROUP, R.id.group_execute);
    flagCheckBoxIds.put(Flag.READ_GENERAL, R.id.general_read);
    flagCheckBoxIds.put(Flag.WRITE_GENERAL, R.id.general_write);
    flagCheckBoxIds.put(Flag.EXECUTE_GENERAL, R.id.general_execute);
  }

  /**
   * Asynchronous task to load file attributes in the background.
   */
  private class LoadAttributesTask
      extends AsyncTask<Void, Void, UnixAttributes> {
    /**
     * Load file attributes in background.
     */
    @Override
    protected UnixAttributes doInBackground(Void... params) {
      // Runs off the UI thread; fileItem is volatile so the value set in onCreate is visible here.
      return loadAttributes(params);
    }

    /**
     * Load file attributes in background.
     * 
     * @param params   not used
     * @return the attributes
     */
    protected UnixAttributes loadAttributes(Void... params) {
      return fileItem.getAttributes();
    }

    /**
     * Update UI from background task.
     */
    @Override
    protected void onPostExecute(UnixAttributes result) {
      // Runs on the UI thread. A null result means loading failed and disables the controls.
      showAttributes(result);
    }

    /**
     * Update UI from background task.
     * 
     * @param result      the attributes loaded from the file
     */
    protected void showAttributes(UnixAttributes result) {
      DialogAttributesEditing.this.showAttributes(result);
    }
  }

  /**
   * Asynchronous task to save attributes in the background.
   */
  private class SaveAttributesTask
      extends AsyncTask<UnixAttributes, Void, Boolean> {
    /** Attributes to be saved. */
    UnixAttributes attributes;
    /** Activity requesting the operation. */
    PowerGraspActivity activity;

    /**
     * Create a new task.
     */
    public SaveAttributesTask(PowerGraspActivity activity) {
      super();
      this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(UnixAttributes... params) {
      return saveAttributes(params);
    }

    /**
     * Set attributes on file.
     * 
     * @param params      attributes to be set in the file
     * @return true if the attributes were successfully set, false
     *         otherwise
     */
    protected Boolean saveAttributes(UnixAttributes... params) {
      // Kept so handleResult can show what was applied.
      attributes = params[0];
      return fileItem.setAttributes(attributes);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      handleResult(result);
    }

    /**
     * Handle the result of the operation.
     * @param result      true if the operation was successful, false if
     *                    it failed
     */
    protected void handleResult(Boolean result) {
      // The dialog may already be dismissed here, so the Toast uses the activity captured at
      // construction.
      if (!result) {
        Toast.makeText(activity, R.string.msg_set_attributes_error, Toast.LENGTH_SHORT)
            .show();
      } else {
        // Display the new attributes and update the activity
        showAttributes(attributes);
        // showAttributes only stores the attributes if the dialog's view is gone.
        activity.clearSelections();
      }
    }
  }

  /**
   * Create a new dialog.
   * 
   * @param filePath      file whose attributes it will display
   * @return the dialog
   */
  public static DialogAttributesEditing newInstance(FilePath filePath) {
    Bundle args = new Bundle();
    args.putParcelable("FilePath", filePath);
    DialogAttributesEditing fragment = new DialogAttributesEditing();
    fragment.setArguments(args);
    return fragment;
  }

  /** File item obtained from arguments. */
  volatile FileItem fileItem;
  /**
   * File attributes obtained from the file. Null until the attributes
   * are obtained from the file, or if loading them failed.
   */
  UnixAttributes originalAttributes;
  /**
   * True if the dialog is updating the check boxes in response to
   * updated attributes; false normally.
   */
  boolean updatingCheckBoxes = false;

  /**
   * Do basic dialog initialization.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Create the file item, using the root shell of the task fragment if present
    TaskFragment tasks =
        (TaskFragment) getFragmentManager().findFragmentByTag("TaskFragment");
    // Without a task fragment, the file item is created with a null shell.
    RootShell shell = tasks == null ? null : tasks.getRootShell();
    FilePath filePath = getArguments().getParcelable("FilePath");
    fileItem = FileItem.fromFilePath(filePath, shell);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    FilePath filePath = getArguments().getParcelable("FilePath");
    dialog.setTitle(filePath.getName());
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Get the inflater for dialogs
    Context context = inflater.getContext();
    LayoutInflater themedInflater = DialogUtils.getInflater(context);

    // Create root view for dialog
    final View rootView = themedInflater.inflate(R.layout.fragment_attributes, container, false);

    // Initialize the apply button
    Button applyButton = (Button) rootView.findViewById(R.id.buttonApply);
    applyButton.setText(R.string.attributes_apply);
    applyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Get updated attributes if they are modifiable
        if (originalAttributes != null) {
          View rootView = getView();
          if (rootView != null) {
            UnixAttributes newAttributes = readAttributes(rootView);

            // Save attributes in background
            PowerGraspActivity activity =
                (PowerGraspActivity) getActivity();
            final SaveAttributesTask task =
                new SaveAttributesTask(activity);
            task.execute(newAttributes);

            // Dismiss dialog
            dismissDialog();
          }
        }
      }
    });

    // Initialize the cancel button, which restores the loaded attributes
    final Button cancelButton = (Button) rootView.findViewById(R.id.buttonCancel);
    cancelButton.setText(R.string.attributes_cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Re-checks the boxes with the listener muted, so cancel is not re-enabled before it is
        // disabled here.
        showAttributes(originalAttributes);
        v.setEnabled(false);
      }
    });

    // Hide the unused button
    ((Button) rootView.findViewById(R.id.attributes_mark_all_symlinks)).setVisibility(View.GONE);

    // Initialize the checkboxes
    CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Skips the programmatic changes made by showAttributes so they do not count as user
        // edits.
        if (!updatingCheckBoxes && originalAttributes != null) {
          // Read updated attributes
          UnixAttributes newAttributes = readAttributes(rootView);

          // Update text labels
          cancelButton.setEnabled(!newAttributes.equals(originalAttributes));
          TextView textView = (TextView) rootView.findViewById(R.id.attributes_all);
          textView.setText(newAttributes.toString());
        }
      }
    };
    for (int id: flagCheckBoxIds.values()) {
      CheckBox checkBox = (CheckBox) rootView.findViewById(id);
      checkBox.setOnCheckedChangeListener(listener);
    }

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Load attributes on background thread
    final LoadAttributesTask task = new LoadAttributesTask();
    // Reloads on every resume, replacing originalAttributes and discarding unapplied checkbox
    // edits.
    task.execute();
  }

  /**
   * Dismiss this dialog.
   */
  public void dismissDialog() {
    // If running in a dialog, dismiss it
    if (getShowsDialog()) {
      // When shown embedded rather than as a dialog, the fragment stays.
      dismiss();
    }
  }

  /**
   * Read attributes from the check boxes in the view.
   * 
   * @param root      the root view containing the check boxes
   * @return a set of attributes in which the flags are taken from the
   *         checkboxes and the file type is taken from the original
   *         attributes
   */
  private UnixAttributes readAttributes(View root) {
    // Collect attributes flags indicated by check boxes
    Set<Flag> newFlags = EnumSet.noneOf(UnixAttributes.Flag.class);
    for (Map.Entry<Flag, Integer> entry: flagCheckBoxIds.entrySet()) {
      Flag flag = entry.getKey();
      CheckBox checkBox = (CheckBox) root.findViewById(entry.getValue());
      if (checkBox.isChecked()) {
        newFlags.add(flag);
      }
    }

    // Create new set of attributes with updated flags
    UnixAttributes newAttributes = new UnixAttributes(
        newFlags, originalAttributes.getFileType());

    return newAttributes;
  }

  /**
   * Update the view with file attributes.
   * 
   * @param attributes      file attributes, can be null if loading the
   *                        attributes from the file failed
   */
  private void showAttributes(UnixAttributes attributes) {
    // Store attributes
    originalAttributes = attributes;

    // Show attributes on attributes pane
    View view = getView();
    // Without a view only the stored attributes change.
    if (view != null) {
      // Enable apply button if attributes are available
      view.findViewById(R.id.buttonApply).setEnabled(attributes != null);

      // Disable cancel button
      view.findViewById(R.id.buttonCancel).setEnabled(false);

      // Show attributes label
      TextView textView = (TextView) view.findViewById(R.id.attributes_all);
      if (attributes == null) {
        textView.setText(R.string.status_query_failed);
        for (int id: flagCheckBoxIds.values()) {
          view.findViewById(id).setEnabled(false);
        }
      } else {
        textView.setText(attributes.toString());

        // Update check boxes without reacting to the changes
        updatingCheckBoxes = true;
        try {
          for (Map.Entry<Flag, Integer> entry: flagCheckBoxIds.entrySet()) {
            Flag flag = entry.getKey();
            CheckBox checkBox = (CheckBox) view.findViewById(entry.getValue());
            checkBox.setChecked(attributes.getFlags().contains(flag));
          }
        } finally {
          updatingCheckBoxes = false;
        }
      }
    }
  }
}
