/*
 * Asks the user to confirm a deletion and, on Yes, hands the stored ItemsCommand back to the
 * target BrowserFragment to run it. The command and message resource travel in the fragment
 * arguments, so they survive the dialog being recreated.
 */
package com.norvovik.powergrasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class DialogDeletionConfirmation extends DialogFragment implements
      DialogInterface.OnClickListener
{
   /**
    * Values go into the arguments bundle rather than fields so they outlive recreation; the caller
    * must still call setTargetFragment.
    */
   public static DialogDeletionConfirmation newInstance(ItemsCommand itemsCommand,
         int messageResId)
   {
      DialogDeletionConfirmation fragment = new DialogDeletionConfirmation();
      Bundle args = new Bundle();
      args.putParcelable("ItemsCommand", itemsCommand);
      args.putInt("MessageResId", messageResId);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void setTargetFragment(Fragment fragment, int requestCode)
   {
      super.setTargetFragment(fragment, requestCode);
      // Use of this dialog is restricted to BrowserFragment
      if (!(fragment instanceof BrowserFragment))
      {
         // Rejecting other targets is what keeps the cast in onClick valid.
         throw new IllegalArgumentException(
               "This fragment is designed to be used only with "
                     + BrowserFragment.class.getSimpleName());
      }
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      // The No button has no listener, so it only dismisses the dialog.
      Dialog dialog = new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.dialog_warning)
            .setMessage(getArguments().getInt("MessageResId"))
            .setPositiveButton(R.string.delete_yes, this)
            .setNegativeButton(R.string.delete_no, null)
            .create();
      return dialog;
   }

   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      if (which == DialogInterface.BUTTON_POSITIVE)
      {
         BrowserFragment browserFragment = (BrowserFragment) this.getTargetFragment();
         browserFragment.executeItemsCommand((ItemsCommand) getArguments().getParcelable("ItemsCommand"));
      }
   }
}
