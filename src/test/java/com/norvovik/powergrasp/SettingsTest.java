/*
 * Drives the settings screen through Robolectric. Each test launches the main screen on a
 * temporary folder, opens the settings from its options menu and taps or chooses settings in the
 * fragment's list. It then checks the effect, either back on the main screen or in the activity
 * the setting starts. openSettings has to run first, as it fills the settings and screen fields
 * that tap, choose and backToMain read. The main looper is idled after each tap so that click
 * handlers and dialogs have run before the next check, while work that one idle cannot finish
 * (root detection, filling the icon cache, panel loads) is waited for with
 * MainScreenTesting.idleUntil or waitForPanels.
 */
package com.norvovik.powergrasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norvovik.powergrasp.file.ItemSnapshot;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screen as the options menu opens it, and what its settings do.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A fresh folder for each test; the main screen is launched on its root, so the files a test
     * creates there are what the panels list.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both are set by openSettings and are null before it runs, so every helper that reads them
     * needs openSettings first.
     */
    private ActivityController<FragmentSettingsActivity> settings;
    private PreferenceFragment screen;

    @After
    public void close() {
        MainScreenTesting.closeAll();
    }

    /** Opens the settings from the main screen's menu, the main screen going to the back. */
    private void openSettings(ActivityController<PowerGraspActivity> main) {
        // clickMenuItem passes on the activity's answer, so false means the main screen did not
        // handle the settings item.
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_settings));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Only the class name is compared; the activity set up below is always
        // FragmentSettingsActivity, so the test holds only while that is the class chosen.
        assertEquals(SettingsActivity.getSettingsActivityClass().getName(),
                intent.getComponent().getClassName());
        // Paused and stopped as when another activity covers it, so backToMain can bring it back
        // with restart, start and resume.
        main.pause().stop();
        settings = MainScreenTesting.setup(FragmentSettingsActivity.class, intent);
        // The cast fails if the activity puts anything but a PreferenceFragment in
        // android.R.id.content.
        screen = (PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /** Taps the setting in the screen's list. */
    private void tap(String key) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Settings are found by key through the adapter, so a test needs no titles; a key not in
        // the list fails the test rather than tapping nothing.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // A PreferenceScreen listens for item clicks on this list and passes each one to
                // the preference at that position, so no item view is needed.
                list.performItemClick(null, i, i);
                // Runs what the click posted to the main looper before the caller checks anything.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no setting " + key);
    }

    /** Chooses an entry of the list setting's dialog. */
    private void choose(String key, int entry) {
        // entry counts from 0 in the order of the setting's entries; the newest dialog is taken to
        // be the one this tap opened.
        tap(key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The settings are destroyed before the covered main screen resumes; waiting for its panels
     * lets the checks see them reloaded with the new settings.
     */
    private void backToMain(ActivityController<PowerGraspActivity> main) {
        settings.pause().stop().destroy();
        main.restart().start().resume();
        MainScreenTesting.waitForPanels(main.get());
    }

    @Test
    public void settingsChangeWhatThePanelsShow() throws Exception {
        // Only one of the two names is hidden, so seeing both listed shows that the show-hidden
        // toggle took effect.
        assertTrue(new File(folder.getRoot(), ".hidden").createNewFile());
        assertTrue(new File(folder.getRoot(), "shown").createNewFile());
        ActivityController<PowerGraspActivity> main = MainScreenTesting.launch(folder.getRoot(), false);
        openSettings(main);

        // Shows hidden files, sets the main view to entry 1 (whose summary is then Icons), sets
        // the panel position to entry 1 and switches the tracking of usage statistics.
        tap(getString(R.string.preference_show_hidden_key));
        choose(getString(R.string.preference_main_view_key), 1);
        assertEquals("Icons", screen.findPreference(getString(R.string.preference_main_view_key)).getSummary());
        choose(getString(R.string.preference_panel_position_key), 1);
        tap(getString(R.string.setting_key_track_usage_stats));
        // Cleared here so that the log holds only what the main screen does after coming back.
        ShadowLog.clear();
        backToMain(main);
        // opted out: the panels' load events go nowhere
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").isEmpty());

        // panels below their lists, the ad above
        assertEquals(RelativeLayout.TRUE, rules(main.get().adView)[RelativeLayout.ALIGN_PARENT_TOP]);
        // Each panel must have its switcher at the bottom, a grid for its view and both files
        // listed.
        for (BrowserFragment panel : MainScreenTesting.panels(main.get())) {
            assertEquals(RelativeLayout.TRUE, rules(panel.getView().findViewById(R.id.panel_switcher))
                    [RelativeLayout.ALIGN_PARENT_BOTTOM]);
            assertTrue(panel.viewManager instanceof BrowserGridManager);
            List<String> names = new ArrayList<String>();
            for (ItemSnapshot item : panel.getDirectoryElements().getItems()) {
                names.add(item.getName());
            }
            assertEquals(Arrays.asList(".hidden", "shown"), names);
        }
    }

    /**
     * With a 960dp by 600dp screen the width-qualified resources apply; the panels must keep the
     * folder they opened while their view type changes.
     */
    @Test
    @Config(qualifiers = "w960dp-h600dp")
    public void tabletPanelsKeepTheirFoldersWhenTheViewTypeChanges() throws Exception {
        assertTrue(new File(folder.newFolder("docs"), "inside").createNewFile());
        ActivityController<PowerGraspActivity> main = MainScreenTesting.launch(folder.getRoot(), false);
        // docs is the root's only item, so each panel goes into it.
        for (BrowserFragment panel : MainScreenTesting.panels(main.get())) {
            MainScreenTesting.openFirstItem(panel);
        }
        openSettings(main);
        choose(getString(R.string.preference_main_view_key), 1);
        backToMain(main);
        for (BrowserFragment panel : MainScreenTesting.panels(main.get())) {
            assertTrue(panel.viewManager instanceof BrowserGridManager);
            // inside is the only file in docs, so seeing it shows the panel stayed in that folder.
            assertEquals("inside", panel.getDirectoryElements().getItems().get(0).getName());
        }
    }

    @Test
    public void themeChangeAsksAndRestartsTheApp() throws Exception {
        folder.newFolder("docs");
        ActivityController<PowerGraspActivity> main = MainScreenTesting.launch(folder.getRoot(), false);
        openSettings(main);
        choose(getString(R.string.preference_theme_key), 0);

        // The theme is not applied at once: the latest dialog is the confirmation asking for a
        // restart.
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(getString(R.string.message_restart_to_apply_theme),
                shadowOf(confirmation).getMessage());
        // stored only once the restart is agreed to
        assertEquals("dark", preferences().getString(getString(R.string.preference_theme_key), null));
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("light", preferences().getString(getString(R.string.preference_theme_key), null));
        // Agreeing makes the settings finish and start an intent with the restart action.
        assertTrue(settings.get().isFinishing());
        Intent restart = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals("com.norvovik.powergrasp.ACTION_RESTART", restart.getAction());
        // Only create is run: building the main activity from the restart intent must already make
        // it finish and start the ACTION_MAIN intent.
        PowerGraspActivity restarted =
                MainScreenTesting.build(PowerGraspActivity.class, restart).create().get();
        assertTrue(restarted.isFinishing());
        assertEquals(Intent.ACTION_MAIN, shadowOf(restarted).getNextStartedActivity().getAction());
    }

    @Test
    public void rootToggleDetectsRootAndClearCacheEmptiesTheCache() throws Exception {
        // a picture the panels make a thumbnail of (or record as not decodable) in the cache
        Files.write(new File(folder.getRoot(), "picture.png").toPath(), new byte[] { 1, 2, 3 });
        ActivityController<PowerGraspActivity> main = MainScreenTesting.launch(folder.getRoot(), false);
        // The launch writes root_detected; waiting for it keeps that first result from landing
        // after the test sets it to false.
        MainScreenTesting.idleUntil("root detection at the start",
                () -> preferences().contains("root_detected"));
        File cache = main.get().getDatabasePath("cache");
        // A thumbnail row gives Clear cache something to clear.
        MainScreenTesting.idleUntil("the picture in the cache", () -> cached(cache));
        // commit writes at once, so the screen opened next reads false: the toggle's title offers
        // to turn root on and editing is disabled.
        preferences().edit().putBoolean("root_detected", false).commit();
        openSettings(main);
        Preference toggle = screen.findPreference(getString(R.string.preference_toggle_root_key));
        Preference clearCache = screen.findPreference(getString(R.string.preference_clear_cache_key));
        Preference editing = screen.findPreference(getString(R.string.preference_enable_editing_key));
        assertEquals(getString(R.string.title_toggle_root_on), toggle.getTitle());
        assertFalse(editing.isEnabled());

        // The tap runs detection again; it is done once editing becomes enabled, and the toast
        // must then report that root was found.
        tap(toggle.getKey());
        MainScreenTesting.idleUntil("root detection", editing::isEnabled);
        assertEquals(getString(R.string.title_toggle_root_off), toggle.getTitle());
        assertEquals("Root access found.", ShadowToast.getTextOfLatestToast());

        // Clear cache becomes enabled only after a check of the cache, so the test waits for that
        // before tapping it.
        MainScreenTesting.idleUntil("the cache check", clearCache::isEnabled);
        tap(clearCache.getKey());
        // The tap disables it at once, while the cleaning that ends with the cache-cleared toast
        // goes on.
        assertFalse(clearCache.isEnabled());
        MainScreenTesting.idleUntil("cache cleaning", () -> getString(R.string.message_cache_cleared)
                .equals(ShadowToast.getTextOfLatestToast()));

        tap(getString(R.string.preference_donate_key));
        assertEquals(DonationsActivity.class.getName(),
                shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeFolderIsPickedInTheSelector() throws Exception {
        File home = folder.newFolder("home");
        assertTrue(new File(home, "inside").createNewFile());
        ActivityController<PowerGraspActivity> main = MainScreenTesting.launch(folder.getRoot(), false);
        openSettings(main);
        tap(getString(R.string.preference_browse_home_key));
        // The browse-home setting starts the selector; its intent is used to set the selector up
        // by hand.
        Intent pick = shadowOf(settings.get()).getNextStartedActivity();
        // Only paused, as when the selector covers it; resuming it below is when the new summary
        // is checked.
        settings.pause();

        HomeFolderSelectorActivity selector =
                MainScreenTesting.setup(HomeFolderSelectorActivity.class, pick).get();
        BrowserFragment panel = MainScreenTesting.panels(selector).get(0);
        MainScreenTesting.waitForList(panel);
        // home is the root's only folder, so opening the first item goes into it before the pick
        // button is pressed.
        MainScreenTesting.openFirstItem(panel);
        panel.getView().findViewById(R.id.pick_selected_button).performClick();
        assertTrue(selector.isFinishing());

        // No activity result is handed back to the settings here, so the summary must come from
        // what the pick left behind.
        settings.resume();
        assertEquals(home.getPath(), screen.findPreference(getString(R.string.preference_browse_home_key)).getSummary());
        settings.pause().stop().destroy();
        main.destroy();
        // the next start opens the new home in both panels
        PowerGraspActivity restarted = MainScreenTesting.setup(PowerGraspActivity.class, null).get();
        MainScreenTesting.waitForPanels(restarted);
        for (BrowserFragment side : MainScreenTesting.panels(restarted)) {
            assertEquals(Arrays.asList("inside"), MainScreenTesting.shownNames(side));
        }
    }

    /** Whether the icons' cache (IconsRetriever's database) holds a thumbnail row. */
    private static boolean cached(File database) {
        // A missing file means nothing is cached yet; opening it read-only would throw instead of
        // creating it.
        if (!database.isFile()) {
            return false;
        }
        SQLiteDatabase cache = SQLiteDatabase.openDatabase(database.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // A false answer from either path below makes the caller's idleUntil poll again rather
        // than fail.
        try {
            return DatabaseUtils.queryNumEntries(cache, "thumbnails") > 0;
        } catch (SQLiteException e) {
            return false; // the table is still being made
        } finally {
            // Closed on every path, so repeated polls leave no connections open.
            cache.close();
        }
    }

    /**
     * The cast needs a view inside a RelativeLayout; the array is indexed by verbs such as
     * ALIGN_PARENT_TOP, and RelativeLayout.TRUE marks a verb that is set.
     */
    private static int[] rules(View view) {
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
    }

    private static String getString(int id) {
        return MainScreenTesting.string(id);
    }

    private static SharedPreferences preferences() {
        return MainScreenTesting.preferences();
    }
}
