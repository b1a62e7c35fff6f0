/*
 * Drives the main screen under Robolectric as a user would: archives are built in a temporary
 * folder (with ZipOutputStream, the machine's tar, gzip and 7z commands, or copied resources),
 * then commands go to the left panel, and the tests check shown names, unpacked files, dialogs,
 * toasts and started intents. Almost every step is asynchronous, so each command is followed by
 * waitLoaded or waitForTask, which idle the main looper until the panel's load or task ends. The
 * tests share the activity and panel that start sets. close resets the engine's static switches
 * after each test.
 */
package com.norvovik.powergrasp;

import static com.norvovik.powergrasp.MainScreenTesting.idleUntil;
import static com.norvovik.powergrasp.MainScreenTesting.preferences;
import static com.norvovik.powergrasp.MainScreenTesting.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvovik.archivetools.ArchiveFile;
import com.norvovik.archivetools.RarFile;
import com.norvovik.archivetools.SevenZipFile;
import com.norvovik.powergrasp.file.ArchiveItemPath;
import com.norvovik.powergrasp.file.FilePath;
import com.norvovik.powergrasp.file.ItemPath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The archive jobs as a user gives them on the main screen, for each format.
 */
@RunWith(SharedJniRunner.class)
public class ArchiveCommandsTest {

	/**
	 * The folder's root is the storage the screen opens on, and every test gets a fresh one.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by start, or directly in openArchiveFromViewIntent; they stay null until then.
	 */
	private PowerGraspActivity activity;
	private BrowserFragment panel;

	@After
	public void close() {
		MainScreenTesting.closeAll();
		// The panels set the engine's static switches from the settings, and with this runner the
		// engine is the JVM's, which the engine tests use too: back to its defaults.
		ArchiveFile.setThreadCount(1);
		com.norvovik.archivetools.ZipFile.setUseCyrillic(false);
		RarFile.setUseNativeUnpacker(true);
		SevenZipFile.setSharedFlag(false);
	}

	private void start() {
		// Opens the screen on the folder's root; the left panel is the first one returned.
		activity = MainScreenTesting.start(folder.getRoot(), true);
		panel = MainScreenTesting.panels(activity).get(0);
	}

	private void waitLoaded() {
		// The label names what is awaited in idleUntil.
		idleUntil("the panel's load", () -> !panel.isLoading());
	}

	/** Taps the item of the left panel shown under this name. */
	private void click(String name) {
		// indexOf gives -1 when the name isn't shown, and the assertion then fails naming that
		// item.
		int position = MainScreenTesting.shownNames(panel).indexOf(name);
		assertTrue(name, position >= 0);
		AbsListView list = panel.viewManager.getListView();
		// A row view is built fresh from the adapter, and the position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps the item and waits for what it opens. */
	private void tap(String name) {
		click(name);
		waitLoaded();
	}

	private File file(String path, String text) throws Exception {
		return MainScreenTesting.write(folder.getRoot(), path, text);
	}

	/** A ZIP holding docs/a.txt, docs/sub/b.txt and c.txt. */
	private File zip(String name) throws Exception {
		// Folder entries come before the files inside them, as a ZIP tool would write them.
		return zip(name, "docs/", "docs/a.txt", "docs/sub/", "docs/sub/b.txt", "c.txt");
	}

	/** A ZIP holding these entries; each file holds "text of " and its entry name. */
	private File zip(String name, String... entries) throws Exception {
		File file = new File(folder.getRoot(), name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				// Folder entries carry no data. A file's text is "text of " plus its name, so
				// c.txt holds 13 bytes, the size the content provider check later expects.
				if (!entry.endsWith("/")) {
					out.write(("text of " + entry).getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return file;
	}

	/** Runs a command of the machine in the test folder; it must succeed. Returns its output. */
	private String run(String... command) throws Exception {
		// Errors are merged into standard output so that a failing command's whole message appears
		// in the assertion.
		Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe can't stall the process.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	private File resource(String path) throws Exception {
		// Keeps only the base name, so "sevenzip/lzma.7z" lands as lzma.7z at the folder's root;
		// Files.copy fails if that file already exists.
		File file = new File(folder.getRoot(), new File(path).getName());
		Files.copy(getClass().getResourceAsStream("/" + path), file.toPath());
		return file;
	}

	@Test
	public void openBrowseAndLeaveZip() throws Exception {
		zip("a.zip");
		start();
		tap("a.zip");
		// Folders are listed before files, so "docs" precedes "c.txt" and "sub" precedes "a.txt".
		assertEquals(Arrays.asList("docs", "c.txt"), MainScreenTesting.shownNames(panel));
		tap("docs");
		assertEquals(Arrays.asList("sub", "a.txt"), MainScreenTesting.shownNames(panel));
		panel.executeCommand(new Command(CommandType.UP), null);
		waitLoaded();
		assertEquals(Arrays.asList("docs", "c.txt"), MainScreenTesting.shownNames(panel));
		// The second UP leaves the archive for the folder that holds it.
		panel.executeCommand(new Command(CommandType.UP), null);
		waitLoaded();
		assertEquals(Arrays.asList("a.zip"), MainScreenTesting.shownNames(panel));
		// Back returns to the previously shown location, the archive root, not to the folder
		// above.
		activity.onBackPressed();
		waitLoaded();
		assertEquals(Arrays.asList("docs", "c.txt"), MainScreenTesting.shownNames(panel));
	}

	@Test
	public void openEachFormat() throws Exception {
		file("t/docs/a.txt", "A");
		file("t/c.txt", "C");
		// -C t makes the entries relative, so the tar's root shows docs and c.txt.
		run("tar", "-cf", "b.tar", "-C", "t", "docs", "c.txt");
		run("tar", "-czf", "b.tar.gz", "-C", "t", "docs", "c.txt");
		// -k keeps t/c.txt, and the .gz is moved to the root so it is listed beside the other
		// archives.
		run("gzip", "-k", "t/c.txt");
		new File(folder.getRoot(), "t/c.txt.gz").renameTo(new File(folder.getRoot(), "c.txt.gz"));
		resource("sevenzip/lzma.7z");
		resource("rar/rar.rar");
		start();
		// Each row gives an archive's name followed by the names expected at its root; a .gz shows
		// its single decompressed file.
		String[][] expected = {{"b.tar", "docs", "c.txt"}, {"b.tar.gz", "docs", "c.txt"}, {"c.txt.gz", "c.txt"},
				{"lzma.7z", "docs"}, {"rar.rar", "testdir", "testemptydir", "test.txt", "testlink"}};
		for (String[] names : expected) {
			if (names[0].endsWith(".7z")) {
				// the item menu's "open as archive"
				panel.executeCommand(new ItemsCommand(CommandType.OPEN_AS_ARCHIVE,
						new FilePath(new File(folder.getRoot(), names[0]))), null);
				waitLoaded();
			} else {
				tap(names[0]);
			}
			// subList drops the archive's name, and the message says which archive failed.
			assertEquals(names[0], Arrays.asList(names).subList(1, names.length), MainScreenTesting.shownNames(panel));
			// Leaves the archive again so the next row's archive can be found in the root listing.
			panel.executeCommand(new Command(CommandType.UP), null);
			waitLoaded();
		}
	}

	private boolean showing(String tag) {
		return MainScreenTesting.showing(activity, tag);
	}

	private AlertDialog dialog(String tag) {
		return (AlertDialog) MainScreenTesting.dialog(activity, tag);
	}

	/** Answers the password dialog, with "do not ask again" checked. */
	private void enterPassword(String password) {
		AlertDialog dialog = dialog("PasswordFragment");
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		((CheckBox) dialog.findViewById(R.id.do_not_ask_password)).setChecked(true);
		// The positive button submits the password with the checkbox already set.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void openEncryptedRar() throws Exception {
		resource("rar/encryption_header.rar");
		start();
		// click rather than tap: the load waits on the password dialog, so it is answered before
		// waitLoaded.
		click("encryption_header.rar");
		enterPassword("12345678");
		waitLoaded();
		assertEquals(Arrays.asList("bar.txt", "foo.txt"), MainScreenTesting.shownNames(panel));
	}

	@Test
	public void openEncryptedRarWithWrongPassword() throws Exception {
		resource("rar/encryption_header.rar");
		start();
		click("encryption_header.rar");
		enterPassword("wrong");
		idleUntil("a message", () -> ShadowToast.getTextOfLatestToast() != null);
		// A wrong password for the encrypted headers surfaces as the file ending unexpectedly.
		assertEquals("The file ended unexpectedly.", ShadowToast.getTextOfLatestToast());
	}

	/** Gives the command on these items of the left panel, as its item menu does, and waits for its task. */
	private void command(CommandType type, File... files) {
		List<ItemPath> paths = new ArrayList<ItemPath>();
		for (File file : files) {
			paths.add(new FilePath(file));
		}
		panel.executeCommand(new ItemsCommand(type, paths), null);
		waitForTask();
	}

	private void waitForTask() {
		// Pending main-thread work runs first so the task the command posts has begun before
		// isTaskRunning is polled; the second idle runs what the task's end posts, such as
		// dialogs, toasts and reloads.
		shadowOf(Looper.getMainLooper()).idle();
		idleUntil("the task", () -> !panel.taskFragment.isTaskRunning());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String readEntry(File zip, String entry) throws Exception {
		try (ZipFile file = new ZipFile(zip)) {
			// The entry's bytes are read as UTF-8, matching how the zip helper writes them.
			return new String(file.getInputStream(file.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void unpackEachFormatToNewFolder() throws Exception {
		File zip = zip("a.zip");
		file("t/docs/a.txt", "A");
		run("tar", "-cf", "b.tar", "-C", "t", "docs");
		// gzip runs after tar, so b.tar still holds "A" while a.txt itself becomes a.txt.gz.
		run("gzip", "t/docs/a.txt");
		new File(folder.getRoot(), "t/docs/a.txt.gz").renameTo(new File(folder.getRoot(), "a.txt.gz"));
		File sevenZip = resource("sevenzip/lzma2.7z");
		File rar = resource("rar/rar.rar");
		// 7z through the native coders
		setting(R.string.preference_sevenzip_native_key, true);
		start();
		// The new folder is named after the archive minus its last extension: a.zip gives a/,
		// b.tar gives b/, and a.txt.gz gives a.txt/ holding a.txt.
		command(CommandType.UNPACK_TO_NEW_FOLDER, zip);
		assertEquals("text of docs/sub/b.txt", read(new File(folder.getRoot(), "a/docs/sub/b.txt")));
		assertEquals("text of c.txt", read(new File(folder.getRoot(), "a/c.txt")));
		command(CommandType.UNPACK_TO_NEW_FOLDER, new File(folder.getRoot(), "b.tar"));
		assertEquals("A", read(new File(folder.getRoot(), "b/docs/a.txt")));
		command(CommandType.UNPACK_TO_NEW_FOLDER, new File(folder.getRoot(), "a.txt.gz"));
		assertEquals("A", read(new File(folder.getRoot(), "a.txt/a.txt")));
		command(CommandType.UNPACK_TO_NEW_FOLDER, sevenZip);
		assertEquals("Notes\nsecond line\n", read(new File(folder.getRoot(), "lzma2/docs/sub/notes.txt")));
		// Only the sizes are checked for the larger 7z and RAR members.
		assertEquals(21890, new File(folder.getRoot(), "lzma2/docs/readme.txt").length());
		command(CommandType.UNPACK_TO_NEW_FOLDER, rar);
		assertEquals(20, new File(folder.getRoot(), "rar/test.txt").length());
	}

	@Test
	public void unpackTarGzToCurrentFolder() throws Exception {
		file("t/docs/a.txt", "A");
		file("t/c.txt", "C");
		run("tar", "-czf", "b.tar.gz", "-C", "t", "docs", "c.txt");
		start();
		// Entries land directly in the folder's root, next to the archive.
		command(CommandType.UNPACK_TO_CURRENT_FOLDER, new File(folder.getRoot(), "b.tar.gz"));
		assertEquals("A", read(new File(folder.getRoot(), "docs/a.txt")));
		assertEquals("C", read(new File(folder.getRoot(), "c.txt")));
	}

	@Test
	public void unpackHereAnEntryNamedLikeItsArchive() throws Exception {
		// The archive contains an entry with its own name, so unpacking here collides with the
		// archive itself.
		File self = zip("self.zip", "self.zip", "c.txt");
		long length = self.length();
		start();
		panel.executeCommand(new ItemsCommand(CommandType.UNPACK_TO_CURRENT_FOLDER,
				Arrays.<ItemPath>asList(new FilePath(self))), null);
		ListView rows = (ListView) MainScreenTesting.dialog(activity, "FileReplacementFragmentNoOverwrite")
				.findViewById(android.R.id.list);
		// The first row names the conflicting entry with its size: "text of self.zip" is 16 bytes.
		assertEquals("self.zip (16 B)", rows.getAdapter().getItem(0));
		// a new name (second row)
		rows.performItemClick(null, 1, 1);
		waitForTask();
		// The archive's unchanged length shows it wasn't overwritten; the entry is written as
		// "self (2).zip" instead.
		assertEquals(length, self.length());
		assertEquals("text of self.zip", read(new File(folder.getRoot(), "self (2).zip")));
		assertEquals("text of c.txt", read(new File(folder.getRoot(), "c.txt")));
	}

	private static void setting(int keyId, boolean on) {
		// commit writes synchronously; callers set it before start so the panels read the value
		// when they open.
		preferences().edit().putBoolean(MainScreenTesting.string(keyId), on).commit();
	}

	/**
	 * Answers each password prompt (one per unpacking thread) until the task ends or the dialog
	 * under this tag shows.
	 */
	private void enterPasswordsUntil(String password, String tag) {
		// Each poll answers any password dialog that is showing. A null tag waits for the task to
		// end, while a tag waits for that dialog to appear.
		idleUntil("the task or " + tag, () -> {
			if (showing("PasswordFragment")) {
				enterPassword(password);
			}
			return tag == null ? !panel.taskFragment.isTaskRunning() : showing(tag);
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void unpackRar(String name, boolean nativeUnpacker) throws Exception {
		File rar = resource("rar/" + name);
		// Must come before start, which is when the panel reads which RAR unpacker to use.
		setting(R.string.preference_rar_native_key, nativeUnpacker);
		start();
		// No wait here: the caller answers the password prompts the task raises.
		panel.executeCommand(new ItemsCommand(CommandType.UNPACK_TO_NEW_FOLDER, new FilePath(rar)), null);
	}

	@Test
	public void unpackEncryptedRarWithJavaUnpacker() throws Exception {
		unpackRar("encryption_data.rar", false);
		enterPasswordsUntil("12345678", null);
		assertEquals(16, new File(folder.getRoot(), "encryption_data/foo.txt").length());
		assertEquals(16, new File(folder.getRoot(), "encryption_data/bar.txt").length());
	}

	@Test
	public void unpackEncryptedRarWithNativeUnpacker() throws Exception {
		unpackRar("encryption_data.rar", true);
		// libarchive can't decrypt RAR: its "password is needed" is a read error for the app
		enterPasswordsUntil("12345678", null);
		assertEquals("Cannot unpack from the archive encryption_data.rar.\nThe file could not be read or written.",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unpackEncryptedRarWithWrongPassword() throws Exception {
		unpackRar("encryption_data.rar", false);
		// A wrong password gives garbage that fails as damaged data at once, so the test waits for
		// the failure dialog instead of the task's end.
		enterPasswordsUntil("wrong", "UnpackingFailureFragment");
		Dialog error = MainScreenTesting.dialog(activity, "UnpackingFailureFragment");
		assertEquals("The compressed data is damaged (after 0 bytes).",
				((TextView) error.findViewById(R.id.message)).getText().toString());
		// Cancelling the failure dialog lets the task finish, which waitForTask then awaits.
		error.cancel();
		waitForTask();
	}

	/** Replaces every occurrence of the bytes in the file. */
	private static void patch(File file, byte[] from, byte[] to) throws Exception {
		byte[] data = Files.readAllBytes(file.toPath());
		// Every position is checked, so each occurrence is replaced; to is written over from in
		// place, keeping the file's length when both arrays have the same size.
		for (int i = 0; i + from.length <= data.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + from.length), from)) {
				System.arraycopy(to, 0, data, i, to.length);
			}
		}
		Files.write(file.toPath(), data);
	}

	private static byte[] littleEndian(long value, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			// Lowest byte first: 0x12345678 with length 4 gives 78 56 34 12, the byte order ZIP
			// headers use.
			bytes[i] = (byte) (value >> (8 * i));
		}
		return bytes;
	}

	@Test
	public void unpackWithFailedChecksum() throws Exception {
		File zip = zip("a.zip");
		CRC32 crc = new CRC32();
		crc.update("text of c.txt".getBytes(StandardCharsets.UTF_8));
		// The ZIP headers store c.txt's CRC in little-endian order, and every stored copy gets the
		// CRC plus one. Only the low four bytes are kept, so 0xFFFFFFFF would become 0.
		patch(zip, littleEndian(crc.getValue(), 4), littleEndian(crc.getValue() + 1, 4));
		start();
		panel.executeCommand(new ItemsCommand(CommandType.UNPACK_TO_CURRENT_FOLDER, new FilePath(zip)), null);
		Dialog failure = MainScreenTesting.dialog(activity, "ChecksumCheckFailureFragment");
		// The checksum dialog shows while the unpacking task's progress dialog is still up.
		assertTrue(showing("ProgressDialogFragment"));
		assertEquals("Keep file", ((TextView) failure.findViewById(R.id.button_2)).getText().toString());
		// "Keep file" keeps the output despite the mismatch, so c.txt is still written.
		failure.findViewById(R.id.button_2).performClick();
		waitForTask();
		assertEquals("text of c.txt", read(new File(folder.getRoot(), "c.txt")));
	}

	/** The error's message and its report to analytics (ExceptionReporter). */
	@Test
	public void openCorruptArchive() throws Exception {
		resource("sevenzip/truncated.7z");
		start();
		click("truncated.7z");
		idleUntil("a message", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The archive is damaged (at offset 12).", ShadowToast.getTextOfLatestToast());
		// The failure also has to be logged as an exception event with its class name.
		assertTrue(MainScreenTesting.logged("type=exception, description=InvalidArchiveStructureDataException"));
	}

	@Test
	public void unpackUnsupportedMethod() throws Exception {
		File zip = zip("a.zip");
		// The last two bytes are the method field each header of this ZipOutputStream output
		// carries; every entry's method goes from 8, deflate, to 12, which the error names Bzip2.
		patch(zip, new byte[] {0x08, 0x08, 0x08, 0x00}, new byte[] {0x08, 0x08, 0x0c, 0x00});
		start();
		panel.executeCommand(new ItemsCommand(CommandType.UNPACK_TO_CURRENT_FOLDER, new FilePath(zip)), null);
		Dialog error = MainScreenTesting.dialog(activity, "UnpackingFailureFragment");
		assertEquals("The ZIP compression method Bzip2 is not supported."
				+ " If you need this, feel free to ask for it.",
				((TextView) error.findViewById(R.id.message)).getText().toString());
		error.cancel();
		waitForTask();
	}

	/** The first view of this class in the tree. */
	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first and in child order, checking a view before its children; null when nothing
		// matches.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Names the new archive of these items and picks its type in DialogNewArchive. */
	private void newArchive(String name, String extension, File... items) {
		List<ItemPath> paths = new ArrayList<ItemPath>();
		for (File item : items) {
			paths.add(new FilePath(item));
		}
		panel.executeCommand(new ItemsCommand(CommandType.ARCHIVE, paths), null);
		AlertDialog dialog = dialog("NewArchiveFragment");
		View content = dialog.getWindow().getDecorView();
		find(content, EditText.class).setText(name);
		Spinner types = find(content, Spinner.class);
		// The spinner lists extensions, and the assertion after the loop fails if none matched.
		for (int i = 0; i < types.getCount(); i++) {
			if (types.getItemAtPosition(i).equals(extension)) {
				types.setSelection(i);
			}
		}
		assertEquals(extension, types.getSelectedItem());
		// Which dialog follows depends on the type: .tar goes straight to its task, while the
		// others first ask for parameters.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void createArchives() throws Exception {
		File docs = file("docs/a.txt", "A").getParentFile();
		File c = file("c.txt", "C");
		start();
		newArchive("new", ".zip", docs, c);
		AlertDialog params = dialog("ArchiveParamsFragment");
		((RatingBar) params.findViewById(R.id.compression_level)).setRating(0);
		params.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTask();
		File zip = new File(folder.getRoot(), "new.zip");
		assertEquals("C", readEntry(zip, "c.txt"));
		try (ZipFile file = new ZipFile(zip)) {
			assertEquals(ZipEntry.STORED, file.getEntry("docs/a.txt").getMethod());
		}

		newArchive("new", ".7z", docs, c);
		params = dialog("ArchiveParamsFragment");
		((CheckBox) params.findViewById(R.id.solid_archive)).setChecked(true);
		params.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTask();
		// The machine's 7z command checks the archive's integrity and must exit with 0.
		run("7z", "t", "new.7z");

		newArchive("new", ".tar", docs, c);
		waitForTask();
		run("tar", "-tf", "new.tar");

		newArchive("new", ".tar.gz", docs, c);
		dialog("ArchiveParamsFragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTask();
		run("tar", "-tzf", "new.tar.gz");

		newArchive("c", ".gz", c);
		dialog("ArchiveParamsFragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTask();
		run("gzip", "-t", "c.gz");
	}

	@Test
	public void createArchiveThroughSaveDocument() throws Exception {
		File c = file("c.txt", "C");
		start();
		// With the storage unwritable, creating the archive goes through the system's document
		// picker.
		MainScreenTesting.unwritableStorage(panel.taskFragment, folder.getRoot());
		newArchive("new", ".tar", c);
		dialog("InformationArchiveFilePicker").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The picker is the next activity started for a result, and its title suggests the
		// archive's name.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
		assertEquals("new.tar", picker.getStringExtra(Intent.EXTRA_TITLE));
		// the picked document: a file served by the app's own provider
		File document = new File(folder.newFolder("picked"), "doc.tar");
		document.createNewFile();
		// The picked document is given as a content URI of the app's own provider, with the file's
		// path appended to its authority.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.norvovik.powergrasp.files" + document.getPath())));
		waitForTask();
		run("tar", "-tf", document.getPath());
	}

	@Test
	public void pasteIntoArchives() throws Exception {
		File added = file("new.txt", "N");
		File zip = zip("a.zip");
		file("t/c.txt", "C");
		run("tar", "-czf", "b.tar.gz", "-C", "t", "c.txt");
		start();
		// COPY puts new.txt on the clipboard, and the paste into the archive follows once the zip
		// is open.
		command(CommandType.COPY, added);
		tap("a.zip");
		panel.executeCommand(new Command(CommandType.PASTE_FROM_CLIPBOARD), null);
		dialog("ArchiveParamsFragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTask();
		assertEquals("N", readEntry(zip, "new.txt"));
		// The pasted file joins the existing entries, which are left as they were.
		assertEquals(Arrays.asList("c.txt", "docs/", "docs/a.txt", "docs/sub/", "docs/sub/b.txt", "new.txt"),
				zipEntries(zip));
		panel.executeCommand(new Command(CommandType.UP), null);
		waitLoaded();
		tap("b.tar.gz");
		// dropped on the panel: DialogDropItems asks copy (neutral) or move
		DialogDropItems.newInstance(panel, new ArrayList<ItemPath>(Arrays.asList(new FilePath(added))),
				panel.currentPath, true).show(activity.getSupportFragmentManager(), "DropFragment");
		dialog("DropFragment").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		dialog("ArchiveParamsFragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTask();
		// tar lists the pasted file after the existing entry.
		assertEquals("c.txt\nnew.txt\n", run("tar", "-tzf", "b.tar.gz"));
	}

	/** The path of an entry of the archive the left panel shows. */
	private ArchiveItemPath entry(String path) {
		// The path is relative to the root of the archive the panel shows.
		return new ArchiveItemPath(panel.currentPath.asFilePath(), path);
	}

	private List<String> zipEntries(File file) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(file)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				names.add(entry.getName());
			}
		}
		// Sorting lets comparisons ignore the order of entries in the archive.
		Collections.sort(names);
		return names;
	}

	@Test
	public void copyAndMoveOutOfArchive() throws Exception {
		File zip = zip("a.zip");
		File target = folder.newFolder("target");
		start();
		tap("a.zip");
		// CUT only puts c.txt on the clipboard; PASTE_COPY copies docs straight to the target,
		// independently of it.
		panel.executeCommand(new ItemsCommand(CommandType.CUT, entry("c.txt")), null);
		panel.executeCommand(new PasteCommand(CommandType.PASTE_COPY, Collections.singletonList(entry("docs")),
				new FilePath(target)), null);
		waitForTask();
		assertEquals("text of docs/sub/b.txt", read(new File(target, "docs/sub/b.txt")));
		panel.executeCommand(new Command(CommandType.UP), null);
		waitLoaded();
		tap("target");
		// Pasting the cut entry moves it: c.txt leaves the zip, while the copied docs stay.
		panel.executeCommand(new Command(CommandType.PASTE_FROM_CLIPBOARD), null);
		waitForTask();
		assertEquals("text of c.txt", read(new File(target, "c.txt")));
		assertEquals(Arrays.asList("docs/", "docs/a.txt", "docs/sub/", "docs/sub/b.txt"), zipEntries(zip));
	}

	@Test
	public void renameAndDeleteInArchive() throws Exception {
		File zip = zip("a.zip");
		start();
		tap("a.zip");
		panel.executeCommand(new ItemsCommand(CommandType.RENAME, entry("c.txt")), null);
		AlertDialog name = dialog("RenamingFragment");
		find(name.getWindow().getDecorView(), EditText.class).setText("d.txt");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTask();
		// Deleting docs/sub removes the folder and the file inside it.
		panel.executeCommand(new ItemsCommand(CommandType.DELETE, entry("docs/sub")), null);
		dialog("DeletionFragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTask();
		assertEquals(Arrays.asList("d.txt", "docs/", "docs/a.txt"), zipEntries(zip));
		// The panel reloads after the changes, and the shown names must match the new entries.
		waitLoaded();
		assertEquals(Arrays.asList("docs", "d.txt"), MainScreenTesting.shownNames(panel));
	}

	@Test
	public void editCommentOfPreparedCopy() throws Exception {
		File zip = new File(folder.getRoot(), "a.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("c.txt"));
			// One empty entry and the comment "old", which the comment dialog must show.
			out.setComment("old");
		}
		preferences().edit().putBoolean("use_root_shell", true).commit();
		start();
		// The app records root detection in the preferences, so the test waits until that key
		// exists.
		idleUntil("root detection", () -> preferences().contains("root_detected"));
		// the archive is worked on in a copy the root shell makes, then copied back
		MainScreenTesting.unwritableStorage(panel.taskFragment, folder.getRoot());
		tap("a.zip");
		panel.executeCommand(new Command(CommandType.ARCHIVE_COMMENT), null);
		AlertDialog comment = dialog("ArchiveCommentFragment");
		EditText text = find(comment.getWindow().getDecorView(), EditText.class);
		assertEquals("old", text.getText().toString());
		text.setText("new");
		comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTask();
		try (ZipFile file = new ZipFile(zip)) {
			assertEquals("new", file.getComment());
		}
	}

	@Test
	public void openAndShareFileInArchive() throws Exception {
		zip("a.zip");
		start();
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Viewer");
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		// A viewer that accepts ACTION_VIEW for file URIs of any type, so opening a file inside
		// the archive has an activity to start.
		packages.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		filter.addDataType("*/*");
		packages.addIntentFilterForActivity(viewer, filter);
		tap("a.zip");
		tap("c.txt");
		// Opening c.txt unpacks it to a file first, and the viewer is started when that task ends.
		waitForTask();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The type follows the .txt extension.
		assertEquals("text/plain", view.getType());
		File unpacked = new File(view.getData().getPath());
		assertEquals("text of c.txt", read(unpacked));
		// the unpacked file through the app's content provider
		Uri served = Uri.parse("content://com.norvovik.powergrasp.files" + unpacked.getPath());
		try (Cursor cursor = activity.getContentResolver().query(served, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("c.txt", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
			// 13 bytes, the length of "text of c.txt".
			assertEquals(13, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
		}
		try (InputStream in = activity.getContentResolver().openInputStream(served)) {
			assertEquals("text of c.txt", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		panel.executeCommand(new ItemsCommand(CommandType.OPEN_AS_IMAGE, entry("docs/a.txt")), null);
		waitForTask();
		view = shadowOf(activity).getNextStartedActivity();
		// OPEN_AS_IMAGE gives an image type whatever the entry's extension.
		assertEquals("image/*", view.getType());
		assertEquals("text of docs/a.txt", read(new File(view.getData().getPath())));

		panel.executeCommand(new ItemsCommand(CommandType.SHARE, entry("c.txt")), null);
		waitForTask();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Shares the unpacked copy as a stream extra on ACTION_SEND.
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("text of c.txt", read(new File(stream.getPath())));
	}

	@Test
	public void openArchiveFromViewIntent() throws Exception {
		File zip = zip("a.zip");
		// prepare and setup instead of start, because the activity must be launched with the VIEW
		// intent.
		MainScreenTesting.prepare(folder.getRoot(), true);
		activity = MainScreenTesting.setup(PowerGraspActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip))).get();
		panel = MainScreenTesting.panels(activity).get(0);
		// currentPath stays null until the intent's archive is opened, so both conditions are
		// awaited.
		idleUntil("the archive", () -> panel.currentPath != null && !panel.isLoading());
		// The archive's root is the empty entry path inside the zip.
		assertEquals(new ArchiveItemPath(new FilePath(zip), ""), panel.currentPath);
		assertEquals(Arrays.asList("docs", "c.txt"), MainScreenTesting.shownNames(panel));
	}
}
