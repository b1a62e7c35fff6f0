/*
 * Drives the two-panel main screen through Robolectric as a user would: button clicks, item taps,
 * long-press popup menus, dialog buttons and drags. Each test starts from a fresh temporary folder
 * holding docs/a.txt, an empty docs/sub and notes.txt. It opens the activity there through
 * MainScreenTesting.start, takes the two BrowserFragment panels, and calls
 * MainScreenTesting.closeAll afterwards. Every gesture helper idles the main looper so posted work
 * runs before the next step. Work that finishes on other threads, such as folder loading and file
 * tasks, is awaited through idleUntil with a condition. Assertions check panel listings, checked
 * items, dialogs found by fragment tag, toasts, started intents, broadcasts and the files on disk.
 */
package com.norvovik.powergrasp;

import static com.norvovik.powergrasp.MainScreenTesting.idleUntil;
import static com.norvovik.powergrasp.MainScreenTesting.preferences;
import static com.norvovik.powergrasp.MainScreenTesting.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvovik.powergrasp.tasks.TaskFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The file commands of the main screen, given as a user gives them: panel buttons, item popup
 * menus, long presses and the dialogs the app shows, on folders the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserCommandsTest {

    /**
     * JUnit creates a new folder before each test and deletes it after, so no test sees another's
     * files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The temporary folder itself; both panels start listed in it, as the first shows calls of the
     * tests expect.
     */
    private File root;
    private PowerGraspActivity activity;
    /**
     * Panel 0 of MainScreenTesting.panels; panel 1, the right one, is the pager's item 1, as
     * navigation asserts.
     */
    private BrowserFragment left;
    private BrowserFragment right;

    @Before
    public void start() throws Exception {
        root = folder.getRoot();
        // Files are written before the activity starts, so the first listing of both panels
        // already holds them.
        write("docs/a.txt", "A");
        new File(root, "docs/sub").mkdir();
        write("notes.txt", "hello");
        // Listings expected throughout put folders first and then files, each group by name, as in
        // "docs", "made", "notes.txt".
        activity = MainScreenTesting.start(root, true);
        List<BrowserFragment> panels = MainScreenTesting.panels(activity);
        left = panels.get(0);
        right = panels.get(1);
    }

    @After
    public void close() {
        MainScreenTesting.closeAll();
    }

    private File write(String path, String text) throws Exception {
        return MainScreenTesting.write(root, path, text);
    }

    /** Waits until the panel shows these names. */
    private static void shows(final BrowserFragment panel, final String... names) {
        // Waits until loading has ended and the shown names equal these exactly and in this order;
        // with no names it waits for an empty listing. The printed array labels the wait.
        idleUntil(Arrays.toString(names), () -> !panel.isLoading()
                && MainScreenTesting.shownNames(panel).equals(Arrays.asList(names)));
    }

    /** Clicks a panel button the user can see and press. */
    private static void click(BrowserFragment panel, int id) {
        View button = button(panel, id);
        // Fails if a user could not see or press the button, rather than clicking a hidden view.
        assertTrue("button shown and enabled", button.isShown() && button.isEnabled());
        button.performClick();
        // Runs whatever the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longClick(BrowserFragment panel, int id) {
        View button = button(panel, id);
        assertTrue("button shown and enabled", button.isShown() && button.isEnabled());
        button.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View button(BrowserFragment panel, int id) {
        return panel.getView().findViewById(id);
    }

    private static int position(BrowserFragment panel, String name) {
        // indexOf gives -1 for a name not shown, which fails the next assertion with the name as
        // its message.
        int position = MainScreenTesting.shownNames(panel).indexOf(name);
        assertTrue(name, position >= 0);
        return position;
    }

    private static View itemView(BrowserFragment panel, int position) {
        AbsListView list = panel.viewManager.getListView();
        // getChildAt counts attached rows, not adapter positions, so the first visible position is
        // subtracted; position 5 with first visible 3 gives child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(BrowserFragment panel, String name) {
        int position = position(panel, name);
        // The row id passed is the position itself.
        panel.viewManager.getListView()
                .performItemClick(itemView(panel, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the item and picks the popup menu entries with these titles, in turn. */
    private void menu(BrowserFragment panel, String name, int... titleIds) {
        int position = position(panel, name);
        AbsListView list = panel.viewManager.getListView();
        // Calls the long-click listener directly and asserts that it consumed the press, which
        // opens the item's popup menu.
        assertTrue(list.getOnItemLongClickListener()
                .onItemLongClick(list, itemView(panel, position), position, position));
        chooseInPopup(titleIds);
    }

    private void chooseInPopup(int... titleIds) {
        for (int titleId : titleIds) {
            // Re-read for each title because picking an entry that opens a submenu shows a new
            // popup window.
            ListView menu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow()
                    .getContentView();
            int found = -1;
            // Scans every row and keeps the last whose title equals the string; null rows are
            // skipped.
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                // a submenu's list starts with its title
                Object item = menu.getAdapter().getItem(i);
                if (item != null
                        && ((MenuItem) item).getTitle().equals(activity.getString(titleId))) {
                    found = i;
                }
            }
            // Fails with the wanted title as message when no row matched.
            assertTrue(activity.getString(titleId), found >= 0);
            menu.performItemClick(null, found, found);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Dialog dialog(String tag) {
        // Finds the dialog shown by the fragment with this tag.
        return MainScreenTesting.dialog(activity, tag);
    }

    private void press(String tag, int button) {
        ((AlertDialog) dialog(tag)).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the conflict dialog and waits until it is gone. */
    private void answer(String tag, int row) {
        // The dialog is held before the tap so the wait can still ask it whether it is showing
        // once it has closed.
        Dialog dialog = dialog(tag);
        ((ListView) dialog.findViewById(android.R.id.list)).performItemClick(null, row, row);
        idleUntil(tag + " answered", () -> !dialog.isShowing());
    }

    private static void toast(String text) {
        // equals on a null latest toast is false, so the wait goes on until a toast with exactly
        // this text appears.
        idleUntil(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private TaskFragment tasks() {
        // The task fragment is found by its tag; tests use it to wait until background file work
        // has ended.
        return (TaskFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TaskFragment");
    }

    private void enterName(String tag, String name) {
        AlertDialog dialog = (AlertDialog) dialog(tag);
        // The dialog's own view is the name field; its positive button confirms the name.
        EditText nameView = (EditText) shadowOf(dialog).getView();
        nameView.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drawerSettles(final BrowserFragment panel, final boolean open) {
        // Waits until the drawer's open state is the one asked for, animating a frame on each
        // check.
        idleUntil("drawer", () -> {
            panel.drawerLayout.computeScroll(); // a frame of the drawer's animation
            return panel.isDrawerOpen() == open;
        });
    }

    @Test
    public void navigation() throws Exception {
        // The file is written after start, so the folder must be listed again when it is opened.
        write("docs/sub/b.txt", "B");
        tap(left, "docs");
        shows(left, "sub", "a.txt");
        tap(left, "sub");
        shows(left, "b.txt");
        click(left, R.id.btn_up);
        shows(left, "sub", "a.txt");
        // the drawer of ancestor folders: docs' parent is the test folder
        longClick(left, R.id.btn_up);
        drawerSettles(left, true);
        // The ancestors list is child 1 of the drawer layout.
        ListView drawer = (ListView) left.drawerLayout.getChildAt(1);
        // Row 0 shows the test folder's name, the parent of docs.
        assertEquals(root.getName(),
                ((TextView) drawer.getAdapter().getView(0, null, drawer)).getText().toString());
        drawer.performItemClick(null, 0, 0);
        drawerSettles(left, false);
        // Picking the row opens that folder and closes the drawer.
        shows(left, "docs", "notes.txt");
        // Back returns to docs, the folder shown before the drawer jump, not to the parent of the
        // test folder.
        activity.onBackPressed();
        shows(left, "sub", "a.txt");
        // a folder opened in the other panel, which the pager shows
        menu(left, "sub", R.string.menu_open_in_other_tab);
        // Opening in the other tab lists the folder in the right panel and moves the pager to page
        // 1.
        shows(right, "b.txt");
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void homeFolder() throws Exception {
        // Written after start, so the root listings wait until the new folder appears.
        write("#1/a.txt", "A");
        shows(left, "#1", "docs", "notes.txt");
        tap(left, "#1");
        shows(left, "a.txt");
        // A long press on Home opens the home folder dialog; choosing the left tab and OK makes
        // the folder shown, #1, the left panel's home.
        longClick(left, R.id.btn_home);
        ((RadioGroup) dialog("HomeDirFragment").findViewById(R.id.tabs)).check(R.id.tab_left);
        press("HomeDirFragment", AlertDialog.BUTTON_POSITIVE);
        // Home is disabled while the panel already shows its home folder.
        assertFalse(button(left, R.id.btn_home).isEnabled());
        click(left, R.id.btn_up);
        shows(left, "#1", "docs", "notes.txt");
        click(left, R.id.btn_home);
        shows(left, "a.txt");
        // the right panel keeps the home folder of both
        assertFalse(button(right, R.id.btn_home).isEnabled());
        tap(right, "docs");
        shows(right, "sub", "a.txt");
        click(right, R.id.btn_home);
        shows(right, "#1", "docs", "notes.txt");
    }

    @Test
    public void newFolderAndRename() {
        // The name dialog creates the folder in the panel's current folder on OK.
        click(left, R.id.btn_new_folder);
        enterName("NewFolderFragment", "made");
        shows(left, "docs", "made", "notes.txt");
        assertTrue(new File(root, "made").isDirectory());
        click(left, R.id.btn_new_folder);
        // A name already taken gives the toast and creates nothing.
        enterName("NewFolderFragment", "docs");
        toast("A folder named docs already exists.");
        menu(left, "notes.txt", R.string.menu_rename);
        // The rename dialog opens with the item's current name filled in.
        assertEquals("notes.txt", ((EditText) shadowOf((AlertDialog) dialog("RenamingFragment"))
                .getView()).getText().toString());
        enterName("RenamingFragment", "memo.txt");
        shows(left, "docs", "made", "memo.txt");
        // Both panels show the test folder, so the rename appears in each.
        shows(right, "docs", "made", "memo.txt");
    }

    private List<String> checked(BrowserFragment panel) {
        List<String> names = new ArrayList<String>();
        // The checked positions may be null, which the loop guard treats as none checked.
        SparseBooleanArray positions = panel.viewManager.getCheckedPositions();
        for (int i = 0; positions != null && i < positions.size(); i++) {
            // Only true values count, since a SparseBooleanArray can hold positions mapped to
            // false.
            if (positions.valueAt(i)) {
                // The shown name list turns each checked position into a name.
                names.add(MainScreenTesting.shownNames(panel).get(positions.keyAt(i)));
            }
        }
        return names;
    }

    @Test
    public void selection() throws Exception {
        // The content is not an image; the type chosen later is judged by this name only.
        write("photo.png", "not really");
        shows(left, "docs", "notes.txt", "photo.png");
        click(left, R.id.btn_select);
        // In select mode Copy stays disabled until an item is checked.
        assertFalse(button(left, R.id.btn_copy).isEnabled());
        tap(left, "notes.txt");
        assertEquals(Arrays.asList("notes.txt"), checked(left));
        assertTrue(button(left, R.id.btn_copy).isEnabled());
        click(left, R.id.btn_select_all);
        assertEquals(Arrays.asList("docs", "notes.txt", "photo.png"), checked(left));
        // Select all disables itself once every item is checked.
        assertFalse(button(left, R.id.btn_select_all).isEnabled());
        click(left, R.id.btn_cancel);
        // Cancel leaves select mode, shows Select again and clears every check.
        assertTrue(button(left, R.id.btn_select).isShown());
        assertEquals(Arrays.asList(), checked(left));
        // by type, from a long press on Select
        longClick(left, R.id.btn_select);
        // A long press on Select offers a choice by file type; image checks only photo.png.
        chooseInPopup(R.string.item_type_image);
        assertEquals(Arrays.asList("photo.png"), checked(left));
        click(left, R.id.btn_cancel);
        // by a tap on the icon
        ((BrowserItemView) itemView(left, position(left, "notes.txt"))).getIcon().performClick();
        assertEquals(Arrays.asList("notes.txt"), checked(left));
        assertTrue(button(left, R.id.btn_delete).isShown());
    }

    private void selectByIcon(BrowserFragment panel, String... names) {
        for (String name : names) {
            ((BrowserItemView) itemView(panel, position(panel, name))).getIcon().performClick();
        }
    }

    @Test
    public void copyThenPaste() throws Exception {
        tap(right, "docs");
        shows(right, "sub", "a.txt");
        selectByIcon(left, "notes.txt");
        // Copy fills the activity's clipboard and leaves the source in place.
        click(left, R.id.btn_copy);
        assertFalse(activity.getClipboard().isEmpty());
        // Paste writes the clipboard's items into the folder of the panel that pasted.
        click(right, R.id.btn_paste);
        shows(right, "sub", "a.txt", "notes.txt");
        assertEquals("hello", read(new File(root, "docs/notes.txt")));
        assertTrue(new File(root, "notes.txt").exists());
    }

    @Test
    public void cutThenPasteReplacingAll() throws Exception {
        // Both files already exist in docs, so the paste meets two conflicts.
        write("a.txt", "new A");
        write("docs/notes.txt", "old");
        tap(right, "docs");
        shows(right, "sub", "a.txt", "notes.txt");
        // Waits for the left listing too, so both new files are shown before they are checked.
        shows(left, "docs", "a.txt", "notes.txt");
        selectByIcon(left, "a.txt", "notes.txt");
        click(left, R.id.btn_cut);
        click(right, R.id.btn_paste);
        // two conflicts: "do the same for all", then the first row (replace)
        ((CheckBox) dialog("FileReplacementFragment").findViewById(R.id.checkbox)).setChecked(true);
        answer("FileReplacementFragment", 0);
        // A cut removes the sources, leaving the left panel with docs alone.
        shows(left, "docs");
        shows(right, "sub", "a.txt", "notes.txt");
        // The replaced targets hold the moved files' contents.
        assertEquals("new A", read(new File(root, "docs/a.txt")));
        assertEquals("hello", read(new File(root, "docs/notes.txt")));
    }

    @Test
    public void pasteIntoAFolderNamedLikeAnArchive() throws Exception {
        // A folder whose name ends like an archive; the tap opens it as an ordinary folder and the
        // paste lands inside it.
        new File(root, "box.zip").mkdir();
        shows(right, "box.zip", "docs", "notes.txt");
        tap(right, "box.zip");
        selectByIcon(left, "notes.txt");
        click(left, R.id.btn_copy);
        click(right, R.id.btn_paste);
        shows(right, "notes.txt");
        assertEquals("hello", read(new File(root, "box.zip/notes.txt")));
    }

    @Test
    public void pasteMergingRenamingSkipping() throws Exception {
        // Both sides have x/a.txt, so the paste first asks about merging the folders, then about
        // the file.
        write("x/a.txt", "new A");
        write("docs/x/a.txt", "old A");
        // The copied x gets the earlier modification time and the existing docs/x the later one,
        // so the rows below can be told apart by time.
        assertTrue(new File(root, "x").setLastModified(993945600000L)); // 2001
        assertTrue(new File(root, "docs/x").setLastModified(1593561600000L)); // 2020
        tap(right, "docs");
        shows(right, "sub", "x", "a.txt");
        shows(left, "docs", "x", "notes.txt");
        selectByIcon(left, "x");
        click(left, R.id.btn_copy);
        // merged, and the file named as the third row suggests
        click(right, R.id.btn_paste);
        Dialog merge = dialog("FolderMegingFragment");
        ListView folders = (ListView) merge.findViewById(android.R.id.list);
        // Row 0 is the folder already in the target, with its later time, and row 1 the incoming
        // one, with its earlier time.
        for (int row = 0; row < 2; row++) {
            View view = folders.getAdapter().getView(row, null, folders);
            assertEquals(activity.getString(row == 0 ? R.string.item_old_folder
                    : R.string.item_new_folder), ((TextView) view.findViewById(R.id.title)).getText()
                    .toString());
            assertTrue(((TextView) view.findViewById(R.id.item_time)).getText().toString()
                    .contains(row == 0 ? "2020" : "2001"));
        }
        // The first button merges the incoming folder into the existing one.
        merge.findViewById(R.id.button_1).performClick();
        // Row 2 keeps both files under a new name; the new file becomes a (2).txt.
        answer("FileReplacementFragment", 2);
        // The file result is read only after the copy task has ended.
        idleUntil("copy", () -> !tasks().isTaskRunning());
        assertEquals("new A", read(new File(root, "docs/x/a (2).txt")));
        // merged again, the file skipped (second row)
        click(right, R.id.btn_paste);
        // The second paste meets the same conflicts, as a.txt is still in docs/x.
        dialog("FolderMegingFragment").findViewById(R.id.button_1).performClick();
        // Row 1 skips the file, so no third file appears and a.txt keeps its old text.
        answer("FileReplacementFragment", 1);
        idleUntil("copy", () -> !tasks().isTaskRunning());
        assertEquals(Arrays.asList("a (2).txt", "a.txt"), sorted(new File(root, "docs/x").list()));
        assertEquals("old A", read(new File(root, "docs/x/a.txt")));
    }

    private static List<String> sorted(String[] names) {
        // File.list gives no fixed order, so the names are sorted before they are compared.
        List<String> list = new ArrayList<String>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    @Test
    public void replaceDialogShowsTheExistingFileFirstThenPasteCancelled() throws Exception {
        write("docs/notes.txt", "old");
        tap(right, "docs");
        shows(right, "sub", "a.txt", "notes.txt");
        selectByIcon(left, "notes.txt");
        click(left, R.id.btn_cut);
        click(right, R.id.btn_paste);
        ListView rows = (ListView) dialog("FileReplacementFragment").findViewById(android.R.id.list);
        // Each row's item is the name and size; the file already in docs, "old" at 3 bytes, comes
        // first and is titled as the old one.
        assertEquals("notes.txt 3 B", rows.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.item_old), ((TextView) rows.getAdapter()
                .getView(0, null, rows).findViewById(R.id.title)).getText().toString());
        // The incoming notes.txt, "hello" at 5 bytes, is the second row.
        assertEquals("notes.txt 5 B", rows.getAdapter().getItem(1));
        // Cancelling the progress dialog ends the task with the conflict unanswered.
        dialog("ProgressDialogFragment").cancel();
        idleUntil("task end", () -> !tasks().isTaskRunning());
        // Neither file was touched: the target keeps its text and the cut source stays.
        assertEquals("old", read(new File(root, "docs/notes.txt")));
        assertTrue(new File(root, "notes.txt").exists());
    }

    @Test
    public void pasteFolderIntoItself() {
        selectByIcon(left, "docs");
        click(left, R.id.btn_copy);
        // The clipboard holds docs and the panel now shows docs, so the paste would put the folder
        // into itself.
        tap(left, "docs");
        shows(left, "sub", "a.txt");
        click(left, R.id.btn_paste);
        // The paste is refused with this toast.
        toast("Cannot copy the folder docs into itself.");
    }

    @Test
    public void delete() throws Exception {
        selectByIcon(left, "docs");
        click(left, R.id.btn_delete);
        // Confirming deletes the checked folder together with its contents.
        press("DeletionFragment", AlertDialog.BUTTON_POSITIVE);
        shows(left, "notes.txt");
        assertFalse(new File(root, "docs").exists());
        // a file gone before the deletion is confirmed
        menu(left, "notes.txt", R.string.menu_delete);
        dialog("DeletionFragment");
        // The file is removed from disk while the dialog is open.
        assertTrue(new File(root, "notes.txt").delete());
        press("DeletionFragment", AlertDialog.BUTTON_POSITIVE);
        // After the confirmation the panel lists nothing.
        shows(left);
        idleUntil("deletion", () -> !tasks().isTaskRunning());
        // Deleting a file already gone shows no toast at all.
        assertNull("no error", ShadowToast.getTextOfLatestToast());
    }

    private Intent started() {
        // Waits because the start may come after work off the main thread.
        idleUntil("activity start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent, so the next call sees the next start.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openShareAndShortcut() throws Exception {
        File notes = new File(root, "notes.txt");
        menu(left, "notes.txt", R.string.menu_open);
        // Before any viewer exists, Open finds no activity and shows this toast.
        toast("No application can open this file.");
        ComponentName viewer = new ComponentName("org.example.viewer", "Viewer");
        // Registers a viewer that accepts ACTION_VIEW for file URIs of any type.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        menu(left, "notes.txt", R.string.menu_open);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries the file's URI and text/plain as its type.
        assertEquals("text/plain", view.getType());
        assertEquals(Uri.fromFile(notes), view.getData());
        menu(left, "notes.txt", R.string.menu_open_as, R.string.menu_open_as_image);
        assertEquals("image/*", started().getType());
        menu(left, "notes.txt", R.string.menu_send);
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Send puts the file's URI in EXTRA_STREAM with the same type.
        assertEquals(Uri.fromFile(notes), send.getParcelableExtra(Intent.EXTRA_STREAM));
        menu(left, "notes.txt", R.string.menu_to_desktop);
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The shortcut is the latest broadcast, sent with the launcher's install action.
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("notes.txt", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(Uri.fromFile(notes),
                ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData());
        // A file without a thumbnail gets an icon resource rather than a bitmap.
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp")
    public void dragToTheOtherPanel() {
        tap(right, "docs");
        shows(right, "sub", "a.txt");
        ((BrowserItemView) itemView(left, position(left, "notes.txt"))).getIcon()
                .performLongClick();
        // what the system hands the panels: the local state and the items of the drag
        Object dragInfo = ReflectionHelpers.getField(left.getView().getRootView().getParent(),
                "mLocalDragState");
        // The clip data handed to the window manager when the drag started.
        ClipData items = ShadowWindowManagerGlobal.getLastDragClipData();
        DragEventBuilder drag = DragEventBuilder.newBuilder().setLocalState(dragInfo)
                .setClipDescription(items.getDescription());
        DragEvent started = drag.setAction(DragEvent.ACTION_DRAG_STARTED).build();
        // At the start of the drag the source panel declines and the other accepts, so only the
        // right list takes the drop.
        assertFalse(left.viewManager.getListView().dispatchDragEvent(started));
        assertTrue(right.viewManager.getListView().dispatchDragEvent(started));
        right.viewManager.getListView().dispatchDragEvent(
                drag.setAction(DragEvent.ACTION_DROP).setClipData(items).build());
        press("DropItemsFragment", AlertDialog.BUTTON_POSITIVE);
        shows(right, "sub", "a.txt", "notes.txt");
        // The dropped file leaves the left panel, so the drop moved it.
        shows(left, "docs");
    }

    @Test
    public void rootAccessAndPermissions() throws Exception {
        // storage the app can't write itself, as the storage probe finds it on a device
        MainScreenTesting.unwritableStorage(tasks(), root);
        click(left, R.id.btn_new_folder);
        // Without root, creating a folder is refused with this toast.
        toast("This folder can only be changed with root access.");
        // root found by RootDetectionTask, its use turned on in the settings
        idleUntil("root", () -> preferences().getBoolean("root_detected", false));
        // commit writes at once, so the next click sees root use turned on.
        preferences().edit().putBoolean("use_root_shell", true).commit();
        click(left, R.id.btn_new_folder);
        // Now the folder is created through the root shell.
        enterName("NewFolderFragment", "made");
        shows(left, "docs", "made", "notes.txt");
        // permissions through the shell, from the properties
        File notes = new File(root, "notes.txt");
        // A known mode for the properties and the attribute change below.
        Files.setPosixFilePermissions(notes.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
        menu(left, "notes.txt", R.string.menu_properties);
        String text = shadowOf((AlertDialog) dialog("PropertiesFragment")).getMessage().toString();
        // Properties show the mode in ls form and the owner read from the file system.
        assertTrue(text, text.contains("Mode: -rw-r--r--\nOwner: "
                + Files.getOwner(notes.toPath()).getName()));
        // The neutral button opens the attributes dialog for the same file.
        press("PropertiesFragment", AlertDialog.BUTTON_NEUTRAL);
        Dialog attributes = dialog("AttributesFragment");
        // Apply becomes enabled only once the attributes have loaded through the shell.
        idleUntil("attributes", () -> attributes.findViewById(R.id.buttonApply).isEnabled());
        assertTrue(((CheckBox) attributes.findViewById(R.id.general_read)).isChecked());
        ((CheckBox) attributes.findViewById(R.id.general_read)).setChecked(false);
        attributes.findViewById(R.id.buttonApply).performClick();
        // The change is made off the main thread, so the wait polls the file's mode on disk.
        idleUntil("chmod", () -> {
            try {
                return PosixFilePermissions.toString(Files.getPosixFilePermissions(notes.toPath()))
                        .equals("rw-r-----");
            } catch (IOException e) {
                // The lambda cannot throw a checked exception, so it is turned into a test
                // failure.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void propertiesWithoutRoot() {
        menu(left, "notes.txt", R.string.menu_properties);
        String text = shadowOf((AlertDialog) dialog("PropertiesFragment")).getMessage().toString();
        // The properties text starts with the full path.
        assertTrue(text, text.startsWith(new File(root, "notes.txt").getPath()));
        // The size of notes.txt, which holds "hello", is 5 bytes.
        assertTrue(text, text.contains("5 B"));
        press("PropertiesFragment", AlertDialog.BUTTON_NEUTRAL);
        Dialog attributes = dialog("AttributesFragment");
        // a tap before the attributes have loaded changes nothing
        attributes.findViewById(R.id.general_read).performClick();
        // Without root the query fails and shows its status text.
        idleUntil("attributes", () -> activity.getString(R.string.status_query_failed).equals(
                ((TextView) attributes.findViewById(R.id.attributes_all)).getText().toString()));
        // Apply stays disabled, so nothing can be applied after the failed query.
        assertFalse(attributes.findViewById(R.id.buttonApply).isEnabled());
    }

    @Test
    public void sorting() throws Exception {
        // A 1-byte file, smaller than notes.txt at 5 bytes.
        write("a.txt", "1");
        shows(left, "docs", "a.txt", "notes.txt");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_sort));
        // by size, descending
        ((AlertDialog) dialog("SortingFragment")).getListView().performItemClick(null, 1, 1);
        // The negative button closes the dialog; the chosen order is kept.
        press("SortingFragment", AlertDialog.BUTTON_NEGATIVE);
        // The folder stays first, then notes.txt at 5 bytes before a.txt at 1 byte.
        shows(left, "docs", "notes.txt", "a.txt");
        // The order applies to both panels.
        shows(right, "docs", "notes.txt", "a.txt");
        // The choice is stored in the activity's preferences under SortType.
        assertEquals("Size", activity.getPreferences(0).getString("SortType", null));
    }

    @Test
    public void togglePanel() {
        // The send button belongs to a second row of buttons that starts hidden.
        assertFalse(button(left, R.id.btn_send).isShown());
        // Toggling shows the second row, and toggling again hides it.
        click(left, R.id.btn_toggle_panel);
        assertTrue(button(left, R.id.btn_send).isShown());
        // refreshing by hand is for folders that can't be watched
        assertFalse(button(left, R.id.btn_refresh).isShown());
        click(left, R.id.btn_toggle_panel);
        assertFalse(button(left, R.id.btn_send).isShown());
    }

    @Test
    public void watchedFolderRefreshes() throws Exception {
        // Written after start, so only the folder watcher can bring the file into the listing.
        write("new.txt", "x");
        shows(left, "docs", "new.txt", "notes.txt");
        assertTrue(new File(root, "notes.txt").delete());
        // Deletion shows up the same way, with no refresh.
        shows(left, "docs", "new.txt");
    }

    @Test
    public void refreshAFolderThatWentAway() throws Exception {
        tap(left, "docs");
        shows(left, "sub", "a.txt");
        // Files and the subfolder go first, since File.delete removes only empty folders.
        assertTrue(new File(root, "docs/a.txt").delete() && new File(root, "docs/sub").delete()
                && new File(root, "docs").delete());
        TextView empty = (TextView) left.getView().findViewById(android.R.id.empty);
        // The open folder gone, the list's empty view shows the read error.
        idleUntil("error", () -> empty.isShown()
                && empty.getText().toString().equals("This folder could not be read."));
        // back again, unwatched: Refresh is offered
        write("docs/b.txt", "B");
        // The second row of buttons holds Refresh.
        click(left, R.id.btn_toggle_panel);
        click(left, R.id.btn_refresh);
        // Refresh lists the folder again.
        shows(left, "b.txt");
        // Once listed again the folder is watched, so Refresh is hidden.
        assertFalse(button(left, R.id.btn_refresh).isShown());
    }

    @Test
    public void switchPanelsByIndicator() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        View indicator = activity.findViewById(R.id.indicator);
        // A tap near the indicator's right edge shows page 1, one near its left edge page 0.
        tapAt(indicator, indicator.getWidth() - 2);
        assertEquals(1, pager.getCurrentItem());
        tapAt(indicator, 1);
        assertEquals(0, pager.getCurrentItem());
    }

    private static void tapAt(View view, float x) {
        // Down at time 0 and up 10 ms later at the same point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 1, 0));
        // Runs the page change the tap posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thumbnails() throws Exception {
        File photo = new File(root, "photo.png");
        // A real 64 by 32 PNG, so a thumbnail can be decoded from it.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", photo);
        shows(left, "docs", "notes.txt", "photo.png");
        // The panel's icons fill once a thumbnail has been made.
        idleUntil("thumbnail", () -> !left.viewManager.icons.isEmpty());
        // a shortcut to it shows the thumbnail
        menu(left, "photo.png", R.string.menu_to_desktop);
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // A file with a thumbnail gets it as the shortcut's bitmap icon.
        assertTrue(broadcasts.get(broadcasts.size() - 1).getParcelableExtra(
                Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
        // kept in the cache for the next time: a row of the thumbnails table and its file
        idleUntil("cache", () -> {
            // Opened afresh on each poll and closed, so every check reads what has been written so
            // far.
            SQLiteDatabase cache = SQLiteDatabase.openDatabase(activity.getDatabasePath("cache")
                    .getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // Looks for the photo's row marked decodable and takes the path of its cached
            // thumbnail.
            Cursor row = cache.query("thumbnails", new String[] {"cached_thumbnail"},
                    "file = ? AND decodable", new String[] {photo.getPath()}, null, null, null);
            // Cached means the row exists and its thumbnail file is on disk.
            boolean cached = row.moveToFirst() && new File(row.getString(0)).isFile();
            cache.close();
            return cached;
        });
    }
}
