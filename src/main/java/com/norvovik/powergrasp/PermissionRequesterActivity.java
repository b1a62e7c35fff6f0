package com.norvovik.powergrasp;

/**
 * Interface for an activity that uses {@link PermissionRequester}.
 */
interface PermissionRequesterActivity {

    /**
     * Called when the storage permissions have just been granted.
     */
    void onPermissionsGranted();

    /**
     * @return true if the permissions have been granted
     */
    boolean isPermissionGranted();
}
