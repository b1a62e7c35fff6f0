/*
 * Asks the user to confirm a folder as the home directory, showing its full path. On OK it stores
 * that path through SettingsActivity in the default shared preferences, then tells the hosting
 * PowerGraspActivity that the home directory changed.
 */
package com.norvovik.powergrasp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.norvovik.powergrasp.file.FilePath;

public class DialogHomeDirConfirmation extends DialogFragment
{
   public static DialogHomeDirConfirmation newInstance(BrowserFragment targetFragment,
         FilePath filePath)
   {
      Bundle args = new Bundle();
      args.putParcelable("Path", filePath);
      DialogHomeDirConfirmation fragment = new DialogHomeDirConfirmation();
      fragment.setArguments(args);
      fragment.setTargetFragment(targetFragment, 0);
      return fragment;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      // Declared final so the OK listener can capture it; reading it from the arguments lets it
      // survive recreation.
      final FilePath filePath = getArguments().getParcelable("Path");

      AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.home_dir_confirmation_title)
            .setMessage(filePath.getFullPath())
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  Activity activity = getActivity();
                  SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(activity);
                  SettingsActivity.setHomeDir(activity, prefs, filePath.getFullPath());
                  ((PowerGraspActivity) getActivity()).onHomeDirChanged();
               }
            })
            .setNegativeButton(R.string.dialog_cancel, null)
            .create();
      return dialog;
   }
}
