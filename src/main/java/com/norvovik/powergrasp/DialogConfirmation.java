package com.norvovik.powergrasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * <p>Dialog which asks for confirmation.</p>
 * 
 * <p>The user's answer is passed to the target fragment.</p>
 */
public class DialogConfirmation
    extends DialogFragment
    implements DialogInterface.OnClickListener {
  /**
   * Implemented by the caller to receive the callback.
   */
  public interface ConfirmationListener {
    /**
     * The tag tells apart several confirmations sent to one listener. The data is the value given
     * to newInstance, possibly null.
     */
    void onConfirmed(String tag, boolean confirmed, Parcelable data);
  }

  /**
   * <p>Create a new dialog.</p>
   * 
   * <p>The target fragment must implement DialogConfirmation.
   * ConfirmationListener.</p>
   * 
   * @param targetFragment         the listener to be notified
   * @param message                message to display in the dialog
   * @param positiveButtonResId    resource ID for label for positive button
   * @param negativeButtonResId    resource ID for label for negative button
   * @param data                   data to be passed along with the callback;
   *                               may be null
   * @return the new dialog
   */
  public static DialogConfirmation newInstance(Fragment targetFragment,
      CharSequence message, int positiveButtonResId, int negativeButtonResId,
      Parcelable data) {
    Bundle args = new Bundle();
    args.putCharSequence("Message", message);
    args.putInt("PositiveButtonResId", positiveButtonResId);
    args.putInt("NegativeButtonResId", negativeButtonResId);
    // Data travels in the arguments so it survives fragment recreation.
    args.putParcelable("Data", data);
    DialogConfirmation dialog = new DialogConfirmation();
    dialog.setArguments(args);
    // The target must implement ConfirmationListener; onClick casts to it without checking.
    dialog.setTargetFragment(targetFragment, 0);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Create dialog
    Dialog dialog = new AlertDialog.Builder(getActivity())
        .setMessage((CharSequence) getArguments().getCharSequence("Message"))
        .setPositiveButton(getArguments().getInt("PositiveButtonResId"), this)
        .setNegativeButton(
            getArguments().getInt("NegativeButtonResId"), this)
        .create();
    return dialog;
  }

  /**
   * <p>Notify target fragment of the user's answer.</p>
   * 
   * <p>The tag passed to the callback is the same tag used to add the
   * dialog as a fragment to the fragment manager.</p>
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
     ((ConfirmationListener) getTargetFragment())
         .onConfirmed(getTag(), which == AlertDialog.BUTTON_POSITIVE,
             (Parcelable) getArguments().getParcelable("Data"));
  }
}
