/*
 * Drives FileSelectorActivity under Robolectric in its two modes. A folder request returns the
 * folder that is open when its button is pressed. A plain start returns the file that was tapped.
 * The last test goes through PowerGraspActivity viewing content from another app, which starts the
 * selector for a folder and saves the bytes there. Each test writes "hello" under a temporary root
 * and makes the root the home folder before any activity starts. It then waits for the first
 * panel's list before tapping. SentContent answers the name and size queries, while the bytes come
 * from a stream registered with the content resolver.
 */
package com.norvovik.powergrasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FileSelectorActivity: a panel that picks a folder or a file and gives its path back; the main
 * screen saves content another app sends it into a folder picked there.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSelectorTest {

    /**
     * Each test gets a fresh root, deleted afterwards; every written file and the home folder live
     * under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void close() {
        MainScreenTesting.closeAll();
    }

    /**
     * Takes the selector's first browser panel and waits until it has stopped loading and laid out
     * at least one row, so the taps that follow hit real item views.
     */
    private static BrowserFragment panel(FragmentActivity selector) {
        BrowserFragment panel = MainScreenTesting.panels(selector).get(0);
        MainScreenTesting.waitForList(panel);
        return panel;
    }

    private File folderWith(String path) throws Exception {
        // Writes "hello" at the path under the root and creates the parent folders;
        // "docs/notes.txt" leaves docs as the home folder's only item.
        return MainScreenTesting.write(folder.getRoot(), path, "hello");
    }

    @Test
    public void pickFolderGivesTheOpenedFolderBack() throws Exception {
        File file = folderWith("docs/notes.txt");
        // Must come before setup, because the panel lists the home folder stored here as soon as
        // it starts.
        MainScreenTesting.prepare(folder.getRoot(), false);
        FileSelectorActivity selector = MainScreenTesting.setup(FileSelectorActivity.class,
                new Intent("com.norvovik.powergrasp.PICK_FOLDER")
                        .putExtra("com.norvovik.powergrasp.extra.PICK_FOLDER_BUTTON_TEXT", "Here"))
                .get();
        BrowserFragment panel = panel(selector);
        // The home holds only docs, so the first item is that folder; opening it leaves notes.txt
        // as its only row.
        MainScreenTesting.openFirstItem(panel);
        assertEquals(Arrays.asList("notes.txt"), MainScreenTesting.shownNames(panel));
        // tapping a file picks nothing when a folder is asked for
        MainScreenTesting.openFirstItem(panel);
        // Still running, so the tap on a file set no result.
        assertTrue(!selector.isFinishing());

        TextView pick = (TextView) panel.getView().findViewById(R.id.pick_selected_button);
        // The button's text is taken from the PICK_FOLDER_BUTTON_TEXT extra.
        assertEquals("Here", pick.getText().toString());
        pick.performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The result is the folder currently open (docs) as a file URI, not the file tapped
        // before.
        assertEquals(Uri.fromFile(file.getParentFile()), shadowOf(selector).getResultIntent().getData());
    }

    @Test
    public void selectFileGivesTheTappedFileBack() throws Exception {
        File file = folderWith("docs/notes.txt");
        MainScreenTesting.prepare(folder.getRoot(), false);
        // A null intent starts the selector in its file mode.
        FileSelectorActivity selector = MainScreenTesting.setup(FileSelectorActivity.class, null)
                .get();
        BrowserFragment panel = panel(selector);
        // Without a folder request the pick button is gone, so only a tap on a file can give a
        // result.
        assertEquals(android.view.View.GONE,
                panel.getView().findViewById(R.id.pick_selected_button).getVisibility());
        MainScreenTesting.openFirstItem(panel);
        AbsListView list = panel.viewManager.getListView();
        // Taps row 0 of the opened docs folder, notes.txt; that one tap finishes the selector with
        // the file's URI.
        list.performItemClick(list.getChildAt(0), 0, 0);

        assertTrue(selector.isFinishing());
        assertEquals(Uri.fromFile(file), shadowOf(selector).getResultIntent().getData());
    }

    /**
     * Content another app sends: no file path, a name and a size, and its bytes. Under
     * /streamed/ it answers as a stream does: only the name and size columns, the size unknown.
     */
    public static class SentContent extends ContentProvider {
        /**
         * Answers with one row whose columns follow the requested projection in order. For /sent/1
         * every requested column is kept: the display name is the first path segment plus .txt,
         * the size is 5 (the length of "hello"), and any other column is null. For /streamed/2
         * only the name and size columns survive and the size is null, so a caller asking for a
         * file path column gets no such column.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            boolean streamed = uri.getPath().startsWith("/streamed/");
            List<String> columns = new ArrayList<>();
            List<Object> row = new ArrayList<>();
            for (String column : projection) {
                boolean name = column.equals(MediaStore.MediaColumns.DISPLAY_NAME);
                // Keeps every column when not streamed; when streamed, keeps only the name and
                // size columns.
                if (!streamed || name || column.equals(MediaStore.MediaColumns.SIZE)) {
                    columns.add(column);
                    row.add(name ? uri.getPathSegments().get(0) + ".txt"
                            : column.equals(MediaStore.MediaColumns.SIZE) && !streamed ? (Object) 5
                            : null);
                }
            }
            // Column and value lists grew in step, so each value lines up with its column.
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void sentContentIsSavedInThePickedFolder() throws Exception {
        // target is the home folder's only item, so openFirstItem in saveInPickedFolder opens it.
        File target = folderWith("target/old.txt").getParentFile();
        Robolectric.setupContentProvider(SentContent.class, "other.app");
        // Offline start with the welcome marked as seen.
        MainScreenTesting.prepare(folder.getRoot(), true);
        saveInPickedFolder(Uri.parse("content://other.app/sent/1"));
        // The saved file's name comes from the provider's display name column.
        assertEquals("hello", MainScreenTesting.read(new File(target, "sent.txt")));
        // a stream's provider has no file path column and no size
        saveInPickedFolder(Uri.parse("content://other.app/streamed/2"));
        assertEquals("hello", MainScreenTesting.read(new File(target, "streamed.txt")));
    }

    /** Views the sent content, which asks for a folder; picks the home's first, target. */
    private void saveInPickedFolder(Uri sent) throws Exception {
        // The bytes are read through the content resolver, which Robolectric answers with this
        // stream. Each URI gets its own stream, so both calls in the test read "hello".
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(
                sent, new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
        PowerGraspActivity viewer = MainScreenTesting.setup(PowerGraspActivity.class,
                new Intent(Intent.ACTION_VIEW, sent)).get();
        // The viewer asks for a folder with a result request; its intent starts the selector as
        // Android would.
        Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
        FileSelectorActivity selector = MainScreenTesting.setup(FileSelectorActivity.class, pick).get();
        BrowserFragment panel = panel(selector);
        // In this flow the pick button reads the copy_to_folder string.
        assertEquals(MainScreenTesting.string(R.string.copy_to_folder), ((TextView) panel.getView()
                .findViewById(R.id.pick_selected_button)).getText().toString());
        MainScreenTesting.openFirstItem(panel);
        panel.getView().findViewById(R.id.pick_selected_button).performClick();
        // Hands the selector's result code and intent back to the viewer, as Android does when the
        // selector finishes.
        shadowOf(viewer).receiveResult(pick, shadowOf(selector).getResultCode(),
                shadowOf(selector).getResultIntent());

        // The viewer finishes only after saving, so the file is complete before the test reads it.
        MainScreenTesting.idleUntil("saving", viewer::isFinishing);
    }
}
