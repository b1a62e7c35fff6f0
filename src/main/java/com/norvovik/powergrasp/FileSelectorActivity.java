/*
 * Hosts a BrowserFragment in a picker mode and finishes with the chosen path. onCreate picks
 * SELECT_FOLDER or SELECT_FILE from the intent action and passes on an optional button text. The
 * panel later calls returnPath, which sets RESULT_OK with the path's URI as data and finishes;
 * subclasses override returnPath to use the pick differently.
 */
package com.norvovik.powergrasp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.norvovik.powergrasp.file.ItemPath;
import com.norvovik.powergrasp.tasks.TaskFragment;

/**
 * Lets the user pick a folder (action com.norvovik.powergrasp.PICK_FOLDER) or else a file in a
 * browser panel, and returns its path as the result's data.
 */
public class FileSelectorActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so it is in place before any view is
        // inflated.
        Settings.Theme.applyTheme(this, Settings.Theme.ActivityStyle.NORMAL);
        super.onCreate(savedInstanceState);
        // The panel finds its TaskFragment, for the root shell, and is added on a fresh start
        // only; the fragment manager brings both back after a restart.
        if (savedInstanceState == null) {
            final BrowserFragment fragment = new BrowserFragment();
            final Bundle args = new Bundle();
            args.putSerializable("Mode",
                    "com.norvovik.powergrasp.PICK_FOLDER".equals(getIntent().getAction())
                            ? BrowserFragment.Mode.SELECT_FOLDER : BrowserFragment.Mode.SELECT_FILE);
            // A missing extra gives null, which is stored as is.
            args.putString("PickFolderButtonText", getIntent().getStringExtra(
                    "com.norvovik.powergrasp.extra.PICK_FOLDER_BUTTON_TEXT"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(new TaskFragment(), "TaskFragment")
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

    /**
     * Ends the activity with the picked path: a file: URI for the file system, an archive: URI for
     * an item of an archive.
     */
    void returnPath(ItemPath path) {
        setResult(RESULT_OK, new Intent().setData(path.toUri()));
        finish();
    }
}
