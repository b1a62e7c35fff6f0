package com.norvovik.archivetools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RAR 1.5-4 reading and the Java unpacker. Archives come from src/test/resources/rar or are made
 * here with hand-coded packed streams (no RAR writer is at hand).
 */
public class RarFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String PASSWORD = "12345678";

	private final EngineTesting.Callbacks callbacks = new EngineTesting.Callbacks(PASSWORD);

	@Before
	public void javaUnpacker() {
		RarFile.setUseNativeUnpacker(false);
	}

	@After
	public void nativeUnpacker() {
		RarFile.setUseNativeUnpacker(true);
	}

	@Test
	public void listsUnicodeNamesFoldersAndSizes() throws IOException {
		RarFile rar = RarFile.open(resource("unicode.rar"), null);
		ArchiveItem folder = rar.getItem("表だよ/新しいフォルダ");
		assertTrue(folder.isDirectory());
		ArchiveItem file = rar.getItem("表だよ/漢字長いファイル名long-filename-in-漢字.txt");
		assertFalse(file.isDirectory());
		assertEquals(5, file.getSize());
		assertEquals(16, rar.getItem("abcdefghijklmnopqrsテスト.txt").getSize());
		assertEquals(0, rar.getItem("表だよ/新しいフォルダ/新規テキスト ドキュメント.txt").getSize());
	}

	@Test
	public void extractsStoredFiles() throws IOException {
		Map<String, File> files = unpackAll(RarFile.open(resource("rar.rar"), null));
		assertEquals("test text document\r\n", read(files.get("testdir/test.txt")));
		assertTrue(files.get("testemptydir").isDirectory());
	}

	@Test
	public void extractsLzAndPpmdFiles() throws IOException {
		for (String name : new String[] {"compress_normal.rar", "compress_best.rar"}) {
			Map<String, File> files = unpackAll(RarFile.open(resource(name), null));
			byte[] html = Files.readAllBytes(files.get("testdir/LibarchiveAddingTest.html").toPath());
			assertEquals(20111, html.length);
			assertEquals(0x5e05a663L, crc(html));
			assertEquals("test text document\r\n", read(files.get("testdir/test.txt")));
		}
		assertEquals(Collections.emptyList(), callbacks.checksumFailures);
	}

	@Test
	public void extractsPpmdFilesOnSeveralThreads() throws IOException {
		ArchiveFile.setThreadCount(4);
		try {
			for (int round = 0; round < 5; round++) {
				RarFile rar = RarFile.open(resource("compress_best.rar"), null);
				for (Map.Entry<String, File> file : unpackAll(rar).entrySet()) {
					if (file.getValue().isFile()) {
						assertEquals(file.getKey(), rar.getItem(file.getKey()).getSize(), file.getValue().length());
					}
				}
			}
		} finally {
			ArchiveFile.setThreadCount(1);
		}
		assertEquals(Collections.emptyList(), callbacks.checksumFailures);
		assertEquals(Collections.emptyList(), callbacks.errors);
	}

	@Test
	public void appliesVmFilters() throws IOException {
		// DELTA filter code, once as the standard filter and once padded so the VM interprets it
		byte[] delta = hex("2f019a4180ec27482f09766dd3ea415b5944e8175ce16c914c4e3f7700");
		byte[] text = "Filters undo what the packer did".getBytes(StandardCharsets.US_ASCII);
		Bits packed = new Bits().lzTables();
		for (int i = 0; i < 2; i++) {
			byte[] code = i == 0 ? delta : Arrays.copyOf(delta, delta.length + 1);
			// new filter i, block at the current position, 32 bytes long, R0 (channels) = 1
			Bits filter = new Bits().number(i == 0 ? 0 : 2).number(0).number(text.length)
					.put(1, 7).number(1).number(code.length);
			for (byte b : code) {
				filter.put(b & 0xff, 8);
			}
			byte[] data = filter.bytes(0);
			packed.put(257, 9).put(0xb6, 8).put(data.length - 7, 8);
			for (byte b : data) {
				packed.put(b & 0xff, 8);
			}
			byte prev = 0;
			for (byte b : text) {
				packed.put((prev - b) & 0xff, 9);
				prev = b;
			}
		}
		byte[] both = (new String(text, StandardCharsets.US_ASCII) + new String(text, StandardCharsets.US_ASCII))
				.getBytes(StandardCharsets.US_ASCII);
		File archive = archive(0, file(0, "filtered.bin", 29, packed.end(), both));
		assertArrayEquals(both, Files.readAllBytes(unpackAll(RarFile.open(archive, null)).get("filtered.bin").toPath()));
	}

	@Test
	public void extractsRar20Data() throws IOException {
		// literals, a long match (length 8, distance 8), a short match (2, 3), the last match
		// again, a recent distance (8) with length 4, then an audio block of five deltas
		Bits packed = new Bits().rar20Tables().literals("abcdefgh").put(275, 9).put(5, 6).put(1, 1)
				.put(261, 9).put(2, 2).put(256, 9).put(259, 9).put(2, 5);
		packed.put(269, 9).put(2, 2).put(0, 2);
		for (int i = 0; i < 19; i++) {
			packed.put(i == 9 ? 1 : 0, 4);
		}
		for (int i = 0; i < 257; i++) {
			packed.put(0, 1);
		}
		for (int d : new int[] {0x100 - 'x', 1, 2, 0xff, 0}) {
			packed.put(d, 9);
		}
		byte[] expected = "abcdefghabcdefghfghfefghxwuvv".getBytes(StandardCharsets.US_ASCII);
		File archive = archive(0, file(0, "old.txt", 20, packed.bytes(4), expected));
		assertEquals("abcdefghabcdefghfghfefghxwuvv", read(unpackAll(RarFile.open(archive, null)).get("old.txt")));
	}

	@Test
	public void extractsFromSolidArchives() throws IOException {
		String first = "Solid archives share the window.";
		byte[] firstPacked = new Bits().lzTables().literals(first).end();
		// a 32-byte match 32 bytes back, into the first file, then '!'
		byte[] secondPacked = new Bits().put(286, 9).put(1, 2).put(9, 6).put(7, 3).literals("!").end();
		File archive = archive(0x08,
				file(0, "first.txt", 29, firstPacked, first.getBytes(StandardCharsets.US_ASCII)),
				file(0x10, "second.txt", 29, secondPacked, (first + "!").getBytes(StandardCharsets.US_ASCII)));
		RarFile rar = RarFile.open(archive, null);
		assertTrue(rar.isSequential());
		Map<String, File> files = rar.unpack(Collections.singletonMap("second.txt", tmp.newFolder().getPath()), null, callbacks);
		assertEquals(first + "!", read(files.get("second.txt")));
		assertEquals(Collections.emptyList(), callbacks.checksumFailures);
	}

	@Test
	public void readsArchiveComments() throws IOException {
		assertEquals("test rar with archive comment", RarFile.open(resource("subblock.rar"), null).getComment());

		// an old-style comment block inside the main header, packed with the RAR 2.0 method
		byte[] packed = new Bits().rar20Tables().literals("Old comment").bytes(4);
		ByteBuffer fields = ByteBuffer.allocate(6 + packed.length).order(ByteOrder.LITTLE_ENDIAN);
		fields.putShort((short) 11).put((byte) 20).put((byte) 0x33).putShort((short) 0).put(packed);
		byte[] commentBlock = block(0x75, 0, fields.array(), 13);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(SIGNATURE);
		out.write(block(0x73, 0x02, concat(new byte[6], commentBlock), 0));
		out.write(block(0x7b, 0x4000, new byte[0], 0));
		assertEquals("Old comment", RarFile.open(write(out.toByteArray()), null).getComment());
	}

	@Test
	public void extractsEncryptedDataAndHeaders() throws IOException {
		Map<String, File> files = unpackAll(RarFile.open(resource("encryption_data.rar"), null));
		assertEquals(0xa6ad865cL, crc(Files.readAllBytes(files.get("foo.txt").toPath())));
		assertEquals(0xcd90e2beL, crc(Files.readAllBytes(files.get("bar.txt").toPath())));

		RarFile rar = RarFile.open(resource("encryption_header.rar"), affected -> PASSWORD.toCharArray());
		files = unpackAll(rar);
		assertEquals(16, rar.getItem("foo.txt").getSize());
		assertEquals(0xa6ad865cL, crc(Files.readAllBytes(files.get("foo.txt").toPath())));
		assertEquals(Collections.emptyList(), callbacks.checksumFailures);
		assertEquals(Collections.emptyList(), callbacks.errors);
	}

	@Test
	public void refusesMissingOrWrongPasswords() throws IOException {
		File headers = resource("encryption_header.rar");
		try {
			RarFile.open(headers, null);
			fail();
		} catch (PasswordRequiredException expected) {
		}
		assertNull(RarFile.open(headers, affected -> null));
		Thread.interrupted();
		try {
			RarFile.open(headers, affected -> "wrong".toCharArray());
			fail();
		} catch (IOException expected) {
			// garbage headers: here their size runs past the end of the archive
		}

		RarFile data = RarFile.open(resource("encryption_data.rar"), null);
		try {
			data.unpack(Collections.singletonMap("foo.txt", tmp.newFolder().getPath()), null, null);
			fail();
		} catch (PasswordRequiredException expected) {
		}
		EngineTesting.Callbacks wrong = new EngineTesting.Callbacks("wrong");
		data.unpack(Collections.singletonMap("foo.txt", tmp.newFolder().getPath()), null, wrong);
		assertEquals(1, wrong.checksumFailures.size() + wrong.errors.size());
	}

	@Test(timeout = 20000)
	public void reportsBrokenAndUnsupportedArchives() throws IOException {
		// a recent distance before any match (distance 0) must end, not loop forever
		File zeroDistance = archive(0, file(0, "zero.bin", 29, new Bits().lzTables().put(259, 9).put(0, 5).end(), new byte[2]));
		assertEquals(2, unpackAll(RarFile.open(zeroDistance, null)).get("zero.bin").length());

		RarFile broken = RarFile.open(resource("invalid1.rar"), null);
		try {
			broken.unpack(Collections.singletonMap("test", tmp.newFolder().getPath()), null, null);
			fail();
		} catch (InvalidCompressedDataException expected) {
		}
		try {
			RarFile.open(write(concat("Rar!\u001a\u0007\u0001\u0000".getBytes(StandardCharsets.ISO_8859_1), new byte[32])), null);
			fail();
		} catch (InvalidArchiveException expected) {
		}
	}

	// helpers

	private Map<String, File> unpackAll(RarFile rar) throws IOException {
		return rar.unpack(EngineTesting.everything(rar, tmp.newFolder()), null, callbacks);
	}

	private File resource(String name) throws IOException {
		return EngineTesting.resource("rar/" + name, tmp.getRoot());
	}

	private File write(byte[] data) throws IOException {
		File file = tmp.newFile();
		Files.write(file.toPath(), data);
		return file;
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static long crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	// RAR 4 container

	private static final byte[] SIGNATURE = {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00};

	/** A block: CRC16 of the header from byte 2 (of its first crcLength bytes if not 0), type, flags, size. */
	private static byte[] block(int type, int flags, byte[] fields, int crcLength) {
		ByteBuffer b = ByteBuffer.allocate(7 + fields.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) b.capacity()).put(fields);
		CRC32 crc = new CRC32();
		crc.update(b.array(), 2, (crcLength == 0 ? b.capacity() : crcLength) - 2);
		b.putShort(0, (short) crc.getValue());
		return b.array();
	}

	/** A file header followed by its packed data. */
	private static byte[] file(int flags, String name, int version, byte[] packed, byte[] unpacked) {
		byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
		ByteBuffer f = ByteBuffer.allocate(25 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
		f.putInt(packed.length).putInt(unpacked.length).put((byte) 2).putInt((int) crc(unpacked))
				.putInt(0x40670000).put((byte) version).put((byte) 0x33).putShort((short) nameBytes.length)
				.putInt(0x20).put(nameBytes);
		return concat(block(0x74, 0x8000 | flags, f.array(), 0), packed);
	}

	private File archive(int mainFlags, byte[]... blocks) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(SIGNATURE);
		out.write(block(0x73, mainFlags, new byte[6], 0));
		for (byte[] b : blocks) {
			out.write(b);
		}
		out.write(block(0x7b, 0x4000, new byte[0], 0));
		return write(out.toByteArray());
	}

	/**
	 * Bits of a packed stream, most significant first. Its Huffman tables give every main symbol
	 * a 9-bit code equal to the symbol, distances 6 bits and the others 5 bits.
	 */
	private static class Bits {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int acc;
		private int count;

		Bits put(int value, int bits) {
			for (int i = bits - 1; i >= 0; i--) {
				acc = acc << 1 | (value >>> i) & 1;
				if (++count == 8) {
					out.write(acc);
					acc = 0;
					count = 0;
				}
			}
			return this;
		}

		/** RAR VM number: 4, 8 or 16 bits after a 2-bit type. */
		Bits number(int value) {
			return value < 16 ? put(value, 6) : value < 256 ? put(1, 2).put(value, 8) : put(2, 2).put(value, 16);
		}

		Bits literals(String s) {
			for (char c : s.toCharArray()) {
				put(c, 9);
			}
			return this;
		}

		/** Level table where symbols 5, 6 and 9 have the codes 00, 01 and 10, then the lengths. */
		private Bits tables(int levels, int... countsAndLengths) {
			for (int i = 0; i < levels; i++) {
				put(i == 5 || i == 6 || i == 9 ? 2 : 0, 4);
			}
			for (int i = 0; i < countsAndLengths.length; i += 2) {
				for (int n = 0; n < countsAndLengths[i]; n++) {
					put(countsAndLengths[i + 1] == 9 ? 2 : countsAndLengths[i + 1] - 5, 2);
				}
			}
			return this;
		}

		/** RAR 2.9 LZ block header: main, distance, low distance and length tables. */
		Bits lzTables() {
			return put(0, 2).tables(20, 299, 9, 60, 6, 17, 5, 28, 5);
		}

		/** RAR 2.0 block header: main, distance and length tables. */
		Bits rar20Tables() {
			return put(0, 2).tables(19, 298, 9, 48, 6, 28, 5);
		}

		/** Ends a RAR 2.9 file: symbol 256, then "new file, same tables". */
		byte[] end() {
			return put(256, 9).put(0, 2).bytes(4);
		}

		byte[] bytes(int padding) {
			while (count != 0) {
				put(0, 1);
			}
			return concat(out.toByteArray(), new byte[padding]);
		}
	}
}
