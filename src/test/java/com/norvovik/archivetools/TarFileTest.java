/*
 * Checks TarFile against the machine's GNU tar in both directions. Trees made by tree() are
 * archived by tar, then read, listed and unpacked by the engine; archives the engine writes or
 * edits are listed and extracted again by tar. Hand-patched headers cover contiguous entries and
 * truncated data, and a linked tree covers following hard links, refusing symbolic links and
 * dropping links whose target was deleted.
 */
package com.norvovik.archivetools;

import static com.norvovik.archivetools.EngineTesting.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TAR jobs through the engine, on archives written and read back by the machine's GNU tar.
 */
public class TarFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 30 characters: b.txt repeats it 20 times, giving 600 bytes, which spans two 512-byte blocks.
	 */
	private static final String text = "Some text longer than nothing.";

	/** Runs GNU tar in the given folder and returns its output; it must succeed. */
	static String tar(File dir, String... args) throws Exception {
		return EngineTesting.run(dir, "tar", args);
	}

	static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		// Writes UTF-8 so that read() gives back the same string.
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** A folder holding d/a.txt, the empty folder d/e and b.txt (600 bytes, two blocks). */
	File tree() throws IOException {
		File src = tmp.newFolder();
		write(new File(src, "d/a.txt"), text);
		new File(src, "d/e").mkdirs();
		write(new File(src, "b.txt"), String.join("", Collections.nCopies(20, text)));
		return src;
	}

	/** GNU tar of the tree() in the given format. */
	File gnuTar(String format) throws Exception {
		File archive = new File(tmp.getRoot(), format + ".tar");
		// Only b.txt and d are named, with b.txt first, so it becomes the archive's first entry;
		// markContiguous and truncatedTarFails depend on that.
		tar(tree(), "--format=" + format, "-cf", archive.getPath(), "b.txt", "d");
		return archive;
	}

	private static TreeSet<String> lines(String output) {
		// trim drops tar's final newline, and the set makes the comparison ignore listing order.
		return new TreeSet<>(Arrays.asList(output.trim().split("\n")));
	}

	private PackingParameters params() {
		// 1 << 24 = 16777216, passed as the Builder's second argument.
		return new PackingParameters.Builder(tmp.getRoot(), 1 << 24).build();
	}

	@Test
	public void readsUstarAndV7() throws Exception {
		for (String format : new String[] {"ustar", "v7"}) {
			TarFile archive = TarFile.read(gnuTar(format));
			// Folders are listed with a trailing slash.
			assertEquals(new TreeSet<>(Arrays.asList("b.txt", "d/")), names(archive, ""));
			assertEquals(new TreeSet<>(Arrays.asList("a.txt", "e/")), names(archive, "d"));
			assertEquals(text.length(), archive.getItem("d/a.txt").getSize());
			assertEquals(20 * text.length(), archive.getItem("b.txt").getSize());
			// The timestamp must be within a minute of now, since tree() wrote the files moments
			// before.
			assertTrue(Math.abs(archive.getItem("b.txt").getTime().toMillis() - System.currentTimeMillis()) < 60000);
		}
	}

	/** Turns the archive's first entry into a contiguous file (type '7') with its header checksum. */
	private static void markContiguous(File archive) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(archive, "rw")) {
			byte[] header = new byte[512];
			file.readFully(header);
			// Offset 156 is the typeflag byte of the header.
			header[156] = '7';
			// While the sum is taken, the checksum field at 148 to 155 counts as eight spaces, as
			// the tar header rule requires.
			Arrays.fill(header, 148, 156, (byte) ' ');
			int sum = 0;
			for (byte b : header) {
				sum += b & 0xff;
			}
			// Written back as six octal digits, a NUL and a space, exactly the eight bytes of the
			// field.
			System.arraycopy(String.format("%06o\0 ", sum).getBytes("US-ASCII"), 0, header, 148, 8);
			file.seek(0);
			file.write(header);
		}
	}

	@Test
	public void unpacks() throws Exception {
		File archive = gnuTar("ustar");
		// the second pass reads b.txt as a contiguous file, whose data is skipped like a file's
		for (boolean contiguous : new boolean[] {false, true}) {
			if (contiguous) {
				// Patched only before the second pass, so the first pass reads the archive exactly
				// as tar wrote it.
				markContiguous(archive);
			}
			File out = tmp.newFolder();
			Map<String, String> items = new HashMap<>();
			// Each item maps to the folder that receives it: d/e and d/a.txt go into out/d, which
			// rebuilds the tree.
			items.put("d", out.getPath());
			items.put("d/e", new File(out, "d").getPath());
			items.put("d/a.txt", new File(out, "d").getPath());
			items.put("b.txt", out.getPath());

			Map<String, File> files = TarFile.read(archive).unpack(items, null, null);

			assertEquals(text, read(new File(out, "d/a.txt")));
			// Compares length only; b.txt is 600 bytes of the repeated text.
			assertEquals(20 * text.length(), new File(out, "b.txt").length());
			assertTrue(new File(out, "d/e").isDirectory());
			assertEquals(new File(out, "b.txt"), files.get("b.txt"));
		}
	}

	@Test
	public void createsTarThatGnuTarReads() throws Exception {
		File src = tree();
		TarFile archive = new TarFile();
		// Adds folder d from disk; a.txt and e are then put inside it by separate calls.
		archive.addFile("", new File(src, "d"));
		archive.addFile("d", new File(src, "d/a.txt"));
		archive.createFolder("d", "e");
		archive.addFile("", new File(src, "b.txt"));
		File target = new File(tmp.getRoot(), "new.tar");

		ArchiveFile saved = archive.save(target, params());

		assertEquals(new TreeSet<>(Arrays.asList("a.txt", "e/")), names(saved, "d"));
		// GNU tar must list exactly these four entries, with folders ending in a slash.
		assertEquals(lines("b.txt\nd/\nd/a.txt\nd/e/"), lines(tar(tmp.getRoot(), "-tf", target.getPath())));
		File out = tmp.newFolder();
		tar(out, "-xf", target.getPath());
		assertEquals(text, read(new File(out, "d/a.txt")));
		assertEquals(read(new File(src, "b.txt")), read(new File(out, "b.txt")));
	}

	@Test
	public void addsRenamesDeletesAndSaves() throws Exception {
		// v7 archives get v7 headers for new items, ustar ones get ustar headers
		for (String format : new String[] {"ustar", "v7"}) {
			File target = gnuTar(format);
			TarFile archive = TarFile.read(target);
			File added = new File(tmp.getRoot(), "c.txt");
			write(added, "new");
			archive.addFile("d", added);
			archive.renameItem("b.txt", "B.txt");
			archive.renameItem("d/e", "f");
			archive.deleteItem("d/a.txt");

			// A null target saves over the file the archive was read from, which is why the checks
			// below read target again.
			archive.save(null, params());

			// b.txt is now B.txt, d/e is now d/f, d/a.txt is gone and d/c.txt is new.
			assertEquals(lines("B.txt\nd/\nd/c.txt\nd/f/"), lines(tar(tmp.getRoot(), "-tf", target.getPath())));
			File out = tmp.newFolder();
			tar(out, "-xf", target.getPath());
			assertEquals("new", read(new File(out, "d/c.txt")));
			assertEquals(20 * text.length(), new File(out, "B.txt").length());
			TarFile reread = TarFile.read(target);
			assertEquals(new TreeSet<>(Arrays.asList("c.txt", "f/")), names(reread, "d"));
		}
	}

	@Test
	public void hardLinksFollowAndDropWithTargetSymlinksRefused() throws Exception {
		File src = tmp.newFolder();
		write(new File(src, "a.txt"), text);
		// hard.txt is a second name for a.txt's data; unpacking hard.txt alone must still produce
		// a.txt's text.
		Files.createLink(new File(src, "hard.txt").toPath(), new File(src, "a.txt").toPath());
		// The link target is the relative name a.txt.
		Files.createSymbolicLink(new File(src, "soft.txt").toPath(), new File("a.txt").toPath());
		File target = new File(tmp.getRoot(), "links.tar");
		tar(src, "--format=ustar", "-cf", target.getPath(), "a.txt", "hard.txt", "soft.txt");
		TarFile archive = TarFile.read(target);

		File out = tmp.newFolder();
		archive.unpack(Collections.singletonMap("hard.txt", out.getPath()), null, null);
		assertEquals(text, read(new File(out, "hard.txt")));
		try {
			archive.unpack(Collections.singletonMap("soft.txt", out.getPath()), null, null);
			fail();
		} catch (UnsupportedTarFormatException e) {
			assertEquals(UnsupportedTarFormatException.TarFeature.SYMBOLIC_LINK, e.getFeature());
		}

		// a hard link to a deleted item is not saved: GNU tar could not extract it
		archive.deleteItem("a.txt");
		archive.save(null, params());
		// Only soft.txt remains: a.txt was deleted, and hard.txt, which linked to it, is dropped
		// as well.
		assertEquals(lines("soft.txt"), lines(tar(tmp.getRoot(), "-tf", target.getPath())));
	}

	@Test(expected = InvalidArchiveStructureDataException.class)
	public void truncatedTarFails() throws Exception {
		File archive = gnuTar("ustar");
		try (RandomAccessFile file = new RandomAccessFile(archive, "rw")) {
			// b.txt comes first: its header, then 100 of its 600 data bytes
			file.setLength(612);
		}
		TarFile.read(archive);
	}
}
