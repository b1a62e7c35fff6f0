package com.norvovik.powergrasp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does on a folder, and reads what its panels show.
 */
final class MainScreenTesting {
    private MainScreenTesting() {
    }

    /**
     * Starts PowerGraspActivity with the folder as home folder of both panels and waits until
     * both panels have listed it. welcomeSeen marks this version's welcome dialog as shown.
     */
    static PowerGraspActivity start(File folder, boolean welcomeSeen) {
        return launch(folder, welcomeSeen).get();
    }

    /** As start, giving the activity's controller to drive its lifecycle. */
    static ActivityController<PowerGraspActivity> launch(File folder, boolean welcomeSeen) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_browse_home_key),
                        Uri.fromFile(folder).toString()).commit();
        if (welcomeSeen) {
            // the activity's own preferences (Activity.getPreferences)
            app.getSharedPreferences("PowerGraspActivity", 0).edit()
                    .putInt("EulaVersionCode", 1).commit();
        }
        ActivityController<PowerGraspActivity> controller =
                Robolectric.buildActivity(PowerGraspActivity.class).setup();
        waitForPanels(controller.get());
        return controller;
    }

    /** Runs the main looper until both panels have listed their folders. */
    static void waitForPanels(PowerGraspActivity activity) {
        long end = System.currentTimeMillis() + 20000;
        while (!loaded(activity)) {
            if (System.currentTimeMillis() > end) {
                fail("the panels did not list their folders");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean loaded(PowerGraspActivity activity) {
        List<BrowserFragment> panels = panels(activity);
        for (BrowserFragment panel : panels) {
            if (panel.isLoading() || panel.viewManager.getListView().getChildCount() == 0) {
                return false;
            }
        }
        return panels.size() == 2;
    }

    /** The browser panels, left one first. */
    static List<BrowserFragment> panels(PowerGraspActivity activity) {
        List<BrowserFragment> panels = new ArrayList<BrowserFragment>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BrowserFragment) {
                panels.add((BrowserFragment) fragment);
            }
        }
        return panels;
    }

    /** The names the panel's item views show, in list order. */
    static List<String> shownNames(BrowserFragment panel) {
        AbsListView list = panel.viewManager.getListView();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }
}
