/*
 * Checks ZipFile against java.util.zip: javaZip writes the source archives, and readJavaZip reads
 * back whatever the engine saves, verifying every CRC. Tests cover listing, unpacking with renames
 * and callbacks, stored and deflated creation, in-place editing, comments, IBM866 name decoding,
 * work on several threads, and the engine's own exceptions for broken or encrypted archives. The
 * static Cyrillic and thread-count switches are reset after each test.
 */
package com.norvovik.archivetools;

import static com.norvovik.archivetools.EngineTesting.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.norvovik.archivetools.EngineTesting.Callbacks;

/**
 * ZIP jobs through the engine, on archives written and read back with java.util.zip.
 */
public class ZipFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Long and repetitive so that DEFLATE shrinks it, which opensAndListsJavaZip checks through
	 * the packed size.
	 */
	private static final String text = "Some text that is long enough to be deflated, deflated, deflated.";

	@After
	public void resetSwitches() {
		ZipFile.setUseCyrillic(false);
		ArchiveFile.setThreadCount(1);
	}

	/** Writes a ZIP with java.util.zip; a name ending in '/' is a folder, STORED entries get a CRC. */
	private File javaZip(Charset charset, String... namesAndTexts) throws IOException {
		File zip = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), charset)) {
			// Arguments come in name-then-text pairs.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				ZipEntry entry = new ZipEntry(namesAndTexts[i]);
				byte[] data = namesAndTexts[i + 1].getBytes("UTF-8");
				// ZipOutputStream refuses a STORED entry unless its size and CRC are set before
				// putNextEntry.
				if (namesAndTexts[i].startsWith("stored")) {
					CRC32 crc = new CRC32();
					crc.update(data);
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(data.length);
					entry.setCrc(crc.getValue());
				}
				out.putNextEntry(entry);
				out.write(data);
				out.closeEntry();
			}
		}
		return zip;
	}

	private File javaZip(String... namesAndTexts) throws IOException {
		// Same as above, with names encoded in UTF-8.
		return javaZip(Charset.forName("UTF-8"), namesAndTexts);
	}

	/** Reads a ZIP with java.util.zip into name -> text ("" for folders), checking the CRCs. */
	private static Map<String, String> readJavaZip(File zip) throws IOException {
		Map<String, String> contents = new HashMap<>();
		try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(zf.entries())) {
				byte[] data = zf.getInputStream(entry).readAllBytes();
				CRC32 crc = new CRC32();
				crc.update(data);
				// Compares the CRC stored in the entry with one computed here over the data
				// actually read.
				assertEquals(entry.getName(), entry.getCrc(), crc.getValue());
				// Folder entries have no data, so they map to "".
				contents.put(entry.getName(), new String(data, "UTF-8"));
			}
		}
		return contents;
	}

	private File newFile(String name, String content) throws IOException {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	private PackingParameters params(int level) {
		// 1 << 24 = 16777216 is the Builder's second argument; level 0 yields STORED entries, as
		// createsStoredAndDeflatedZips asserts.
		return new ZipPackingParameters.Builder(tmp.getRoot(), 1 << 24).setCompressionLevel(level).create();
	}

	@Test
	public void opensAndListsJavaZip() throws IOException {
		File zip = javaZip("d/", "", "d/a.txt", text, "stored.txt", "abc");
		ZipFile archive = ZipFile.open(zip);

		assertEquals(new TreeSet<>(Arrays.asList("d/", "stored.txt")), names(archive, ""));
		assertEquals(new TreeSet<>(Arrays.asList("a.txt")), names(archive, "d"));
		// Three entries: d/, d/a.txt and stored.txt.
		assertEquals(3, archive.getItemCount());
		ArchiveItem item = archive.getItem("d/a.txt");
		assertTrue(item.isFile());
		assertEquals(text.length(), item.getSize());
		// The deflated entry must be packed smaller than its text.
		assertTrue(item.getPackedSize() < text.length());
		assertTrue(Math.abs(item.getTime().toMillis() - System.currentTimeMillis()) < 60000);
		// The folder is looked up by its name without the trailing slash.
		assertTrue(archive.getItem("d").isDirectory());
		assertFalse(archive.isEncrypted());
	}

	@Test
	public void unpacksWithProgressAndChecksum() throws IOException {
		File zip = javaZip("d/", "", "d/a.txt", text, "stored.txt", "abc");
		File out = tmp.newFolder();
		Map<String, String> items = new HashMap<>();
		items.put("d", out.getPath());
		items.put("d/a.txt", new File(out, "d").getPath());
		items.put("stored.txt", out.getPath());
		Callbacks callbacks = new Callbacks(null);

		// The second argument renames stored.txt to renamed.txt inside its target folder.
		Map<String, File> files = ZipFile.open(zip).unpack(items,
				Collections.singletonMap("stored.txt", "renamed.txt"), callbacks);

		assertEquals(text, new String(Files.readAllBytes(new File(out, "d/a.txt").toPath()), "UTF-8"));
		assertEquals("abc", new String(Files.readAllBytes(new File(out, "renamed.txt").toPath()), "UTF-8"));
		assertEquals(new File(out, "renamed.txt"), files.get("stored.txt"));
		// text.length() + 3: the deflated text plus "abc"; the folder adds no bytes.
		assertEquals(text.length() + 3, callbacks.bytes.get());
		assertTrue(callbacks.checksumFailures.isEmpty());
		assertTrue(callbacks.errors.isEmpty());
	}

	@Test
	public void reportsChecksumMismatch() throws IOException {
		File zip = javaZip("stored.txt", "abc");
		try (RandomAccessFile raf = new RandomAccessFile(zip, "rw")) {
			// the CRC field of the local header
			raf.seek(14);
			raf.writeInt(0x12345678);
		}
		Callbacks callbacks = new Callbacks(null);
		ZipFile.open(zip).unpack(Collections.singletonMap("stored.txt", tmp.newFolder().getPath()), null,
				callbacks);
		// A mismatch is reported by name in checksumFailures; unpack does not throw.
		assertEquals(Arrays.asList("stored.txt"), callbacks.checksumFailures);
	}

	@Test
	public void createsStoredAndDeflatedZips() throws IOException {
		// Level 0 must produce STORED entries, level 9 DEFLATED ones.
		for (int level : new int[] {0, 9}) {
			ZipFile archive = new ZipFile();
			archive.createFolder("", "d");
			archive.addFile("d", newFile("a.txt", text));
			// The third argument stores e.txt under the name empty.txt.
			archive.addFile("", newFile("e.txt", ""), "empty.txt");
			File zip = new File(tmp.getRoot(), "new" + level + ".zip");
			ArchiveFile saved = archive.save(zip, params(level));

			Map<String, String> expected = new HashMap<>();
			expected.put("d/", "");
			expected.put("d/a.txt", text);
			expected.put("empty.txt", "");
			assertEquals(expected, readJavaZip(zip));
			try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zip)) {
				assertEquals(level == 0 ? ZipEntry.STORED : ZipEntry.DEFLATED, zf.getEntry("d/a.txt").getMethod());
			}
			assertEquals(text.length(), saved.getItem("d/a.txt").getSize());
		}
	}

	@Test
	public void editsAndSavesExistingZip() throws IOException {
		File zip = javaZip("d/", "", "d/a.txt", text, "stored.txt", "abc", "gone.txt", "x");
		ZipFile archive = ZipFile.open(zip);
		// A null name keeps a.txt, and the call returns the copy's full path.
		assertEquals("d2/a.txt", archive.copyItem("d/a.txt", "d2", null));
		// Copying a folder copies its contents; new.txt is added to d only afterwards, so copy/
		// does not get it.
		assertEquals("copy", archive.copyItem("d", "", "copy"));
		assertEquals("s.txt", archive.renameItem("stored.txt", "s.txt"));
		archive.deleteItem("gone.txt");
		archive.addFile("d", newFile("new.txt", "new"));

		// A null target saves over the archive's own file.
		ArchiveFile saved = archive.save(null, params(6));

		Map<String, String> expected = new HashMap<>();
		expected.put("d/", "");
		expected.put("d/a.txt", text);
		expected.put("d/new.txt", "new");
		expected.put("d2/", "");
		expected.put("d2/a.txt", text);
		expected.put("copy/", "");
		expected.put("copy/a.txt", text);
		expected.put("s.txt", "abc");
		// gone.txt is absent, and stored.txt exists only as s.txt.
		assertEquals(expected, readJavaZip(zip));
		// the archive returned by save() reads its own data
		File out = tmp.newFolder();
		saved.unpack(Collections.singletonMap("copy/a.txt", out.getPath()), null, null);
		assertEquals(text, new String(Files.readAllBytes(new File(out, "a.txt").toPath()), "UTF-8"));
	}

	@Test
	public void rejectsCopyOfRootAndIntoItself() throws IOException {
		ZipFile archive = ZipFile.open(javaZip("d/", "", "d/a.txt", text));
		// Copying the root, copying a folder onto itself and copying into a path below itself must
		// all be refused.
		for (String[] args : new String[][] {{"", "d"}, {"d", "d"}, {"d", "d/e"}}) {
			try {
				archive.copyItem(args[0], args[1], null);
				fail(Arrays.toString(args));
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void setsCommentOnZipWithout() throws IOException {
		File zip = javaZip("a.txt", "abc");
		ZipFile archive = ZipFile.open(zip);
		assertNull(archive.getComment());
		assertTrue(archive.supportsComments());
		// A non-ASCII comment, which both java.util.zip and a fresh open must read back unchanged.
		archive.setComment("Комментарий");
		archive.save(null, params(6));

		try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zip)) {
			assertEquals("Комментарий", zf.getComment());
		}
		assertEquals("Комментарий", ZipFile.open(zip).getComment());
	}

	@Test
	public void decodesCyrillicNamesWhenSwitchedOn() throws IOException {
		// Names written in IBM866: without the switch, the engine's listing does not show the
		// Cyrillic name.
		File zip = javaZip(Charset.forName("IBM866"), "Привет.txt", "abc");
		assertFalse(names(ZipFile.open(zip), "").contains("Привет.txt"));
		ZipFile.setUseCyrillic(true);
		ZipFile archive = ZipFile.open(zip);
		assertEquals(new TreeSet<>(Arrays.asList("Привет.txt")), names(archive, ""));
		File out = tmp.newFolder();
		archive.unpack(Collections.singletonMap("Привет.txt", out.getPath()), null, null);
		assertTrue(new File(out, "Привет.txt").isFile());
	}

	@Test
	public void packsAndUnpacksOnSeveralThreads() throws IOException {
		// Three threads, used both for the save and for the unpack below.
		ArchiveFile.setThreadCount(3);
		ZipFile archive = new ZipFile();
		Map<String, String> expected = new HashMap<>();
		for (int i = 0; i < 6; i++) {
			archive.addFile("", newFile(i + ".txt", text + i));
			// Each file's text differs by its suffix, so data swapped between threads would show
			// in the comparison.
			expected.put(i + ".txt", text + i);
		}
		File zip = new File(tmp.getRoot(), "threads.zip");
		ArchiveFile saved = archive.save(zip, params(9));
		assertEquals(expected, readJavaZip(zip));

		File out = tmp.newFolder();
		Map<String, String> items = new HashMap<>();
		for (String name : expected.keySet()) {
			items.put(name, out.getPath());
		}
		Callbacks callbacks = new Callbacks(null);
		assertEquals(6, saved.unpack(items, null, callbacks).size());
		assertTrue(callbacks.checksumFailures.isEmpty());
		assertEquals(text + 5, new String(Files.readAllBytes(new File(out, "5.txt").toPath()), "UTF-8"));
	}

	@Test
	public void failsWithOwnExceptionsOnBadArchives() throws IOException {
		File notZip = newFile("not.zip", "This is plain text and no ZIP archive at all.");
		File zip = javaZip("a.txt", text);
		File truncated = new File(tmp.getRoot(), "truncated.zip");
		// Cuts the last 30 bytes, more than the 22-byte end record, so the central directory can
		// no longer be located.
		Files.write(truncated.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), (int) zip.length() - 30));
		for (File file : new File[] {notZip, truncated}) {
			try {
				ZipFile.open(file);
				fail(file.getName());
			} catch (InvalidArchiveException expected) {
			}
		}
	}

	@Test
	public void refusesEncryptedEntry() throws IOException {
		File zip = javaZip("stored.txt", "abc");
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// set the encryption bit in the local and the central header
		bytes[6] |= 1;
		for (int i = 0; i < bytes.length - 4; i++) {
			// 50 4B 01 02 is the central directory header signature, and that header's flags field
			// starts 8 bytes in.
			if (bytes[i] == 0x50 && bytes[i + 1] == 0x4b && bytes[i + 2] == 1 && bytes[i + 3] == 2) {
				bytes[i + 8] |= 1;
			}
		}
		Files.write(zip.toPath(), bytes);
		ZipFile archive = ZipFile.open(zip);
		// Opening still succeeds and reports encryption; only unpacking refuses the entry.
		assertTrue(archive.isEncrypted());
		try {
			archive.unpack(Collections.singletonMap("stored.txt", tmp.newFolder().getPath()), null, null);
			fail();
		} catch (UnsupportedZipFormatException expected) {
			assertEquals(UnsupportedZipFormatException.ZipFeature.ENCRYPTION, expected.getFeature());
		}
	}
}
