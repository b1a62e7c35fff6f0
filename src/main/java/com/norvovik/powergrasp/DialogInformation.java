/*
 * Shows a message dialog with a checkbox and one confirm button; the message is a string resource
 * id passed in the arguments. Pressing the button calls the target fragment's onActivityResult
 * with the request code given at creation and the checkbox state; closing the dialog any other way
 * reports nothing.
 */
package com.norvovik.powergrasp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class DialogInformation extends DialogFragment {

  /**
   * The string id and target are kept in the arguments and the target slot, so the dialog can be
   * rebuilt from them when the fragment is recreated.
   */
  public static DialogInformation newInstance(Fragment targetFragment, int requestCode, int stringId) {
    DialogInformation fragment = new DialogInformation();
    Bundle args = new Bundle();
    args.putInt("Text", stringId);
    fragment.setArguments(args);
    fragment.setTargetFragment(targetFragment, requestCode);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = DialogUtils.getInflater(getActivity());
    final View view = inflater.inflate(R.layout.dialog_information, null, false);
    
    TextView textView = (TextView) view.findViewById(R.id.text);
    textView.setText(getArguments().getInt("Text"));
    
    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.show_again);
    
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
      .setView(view)
      .setPositiveButton(R.string.information_ok, new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The result code is always RESULT_OK, so the checkbox state under DoNotShowAgain is the
          // only information returned.
          Intent intent = new Intent().putExtra("DoNotShowAgain", checkBox.isChecked());
          getTargetFragment().onActivityResult(getTargetRequestCode(), 
                                               Activity.RESULT_OK, intent);
        }
      });
    return builder.create();
  }

}
