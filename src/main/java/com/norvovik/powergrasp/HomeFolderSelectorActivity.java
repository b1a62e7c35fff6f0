/*
 * Reuses the folder picker, but instead of returning a result it saves the picked path's URI
 * string as the storage path setting and finishes.
 */
package com.norvovik.powergrasp;

import android.preference.PreferenceManager;

import com.norvovik.powergrasp.file.ItemPath;

/**
 * The folder picker of the home folder setting: the picked folder becomes the home folder of
 * both panels.
 */
public class HomeFolderSelectorActivity extends FileSelectorActivity {

    @Override
    void returnPath(ItemPath path) {
        Settings.setStoragePath(this, PreferenceManager.getDefaultSharedPreferences(this),
                path.toUri().toString());
        finish();
    }
}
