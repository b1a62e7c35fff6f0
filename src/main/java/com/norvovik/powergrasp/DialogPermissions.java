package com.norvovik.powergrasp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

/**
 * Dialog notifying the user that the permissions required by this app have been denied. Two
 * different messages may be shown: a rationale for the permissions, or a message that they were
 * denied permanently. In the latter case the user has to visit the app info screen of the system
 * settings app to enable the permissions manually.
 * <p>
 * When the permissions were denied permanently, a "Settings" button that opens the app info screen
 * is shown, provided that the screen can be resolved.
 */
public class DialogPermissions extends DialogFragment {

    /**
     * Callback for the activity when this dialog fragment is dismissed.
     */
    interface OnCloseListener {

        /**
         * We call this from {@link #onDismiss(DialogInterface)}.
         *
         * @param shouldShowRequestReason false if permissions were denied for forever
         */
        void onDialogClosed(boolean shouldShowRequestReason);
    }

    /**
     * The flag goes into the fragment arguments so it is still there when the fragment is
     * recreated. Both onCreateDialog and onDismiss read it back from there.
     */
    public static DialogPermissions newInstance(boolean show) {
        Bundle args = new Bundle();
        args.putBoolean("ShowRationale", show);
        DialogPermissions fragment = new DialogPermissions();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // This assumes the fragment was made with newInstance. Otherwise getArguments() returns
        // null and this line throws.
        boolean rationale = getArguments().getBoolean("ShowRationale");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(rationale ? R.string.dialog_permissions_message_rationale :
                        R.string.dialog_permissions_message_denied_permanently)
                .setNegativeButton(R.string.dialog_permissions_ok, null);

        // Add a "Settings" button if required.
        if (!rationale) {
            // This builds the opaque URI "package:com.norvovik.powergrasp", which names this
            // app's own package for the app info screen.
            Uri packageUri = new Uri.Builder().scheme("package")
                    .opaquePart("com.norvovik.powergrasp")
                    .build();
            final Intent intent =
                    new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri);
            PackageManager pm = getActivity().getPackageManager();
            // Starting an intent that no activity handles throws ActivityNotFoundException. So the
            // settings action is added only when the intent resolves.
            ActivityInfo info = intent.resolveActivityInfo(pm, 0);
            if (info != null) {
                builder.setPositiveButton(R.string.dialog_permissions_settings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A click can arrive after the fragment has been detached, and
                                // then getActivity() returns null.
                                Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.startActivity(intent);
                            }
                        });
            }
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Notify the activity
        FragmentActivity activity = getActivity();
        // The host is told only if it implements OnCloseListener. It gets the same flag the dialog
        // was built with, so false means the permissions were denied permanently.
        if (activity instanceof OnCloseListener) {
            OnCloseListener listener = (OnCloseListener) activity;
            listener.onDialogClosed(getArguments().getBoolean("ShowRationale"));
        }
    }
}
