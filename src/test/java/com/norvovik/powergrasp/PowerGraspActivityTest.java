/*
 * Starts PowerGraspActivity on a temporary home holding a docs folder and notes.txt, and checks
 * that both panels list exactly those two names. On the default phone screen the panels sit in a
 * pager and the welcome shows. At 960x600 dp there are two panes and the welcome is marked as
 * seen. The menu test clicks items and looks for the dialog fragment each one adds under its tag.
 */
package com.norvovik.powergrasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start: both panels list the home folder, on a phone (pages of a ViewPager) and on a
 * tablet (two panes); the welcome dialog of a new version; the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerGraspActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void makeFolder() throws IOException {
        // newFolder fails if the folder exists; each test starts from a fresh root.
        assertTrue(folder.newFolder("docs").isDirectory());
        MainScreenTesting.write(folder.getRoot(), "notes.txt", "hello");
    }

    @After
    public void close() {
        MainScreenTesting.closeAll();
    }

    private void assertPanelsList(PowerGraspActivity activity) {
        List<BrowserFragment> panels = MainScreenTesting.panels(activity);
        assertEquals(2, panels.size());
        for (BrowserFragment panel : panels) {
            // Folder first, then the file, in list order.
            assertEquals(Arrays.asList("docs", "notes.txt"), MainScreenTesting.shownNames(panel));
        }
    }

    @Test
    public void phoneShowsBothPanelsAndTheWelcome() {
        PowerGraspActivity activity = MainScreenTesting.start(folder.getRoot(), false);
        assertNotNull(activity.findViewById(R.id.pager));
        assertPanelsList(activity);
        assertTrue(((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("WelcomeFragment")).getDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp")
    public void tabletShowsTwoPanes() {
        PowerGraspActivity activity = MainScreenTesting.start(folder.getRoot(), true);
        assertNull(activity.findViewById(R.id.pager));
        assertNotNull(activity.findViewById(R.id.rightPaneContainer));
        assertPanelsList(activity);
        // With the welcome seen, no welcome fragment is added at all.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WelcomeFragment"));
    }

    @Test
    public void optionsMenuOpensSortingAndAbout() {
        PowerGraspActivity activity = MainScreenTesting.start(folder.getRoot(), true);
        assertMenuItemShows(activity, R.id.action_sort, "SortingFragment");
        assertMenuItemShows(activity, R.id.action_about, "AboutFragment");
    }

    private static void assertMenuItemShows(PowerGraspActivity activity, int itemId, String tag) {
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        // Commits the fragment transaction the menu item started, so the dialog is showing before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog =
                (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag, dialog.getDialog().isShowing());
    }
}
