/*
 * Shared helpers for the Robolectric tests. They set preferences and network state before an
 * activity starts, start activities through ActivityControllers kept in a static list, and poll
 * the main looper until panels finish listing in the background. The static started list is the
 * only shared state. build and setup add to it, and closeAll destroys the controllers last first
 * and empties it. The other helpers read what panels and dialogs show, find fragments by tag,
 * adjust TaskFragment's private fields, and read and write small UTF-8 files.
 */
package com.norvovik.powergrasp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;
import android.widget.TextView;

import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.tasks.TaskFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app's activities as Android does, waits for what they do in the background and reads
 * what the panels show. Each Robolectric test class calls closeAll() after each test.
 */
final class MainScreenTesting {
    private MainScreenTesting() {
    }

    /**
     * Controllers in start order; static, so it outlives each test instance, which is why closeAll
     * must empty it.
     */
    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /**
     * Makes the folder the home folder of both panels and starts offline: with a network the ad
     * check asks the time servers (15 s here, where none answers) and the AsyncTasks after it, as
     * root detection, wait. welcomeSeen marks this version's welcome dialog as shown, so the start
     * checks donations and the ad instead.
     */
    static void prepare(File folder, boolean welcomeSeen) {
        Application app = RuntimeEnvironment.getApplication();
        // The home is stored as the folder's file URI string under the browse-home key; commit
        // writes at once, so the activity reads it on start.
        preferences().edit().putString(app.getString(R.string.preference_browse_home_key),
                Uri.fromFile(folder).toString()).commit();
        if (welcomeSeen) {
            // the activity's own preferences (Activity.getPreferences)
            app.getSharedPreferences("PowerGraspActivity", 0).edit()
                    .putInt("EulaVersionCode", 1).commit();
        }
        // Always leaves the device offline; a test that needs a network calls network(true) after
        // this.
        network(false);
    }

    static void network(boolean connected) {
        // Connected means an active Wi-Fi network in the CONNECTED state; otherwise there is no
        // active network at all (null).
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** Builds the activity for the test to drive; closeAll destroys it. */
    static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller;
    }

    /** Starts the activity as Android does; closeAll destroys it. */
    static <T extends Activity> ActivityController<T> setup(Class<T> type, Intent intent) {
        // Runs the lifecycle through create, start and resume until the activity is visible.
        return build(type, intent).setup();
    }

    /** Destroys the activities started here, the last first. */
    static void closeAll() {
        // Reverses the list in place so the activity started last is destroyed first; the selector
        // started from the viewer closes before the viewer does.
        Collections.reverse(started);
        for (ActivityController<?> controller : started) {
            controller.close();
        }
        started.clear();
    }

    /** Prepares and starts PowerGraspActivity, and waits until both panels have listed the folder. */
    static ActivityController<PowerGraspActivity> launch(File folder, boolean welcomeSeen) {
        // Preferences first, since the activity reads them during setup.
        prepare(folder, welcomeSeen);
        ActivityController<PowerGraspActivity> controller = setup(PowerGraspActivity.class, null);
        waitForPanels(controller.get());
        return controller;
    }

    static PowerGraspActivity start(File folder, boolean welcomeSeen) {
        return launch(folder, welcomeSeen).get();
    }

    /**
     * Runs the main looper, its clock 10 ms on each time, while background threads work, until
     * the condition holds.
     */
    static void idleUntil(String what, BooleanSupplier condition) {
        // A wall-clock deadline of 30 s. Each round advances the looper clock only 10 ms and then
        // sleeps 10 ms of real time for the background threads, so the deadline allows about 1500
        // rounds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Moves Robolectric's clock on so that delayed posts come due; work posted 5 s ahead
            // runs after about 500 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Checked after each idle, so even a condition that already holds costs one round.
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails only after the condition was seen false once the deadline had passed.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns an interruption into a test failure.
                throw new AssertionError(e);
            }
        }
    }

    static void waitForPanels(PowerGraspActivity activity) {
        // Holds only when two panels exist and every one is listed, so an activity still adding
        // its second panel keeps the loop going.
        idleUntil("the panels' lists", () -> {
            List<BrowserFragment> panels = panels(activity);
            for (BrowserFragment panel : panels) {
                if (!listed(panel)) {
                    return false;
                }
            }
            // Tested after the loop, so an activity with no panels yet does not count as done.
            return panels.size() == 2;
        });
    }

    static void waitForList(BrowserFragment panel) {
        idleUntil("the panel's list", () -> listed(panel));
    }

    /** Taps the panel's first item; a folder is opened and listed. */
    static void openFirstItem(BrowserFragment panel) {
        AbsListView list = panel.viewManager.getListView();
        // Clicks position 0 with the first child view; children are only the rows laid out, so
        // this is the top visible row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Runs the work the click posted, such as starting the new listing, before waiting for
        // that listing to finish.
        shadowOf(Looper.getMainLooper()).idle();
        waitForList(panel);
    }

    private static boolean listed(BrowserFragment panel) {
        // Not loading is not enough: at least one row must also be laid out, so an empty folder
        // never counts as listed and waiting on it times out.
        return !panel.isLoading() && panel.viewManager.getListView().getChildCount() > 0;
    }

    /** The browser panels, left one first. */
    static List<BrowserFragment> panels(FragmentActivity activity) {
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
        // Builds each row's view from the adapter rather than from laid-out children, so rows
        // scrolled out of view are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }

    static boolean showing(FragmentActivity activity, String tag) {
        DialogFragment fragment =
                (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is added but has no dialog yet, or whose dialog is hidden, counts as not
        // showing.
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    /** Waits for the dialog fragment under this tag to show its dialog. */
    static Dialog dialog(FragmentActivity activity, String tag) {
        idleUntil(tag, () -> showing(activity, tag));
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag))
                .getDialog();
    }

    /** Makes the folder a storage root the app can't write to itself (TaskFragment.isPathUsable). */
    static void unwritableStorage(TaskFragment tasks, File folder) {
        // Both fields change inside one block synchronized on tasks, so code that synchronizes on
        // it sees both changes together.
        synchronized (tasks) {
            // The fields are reached by name through reflection; if TaskFragment renames them,
            // this fails when it runs, not when it compiles.
            ReflectionHelpers.setField(tasks, "tempFileWritable", false);
            ((List<FilePath>) ReflectionHelpers.getField(tasks, "allowedPaths"))
                    .add(new FilePath(folder));
        }
    }

    /** Whether the analytics stand-in logged a hit holding this text. */
    static boolean logged(String hit) {
        // Scans every log item under that tag with a substring match, so "category=ad" matches a
        // hit for any ad action.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            if (item.msg.contains(hit)) {
                return true;
            }
        }
        return false;
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static File write(File folder, String path, String text) throws IOException {
        File file = new File(folder, path);
        // Creates any missing parent folders; folders that already exist are left as they are.
        file.getParentFile().mkdirs();
        // Replaces the contents of a file that already exists.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
