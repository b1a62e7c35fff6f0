package com.norvovik.powergrasp;

import android.Manifest.permission;
import android.content.pm.PackageManager;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * This class manages the process of requesting permissions to read and write external storage and
 * reports newly granted permissions to the activity.
 */

class PermissionRequester {

    private final AppCompatActivity activity;

    /**
     * This holds the last observed state, so that onPermissionsGranted fires only on a change from
     * not granted to granted.
     */
    private boolean granted;

    PermissionRequester(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Refresh the {@link #granted} flag to match the current permission state.
     */
    void refreshPermissionState() {
        granted = hasStoragePermissions();
    }

    /**
     * If the permissions have just been granted then
     * {@link PermissionRequesterActivity#onPermissionsGranted()} is called on the activity.
     */
    void notifyIfGranted() {
        // The activity must implement PermissionRequesterActivity, or the cast below throws
        // ClassCastException. Once the flag is set, later calls do nothing until
        // refreshPermissionState clears it.
        if (hasStoragePermissions() && !granted) {
            granted = true;
            ((PermissionRequesterActivity) activity).onPermissionsGranted();
        }
    }

    /**
     * Checks if the permissions to read data from external storage and write data to external
     * storage have been granted.
     *
     * @return true if the permissions have been granted
     */
    private boolean hasStoragePermissions() {
        int readPermissionCheck =
                ContextCompat.checkSelfPermission(activity, permission.READ_EXTERNAL_STORAGE);
        int writePermissionCheck =
                ContextCompat.checkSelfPermission(activity, permission.WRITE_EXTERNAL_STORAGE);
        // Both permissions must be granted; having only one counts as not granted.
        return readPermissionCheck == PackageManager.PERMISSION_GRANTED
                && writePermissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the permissions to read and write external storage unless they are already granted.
     * The result of the request is handled by {@link #onRequestPermissionsResult(int, int[])}.
     *
     * @return true if the permissions have been granted
     */
    boolean checkOrRequestPermissions() {
        if (hasStoragePermissions()) {
            return true;
        }

        // Request code 100 must match the check in onRequestPermissionsResult, which ignores every
        // other code.
        ActivityCompat.requestPermissions(activity, new String[]{
                permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE
        }, 100);
        return false;
    }

    /**
     * Handles the result of the request made in {@link #checkOrRequestPermissions()}. If any
     * permission was denied, a {@link DialogPermissions} is shown.
     */
    void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {

        if (requestCode != 100) {
            return;
        }
        boolean allGranted = true;
        // An empty grantResults array leaves allGranted true, so no dialog is shown.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            return;
        }

        // Show the rationale, or point to the settings if the permissions were denied permanently.
        boolean shouldShowRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        permission.READ_EXTERNAL_STORAGE)
                        && ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        permission.WRITE_EXTERNAL_STORAGE);
        // The rationale is shown only if it applies to both permissions. If either one returns
        // false, the dialog treats the denial as permanent and offers settings.
        DialogPermissions.newInstance(shouldShowRationale)
                .show(activity.getSupportFragmentManager(), "PermissionsFragment");
    }

    /**
     * Requests the permissions again if {@code potentialAccess} is set.
     */
    void requestIfRequired(boolean potentialAccess) {
        if (potentialAccess) {
            // The returned value is not used here; the outcome of a new request arrives through
            // onRequestPermissionsResult.
            checkOrRequestPermissions();
        }
    }


}
