/*
 * Asks for an archive password and hands it to the target fragment, which must implement
 * PasswordListener. Three factories fill the arguments: the archive only; the archive plus one
 * entry's icon and name; or the archive plus a count of entries in a solid block. onCreateDialog
 * uses whichever of these is present to choose the title and the content. OK delivers the typed
 * password with the checkbox state, and every cancel delivers a null password.
 */
package com.norvovik.powergrasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norvovik.powergrasp.file.FilePath;

import java.io.Serializable;
import java.util.Map;

public class DialogPassword extends DialogFragment {
  
  public static DialogPassword newInstance(Fragment targetFragment, FilePath path) {
    Bundle args = new Bundle();
    args.putParcelable("Archive", path);
    
    DialogPassword dialog = new DialogPassword();
    dialog.setArguments(args);
    dialog.setTargetFragment(targetFragment, 0);
    return dialog;
  }

  /**
   * HasMoreItems controls whether the do-not-ask checkbox is enabled, and DoNotAskPasswordDefault
   * sets its starting state.
   */
  public static DialogPassword newInstanceWithMappings(Fragment targetFragment, FilePath path, 
                                                       Map<String, Object> itemMappings, 
                                                       boolean showCheckbox,
                                                       boolean defaultCheckboxState) {
    Bundle args = new Bundle();
    args.putParcelable("Archive", path);
    args.putSerializable("ItemMappings", (Serializable) itemMappings);
    args.putBoolean("HasMoreItems", showCheckbox);
    args.putBoolean("DoNotAskPasswordDefault", defaultCheckboxState);
    
    DialogPassword dialog = new DialogPassword();
    dialog.setArguments(args);
    dialog.setTargetFragment(targetFragment, 0);
    return dialog;
  }

  /**
   * Instead of one entry, this shows a plural message giving how many entries the password covers.
   */
  public static DialogPassword newInstanceForSolidBlock(Fragment targetFragment, FilePath path, 
      int solidBlockItems, boolean showCheckbox,
      boolean defaultCheckboxState) {
    Bundle args = new Bundle();
    args.putParcelable("Archive", path);
    args.putInt("SolidBlockItemsCount", solidBlockItems);
    args.putBoolean("HasMoreItems", showCheckbox);
    args.putBoolean("DoNotAskPasswordDefault", defaultCheckboxState);
    
    DialogPassword dialog = new DialogPassword();
    dialog.setArguments(args);
    dialog.setTargetFragment(targetFragment, 0);
    return dialog;
  }

  public interface PasswordListener {
    /**
     * A null password means the user cancelled, in which case doNotAskAgain is always false.
     */
    void onPasswordEntered(FilePath path, char[] password, boolean doNotAskAgain);
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    LayoutInflater inflater = DialogUtils.getInflater(activity);
    final View layout = inflater.inflate(R.layout.dialog_password, null);
    
    TextView text = (TextView) layout.findViewById(R.id.password_message);
    BrowserListItemView item = (BrowserListItemView) layout.findViewById(R.id.item_properties);
    CheckBox doNotAskAgain = (CheckBox) layout.findViewById(R.id.do_not_ask_password);
    
    Bundle args = getArguments();
    
    // Without a stored default, as from the plain newInstance, the checkbox starts checked.
    doNotAskAgain.setChecked(args.getBoolean("DoNotAskPasswordDefault", true));
    // An entry-specific dialog shows either the entry's icon and name or, if no mappings were
    // given, the solid-block count message. The unused view is hidden.
    if (args.containsKey("ItemMappings") || args.containsKey("SolidBlockItemsCount")) {
      builder.setTitle(R.string.password_protected_entry);

      @SuppressWarnings("unchecked") Map<String, Object> itemMappings = 
          (Map<String, Object>) args.getSerializable("ItemMappings");
      
      if (itemMappings != null) {
        text.setVisibility(View.GONE);
        int icon = (Integer) itemMappings.get("Icon");
        item.setIcon(icon);
        item.setName(itemMappings.get("Name").toString());
      }
      else {
        int itemsCount = args.getInt("SolidBlockItemsCount");
        text.setText(getResources().getQuantityString(R.plurals.password_file_count, itemsCount, itemsCount));
        item.setVisibility(View.GONE);
      }
      doNotAskAgain.setEnabled(args.getBoolean("HasMoreItems"));
    } else {
      builder.setTitle(R.string.password_protected);
      text.setVisibility(View.GONE);
      item.setVisibility(View.GONE);
    }
    
    builder.setView(layout);
        
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        EditText passwordView = (EditText) layout.findViewById(R.id.password);
        Editable passwordEdit = passwordView.getText();
        // The password is copied straight from the Editable into a char array sized to its length;
        // no String is built.
        char[] password = new char[passwordEdit.length()];
        passwordEdit.getChars(0, passwordEdit.length(), password, 0);
        
        FilePath archivePath = (FilePath) getArguments().getParcelable("Archive");
        CheckBox doNotAskAgain = (CheckBox) layout.findViewById(R.id.do_not_ask_password);
        PasswordListener listener = (PasswordListener) getTargetFragment();
        listener.onPasswordEntered(archivePath, password, doNotAskAgain.isChecked());
      }
    });

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The cancel button calls cancel rather than dismiss, so it reaches onCancel and reports a
        // null password like any other cancel.
        dialog.cancel();
      }
    });
    
    AlertDialog dialog = builder.create();
    // Touches outside the dialog are ignored, so only the back key or the cancel button can cancel
    // it.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }
  
  @Override
  public void onCancel(DialogInterface dialog) {
    // The archive path is read again from the arguments, so the listener always learns which
    // archive was cancelled.
    FilePath archivePath = (FilePath) getArguments().getParcelable("Archive");
    PasswordListener listener = (PasswordListener) getTargetFragment();
    listener.onPasswordEntered(archivePath, null, false);
  }

}
