/*
 * Asks how dragged items should be dropped onto a destination, then turns the answer into a paste
 * command for the browser fragment that started the drag. newInstance stores the source items, the
 * destination and whether moving is allowed in the arguments. onCreateDialog reads them back and
 * builds the message and buttons. A shared click listener maps the pressed button to cut or copy,
 * logs an analytics event and then runs the command on the target fragment.
 */
package com.norvovik.powergrasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.norvovik.powergrasp.file.ItemPath;

import java.util.ArrayList;
import java.util.List;

/**********************************************************************
 * Dialog which asks for how to perform a drop operation.
 **********************************************************************/
public class DialogDropItems
    extends DialogFragment {
  public static DialogDropItems newInstance(BrowserFragment target,
      ArrayList<ItemPath> sourceItems, ItemPath destination,
      boolean isCutCommandAvailable) {
    Bundle args = new Bundle();
    args.putParcelableArrayList("SourceItems", sourceItems);
    args.putParcelable("DestinationItem", destination);
    args.putBoolean("CutCommandAvailable", isCutCommandAvailable);

    DialogDropItems dialog = new DialogDropItems();
    dialog.setArguments(args);
    dialog.setTargetFragment(target, 0);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Get arguments
    final BrowserFragment fragment =
        (BrowserFragment) getTargetFragment();
    final List<ItemPath> sourceItems =
        getArguments().getParcelableArrayList("SourceItems");
    final ItemPath destination =
        getArguments().getParcelable("DestinationItem");
    final boolean isCutCommandAvailable =
        getArguments().getBoolean("CutCommandAvailable");

    // Create message
    String message;
    // Two message strings are used so the text can match whether a move button is offered; both
    // receive the destination's display path as their argument.
    if (isCutCommandAvailable) {
      message = getString(R.string.dlg_cut_copy_confirmation,
          destination.getDisplayPath(getActivity()));
    } else {
      message = getString(R.string.dlg_copy_confirmation,
          destination.getDisplayPath(getActivity()));
    }

    // Create listener
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        CommandType commandType;
        // Move maps to PASTE_CUT and Copy to PASTE_COPY; the Cancel button was given a null
        // listener, so this listener never sees BUTTON_NEGATIVE.
        switch (which) {
        case Dialog.BUTTON_POSITIVE:
          commandType = CommandType.PASTE_CUT;
          break;
        case Dialog.BUTTON_NEUTRAL:
          commandType = CommandType.PASTE_COPY;
          break;
        // Any other button value is a programming error, so it fails instead of running a paste.
        default:
          throw new AssertionError("Unknown button: " + which);
        }
        
        // Track paste
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
            .setCategory("ui").setAction("drag").setLabel(commandType.name());
        // The event records which command was chosen, plus a dimension derived from the fragment's
        // current directory elements.
        TrackerDimensions.DirectoryType.setDimension(
            builder, fragment.getDirectoryElements());
        PowerGraspApplication.getTracker().send(builder.build());

        // The source list and destination are the values read from the arguments when the dialog
        // was built.
        fragment.executeCommand(
            new PasteCommand(commandType, sourceItems, destination),
            null);
      }
    };

    // Create dialog
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
        .setMessage(message)
        .setNegativeButton(R.string.cancel, null)
        .setNeutralButton(R.string.button_copy, listener);
    // Without the positive button the user can only copy or cancel, so PASTE_CUT cannot be chosen.
    if (isCutCommandAvailable) {
      dialogBuilder.setPositiveButton(R.string.button_move, listener);
    }
    Dialog dialog = dialogBuilder.create();

    return dialog;
  }
}
