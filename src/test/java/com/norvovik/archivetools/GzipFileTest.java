/*
 * Checks GzipFile against java.util.zip: test streams are made with GZIPOutputStream, optionally
 * with an FNAME name spliced in by javaGzip, and results are decoded with GZIPInputStream through
 * javaGunzip. The tests cover naming, unpacking, packing at a level, comments and renames, a bad
 * signature, and a full .tar.gz round trip that reuses the tar, read and write helpers of
 * TarFileTest.
 */
package com.norvovik.archivetools;

import static com.norvovik.archivetools.TarFileTest.read;
import static com.norvovik.archivetools.TarFileTest.tar;
import static com.norvovik.archivetools.TarFileTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GZIP jobs and .tar.gz through the engine, on streams written and read back with java.util.zip.
 */
public class GzipFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String text = "Some text that is long enough to be deflated, deflated, deflated.";

	/** Writes a .gz with java.util.zip; a name goes into the header as FNAME. */
	private File javaGzip(String fileName, String name, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(data);
		}
		byte[] gz = bytes.toByteArray();
		File file = new File(tmp.getRoot(), fileName);
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// GZIPOutputStream writes a fixed 10-byte header without a name; the name goes right
			// after it.
			raf.write(gz, 0, 10);
			if (name != null) {
				raf.write((name + "\0").getBytes("ISO-8859-1"));
				// Byte 3 is the FLG field and 8 is its FNAME bit, the only flag set here.
				raf.seek(3);
				raf.write(8);
				// Going back to the end puts the deflate data and trailer after the name: the
				// header, then inner.txt and a NUL, then the rest.
				raf.seek(raf.length());
			}
			raf.write(gz, 10, gz.length - 10);
		}
		return file;
	}

	private static byte[] javaGunzip(File file) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
			return in.readAllBytes();
		}
	}

	private static ArchiveItem single(ArchiveFile archive) {
		Collection<ArchiveItem> items = archive.listFolder("");
		// Fails unless the root lists exactly one item.
		assertEquals(1, items.size());
		return items.iterator().next();
	}

	private PackingParameters params(int level) {
		return new ZipPackingParameters.Builder(tmp.getRoot(), 1 << 24).setCompressionLevel(level).create();
	}

	@Test
	public void opensWithTheStoredNameOrTheFileName() throws IOException {
		ArchiveItem named = single(GzipFile.open(javaGzip("x.gz", "inner.txt", text.getBytes("UTF-8"))));
		assertEquals("inner.txt", named.getName());
		assertEquals(text.length(), named.getSize());
		// With no FNAME, the name comes from the file name minus .gz, so data.txt.gz gives
		// data.txt.
		assertEquals("data.txt", single(GzipFile.open(javaGzip("data.txt.gz", null, new byte[1]))).getName());
	}

	@Test
	public void unpacksIntoNewFolder() throws IOException {
		GzipFile archive = GzipFile.open(javaGzip("x.gz", "inner.txt", text.getBytes("UTF-8")));
		// Neither new nor new/folder exists beforehand.
		File out = new File(tmp.getRoot(), "new/folder");
		EngineTesting.Callbacks callbacks = new EngineTesting.Callbacks(null);

		archive.unpack(Collections.singletonMap("inner.txt", out.getPath()), null, callbacks);

		assertEquals(text, read(new File(out, "inner.txt")));
		assertTrue(callbacks.checksumFailures.isEmpty());
		assertTrue(callbacks.errors.isEmpty());
	}

	@Test
	public void createsFromOneFileAtLevel() throws IOException {
		File source = new File(tmp.getRoot(), "a.txt");
		write(source, text);
		GzipFile archive = new GzipFile();
		archive.addFile("", source);
		File target = new File(tmp.getRoot(), "a.gz");

		archive.save(target, params(1));

		assertEquals(text, new String(javaGunzip(target), "UTF-8"));
		// XFL 4: fastest
		assertEquals(4, Files.readAllBytes(target.toPath())[8]);
		// The archive is a.gz, whose derived name would be a, so reading a.txt back shows that the
		// source file's name was stored.
		assertEquals("a.txt", single(GzipFile.open(target)).getName());
	}

	@Test
	public void setsCommentAndRenames() throws IOException {
		File target = javaGzip("x.gz", null, text.getBytes("UTF-8"));
		GzipFile archive = GzipFile.open(target);
		assertTrue(archive.supportsComments());
		archive.setComment("A comment");
		// javaGzip wrote no name here, so the item is x, taken from x.gz.
		archive.renameItem("x", "y.txt");

		// A null target saves over the opened file, which is why target is reopened below.
		archive.save(null, new PackingParameters.Builder(tmp.getRoot(), 1 << 24).build());

		GzipFile reread = GzipFile.open(target);
		assertEquals("A comment", reread.getComment());
		assertEquals("y.txt", single(reread).getName());
		// The data itself must survive the header rewrite unchanged.
		assertEquals(text, new String(javaGunzip(target), "UTF-8"));
	}

	@Test(expected = InvalidArchiveException.class)
	public void badSignatureFails() throws IOException {
		File file = new File(tmp.getRoot(), "bad.gz");
		write(file, "not a gzip stream at all");
		// The text lacks the GZIP magic bytes, so open must throw InvalidArchiveException.
		GzipFile.open(file);
	}

	/** The app's path: unpack the .tar from the .gz, edit it, and pack it again into a new .gz. */
	@Test
	public void tarGzBothWays() throws Exception {
		File src = tmp.newFolder();
		write(new File(src, "d/a.txt"), text);
		File tar = new File(tmp.getRoot(), "x.tar");
		tar(src, "--format=ustar", "-cf", tar.getPath(), "d");
		File tgz = javaGzip("x.tar.gz", null, Files.readAllBytes(tar.toPath()));
		File prepared = tmp.newFolder();

		GzipFile gz = GzipFile.open(tgz);
		ArchiveItem inner = single(gz);
		File unpacked = gz.unpack(Collections.singletonMap(inner.getPath(), prepared.getPath()),
				Collections.singletonMap(inner.getName(), "x.tar"), null).get(inner.getPath());
		TarFile archive = TarFile.read(unpacked);
		assertEquals("a.txt", archive.listFolder("d").iterator().next().getName());
		File added = new File(tmp.getRoot(), "b.txt");
		write(added, "new");
		archive.addFile("d", added);
		// With a null target, the edited tar is saved in place before it is packed again.
		archive.save(null, params(6));
		GzipFile packed = new GzipFile();
		packed.addFile("", unpacked);
		// Packing into tgz overwrites the original .tar.gz.
		packed.save(tgz, params(6));

		File back = new File(tmp.getRoot(), "back.tar");
		Files.write(back.toPath(), javaGunzip(tgz));
		File out = tmp.newFolder();
		// After the tar helper extracts it, both the old file and the added file must be present
		// with their content.
		tar(out, "-xf", back.getPath());
		assertEquals(text, read(new File(out, "d/a.txt")));
		assertEquals("new", read(new File(out, "d/b.txt")));
	}
}
