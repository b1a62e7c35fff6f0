/*
 * Drives 7z reading, writing and editing through SevenZipFile and checks the results two ways.
 * Unpacked trees are reduced to a path-to-CRC32 map and compared with DOCS or EXE, and every
 * archive the engine saves must also pass an external 7z t run. The thread count and the shared
 * flag are static switches: tests may change them, and resetSwitches puts them back after each
 * test. The error tests flip single bytes in copies of resources and expect either the engine's
 * own exception types or entries in checksumFailures.
 */
package com.norvovik.archivetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.norvovik.archivetools.lzma.LzmaDecoderNative;


/**
 * 7z jobs through the engine: the p7zip-made archives in resources/sevenzip (one folder docs/:
 * readme.txt, sub/notes.txt, empty.txt, emptydir/ and program.exe, the last one alone in bcj*.7z),
 * and archives the engine writes, which p7zip's `7z t` must also accept.
 */
public class SevenZipFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** path -> CRC32 in hex, or "dir" */
	private static final Map<String, String> DOCS = new TreeMap<>();
	/**
	 * Holds only program.exe. It is merged into DOCS first so both maps agree on that entry, and
	 * it is the expected result for the bcj archives, which hold that file alone.
	 */
	private static final Map<String, String> EXE = new TreeMap<>();

	static {
		EXE.put("docs/program.exe", "97a2c6e4");
		DOCS.putAll(EXE);
		DOCS.put("docs", "dir");
		DOCS.put("docs/readme.txt", "4eea6c86");
		DOCS.put("docs/sub", "dir");
		DOCS.put("docs/sub/notes.txt", "71f0c813");
		// The CRC32 of empty input is 0, and Long.toHexString gives "0" without padding, matching
		// what describe returns.
		DOCS.put("docs/empty.txt", "0");
		DOCS.put("docs/emptydir", "dir");
	}

	/**
	 * Unlike the RAR test, this passes null to Callbacks. The bytes, errors and checksumFailures
	 * fields accumulate over every unpack within one test.
	 */
	private final EngineTesting.Callbacks callbacks = new EngineTesting.Callbacks(null);

	@After
	public void resetSwitches() {
		// Both switches are static, so a changed value would otherwise carry over into later tests
		// in the same JVM.
		ArchiveFile.setThreadCount(1);
		SevenZipFile.setSharedFlag(false);
	}

	private File resource(String name) throws IOException {
		// Each call uses a new temporary folder, so two calls for the same name return different
		// files that can be damaged independently.
		return EngineTesting.resource("sevenzip/" + name, tmp.newFolder());
	}

	private static String describe(File file) throws IOException {
		if (file.isDirectory()) {
			return "dir";
		}
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(file.toPath()));
		// Hex without leading zeros, the same form used for the DOCS values.
		return Long.toHexString(crc.getValue());
	}

	/** Unpacks every item of the archive and describes what lands on the disk. */
	private Map<String, String> unpackAll(ArchiveFile archive) throws IOException {
		File out = tmp.newFolder();
		Map<String, String> result = new TreeMap<>();
		for (Map.Entry<String, File> unpacked : archive.unpack(EngineTesting.everything(archive, out), null,
				callbacks).entrySet()) {
			// Every returned file must sit at its archive path below out, so a flattened or
			// renamed path fails here.
			assertEquals(new File(out, unpacked.getKey()), unpacked.getValue());
			result.put(unpacked.getKey(), describe(unpacked.getValue()));
		}
		// The errors list accumulates across calls, so an error from any earlier unpack in the
		// same test also fails this check.
		assertEquals(Collections.emptyList(), callbacks.errors);
		return result;
	}

	private static void sevenZipAccepts(File archive) throws Exception {
		// Tests the archive in its own folder; the test relies on run failing when 7z reports a
		// problem.
		EngineTesting.run(archive.getParentFile(), "7z", "t", archive.getPath());
	}

	/** p7zip packs code as call.exe with the given methods; the engine must unpack it unchanged. */
	private void unpacksCodeFromP7zip(byte[] code, String... methods) throws Exception {
		File dir = tmp.newFolder();
		File program = new File(dir, "call.exe");
		Files.write(program.toPath(), code);
		List<String> args = new ArrayList<>(Arrays.asList("a", "-t7z", "call.7z", "call.exe"));
		// The method switches follow the operands, so each 7z run can choose its own filter and
		// coder layout.
		args.addAll(Arrays.asList(methods));
		EngineTesting.run(dir, "7z", args.toArray(new String[0]));
		// The unpacked CRC must equal that of the bytes written, so the filter's conversion has to
		// be undone exactly.
		assertEquals(Collections.singletonMap("call.exe", describe(program)),
				unpackAll(SevenZipFile.openArchive(new File(dir, "call.7z"))));
		assertEquals(Collections.emptyList(), callbacks.checksumFailures);
	}

	private static SevenZipCoderType rootCoder(ArchiveFile archive, String path) {
		// Reads the type of the root coder of the folder that holds the item's data, to check
		// which method was chosen for each file.
		return ((SevenZipHeader) archive.getItem(path)).streamFolder.getCoderChain().rootCoder.type;
	}

	@Test
	public void listsAndExtractsEachMethod() throws Exception {
		ArchiveFile.setThreadCount(2);
		String[] names = {"copy.7z", "lzma.7z", "lzma-solid-plainheader.7z", "lzma2.7z", "bcj.7z", "bcj2.7z"};
		for (String name : names) {
			SevenZipFile archive = SevenZipFile.openArchive(resource(name));
			// The bcj archives hold program.exe alone; every other archive holds the whole docs
			// tree.
			Map<String, String> expected = name.startsWith("bcj") ? EXE : DOCS;
			assertEquals(name, expected, unpackAll(archive));
			assertEquals(name, Collections.emptyList(), callbacks.checksumFailures);
			assertEquals(name, 76532, archive.getItem("docs/program.exe").getSize());
			assertEquals(name, Instant.parse("2026-12-15T19:11:08.460Z").toEpochMilli(),
					archive.getItem("docs/program.exe").getTime().toMillis());
			// The expected value is true for lzma-solid-plainheader.7z and for lzma2.7z, since
			// both start with "lzma" and neither is lzma.7z. It is false for copy.7z and the bcj
			// archives.
			assertEquals(name, name.startsWith("lzma") && !name.equals("lzma.7z"), archive.isSequential());
		}
		// p7zip converts a call in a file's last five bytes (BCJ), and a call that ends a full
		// 32 KB read of BCJ2's main stream
		byte[] tail = new byte[1000];
		// 995 + 5 = 1000: the E8 opcode and its four address bytes fill exactly the file's last
		// five bytes.
		tail[995] = (byte) 0xE8;
		unpacksCodeFromP7zip(tail, "-mf=BCJ");
		byte[] block = new byte[40000];
		// With E8 at 32764, the opcode and three address bytes are the last four of the first
		// 32768 bytes, and the fourth address byte lies just past them.
		block[32764] = (byte) 0xE8;
		// BCJ2 is coder 0, and each of its three output streams is packed by its own LZMA coder.
		// The -mb options bind those streams to coders 1, 2 and 3.
		unpacksCodeFromP7zip(block, "-m0=BCJ2", "-m1=LZMA", "-m2=LZMA", "-m3=LZMA", "-mb0:1", "-mb0s1:2",
				"-mb0s2:3");
	}

	@Test
	public void createsArchivesThat7zAccepts() throws Exception {
		File docs = tmp.newFolder("docs");
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 400; i++) {
			text.append("Line ").append(i).append(": the quick brown fox jumps over the lazy dog.\n");
		}
		File readme = new File(docs, "readme.txt");
		Files.write(readme.toPath(), text.toString().getBytes("UTF-8"));
		byte[] code = new byte[30000];
		for (int i = 0; i < code.length; i++) {
			// Every ninth byte is E8, with 0F four bytes later, so the data is dense with the
			// opcode bytes a call filter works on. Further down, the engine is expected to pick
			// BCJ2 for this file.
			code[i] = (byte) (i % 9 == 0 ? 0xE8 : i % 9 == 5 ? 0x0F : i * 31 / 7);
		}
		File program = new File(docs, "program.exe");
		Files.write(program.toPath(), code);
		File empty = new File(docs, "empty.txt");
		empty.createNewFile();

		for (boolean solid : new boolean[] {false, true}) {
			// Non-solid saves run on three threads, solid ones on one.
			ArchiveFile.setThreadCount(solid ? 1 : 3);
			SevenZipFile archive = new SevenZipFile();
			archive.createFolder("", "docs");
			archive.createFolder("docs", "emptydir");
			archive.createFolder("docs", "sub");
			archive.addFile("docs", readme);
			archive.addFile("docs", program);
			archive.addFile("docs", empty);
			archive.addFile("docs/sub", readme, "notes.txt");
			File file = new File(tmp.getRoot(), solid + ".7z");
			// 64L << 20 = 67108864 bytes, passed as the Builder's second argument.
			archive.save(file, new SevenZipPackingParameters.Builder(tmp.newFolder(), 64L << 20)
					.setSolid(solid).buildSevenZip());

			sevenZipAccepts(file);
			SevenZipFile saved = SevenZipFile.openArchive(file);
			Map<String, String> expected = new TreeMap<>(DOCS);
			// program.exe here is the generated code rather than the resource, so its CRC is
			// computed instead of taken from DOCS.
			expected.put("docs/program.exe", describe(program));
			// notes.txt was added from readme.txt, so it must carry readme's CRC.
			expected.put("docs/sub/notes.txt", DOCS.get("docs/readme.txt"));
			assertEquals(expected, unpackAll(saved));
			assertEquals(SevenZipCoderType.BCJ2, rootCoder(saved, "docs/program.exe"));
			assertEquals(SevenZipCoderType.LZMA, rootCoder(saved, "docs/readme.txt"));
			Object readmeFolder = ((SevenZipHeader) saved.getItem("docs/readme.txt")).streamFolder;
			Object notesFolder = ((SevenZipHeader) saved.getItem("docs/sub/notes.txt")).streamFolder;
			// In a solid archive, readme.txt and notes.txt share one folder object; otherwise each
			// file gets its own.
			if (solid) {
				assertSame(readmeFolder, notesFolder);
			} else {
				assertNotSame(readmeFolder, notesFolder);
			}
		}
	}

	@Test
	public void editsAndSaves() throws Exception {
		File added = tmp.newFile("added.txt");
		Files.write(added.toPath(), "added".getBytes("UTF-8"));
		Map<String, String> expected = new TreeMap<>(DOCS);
		// Expected tree after the edits: sub and its file are gone, readme.txt keeps its CRC under
		// the new name, copy.exe carries program.exe's CRC, and added.txt carries its own.
		expected.remove("docs/sub");
		expected.remove("docs/sub/notes.txt");
		expected.put("docs/renamed.txt", expected.remove("docs/readme.txt"));
		expected.put("docs/new", "dir");
		expected.put("docs/new/copy.exe", DOCS.get("docs/program.exe"));
		expected.put("docs/added.txt", describe(added));
		// not solid; solid; LZMA2, which is repacked with LZMA
		for (String name : new String[] {"lzma.7z", "lzma-solid-plainheader.7z", "lzma2.7z"}) {
			SevenZipFile archive = SevenZipFile.openArchive(resource(name));
			// renameItem keeps the parent path and returns the item's new full path.
			assertEquals("docs/renamed.txt", archive.renameItem("docs/readme.txt", "renamed.txt"));
			archive.deleteItem("docs/sub");
			archive.copyItem("docs/program.exe", "docs/new", "copy.exe");
			archive.addFile("docs", added);
			File file = new File(tmp.getRoot(), "edited-" + name);
			// Plain PackingParameters are enough to save a 7z archive, without
			// SevenZipPackingParameters.
			archive.save(file, new PackingParameters.Builder(tmp.newFolder(), 64L << 20).build());

			sevenZipAccepts(file);
			assertEquals(name, expected, unpackAll(SevenZipFile.openArchive(file)));
			assertEquals(Collections.emptyList(), callbacks.checksumFailures);
		}
	}

	@Test
	public void nativeCodersWhenPreferred() throws Exception {
		SevenZipFile.setSharedFlag(true);
		// With the shared flag on, the LZMA decoder must come from the native class; this is
		// checked directly, before any unpack.
		assertTrue(SevenZipCoderType.LZMA.newDecoder(SevenZipFile.randomTempName()) instanceof LzmaDecoderNative);
		for (String name : new String[] {"lzma.7z", "lzma2.7z"}) {
			assertEquals(name, DOCS, unpackAll(SevenZipFile.openArchive(resource(name))));
		}
		// the native decoders report each byte: program.exe, readme.txt and sub/notes.txt, twice
		assertEquals(2 * (76532 + 21890 + 18), callbacks.bytes.get());
		SevenZipFile archive = SevenZipFile.openArchive(resource("lzma2.7z"));
		archive.renameItem("docs/readme.txt", "renamed.txt");
		File file = new File(tmp.getRoot(), "native.7z");
		archive.save(file, new PackingParameters.Builder(tmp.newFolder(), 64L << 20).build());
		sevenZipAccepts(file);
	}

	@Test
	public void errorsEndInEngineExceptions() throws Exception {
		SevenZipFile encrypted = SevenZipFile.openArchive(resource("encrypted.7z"));
		// The header still gives readme.txt's size even though the AES coder cannot decode its
		// data.
		assertEquals(21890, encrypted.getItem("docs/readme.txt").getSize());
		try {
			encrypted.unpack(Collections.singletonMap("docs/readme.txt", tmp.getRoot().getPath()), null, null);
			fail("AES unpacked");
		} catch (UnsupportedSevenZipCoderTypeException expected) {
		}

		try {
			SevenZipFile.openArchive(resource("truncated.7z"));
			fail("truncated archive opened");
		} catch (InvalidArchiveStructureDataException expected) {
		}

		File badHeader = resource("lzma.7z");
		byte[] data = Files.readAllBytes(badHeader.toPath());
		// Flips one bit near the end of the file, inside the header, so the header's CRC no longer
		// matches.
		data[data.length - 10] ^= 1;
		Files.write(badHeader.toPath(), data);
		try {
			SevenZipFile.openArchive(badHeader);
			fail("header with a bad CRC opened");
		} catch (InvalidArchiveStructureDataException expected) {
		}

		File badLzma = resource("lzma.7z");
		data = Files.readAllBytes(badLzma.toPath());
		data[60] ^= 1; // inside program.exe's LZMA data
		Files.write(badLzma.toPath(), data);
		try {
			SevenZipFile.openArchive(badLzma).unpack(
					Collections.singletonMap("docs/program.exe", tmp.getRoot().getPath()), null, null);
			fail("broken LZMA data unpacked");
		} catch (InvalidCompressedDataException expected) {
		}

		// stored data: the broken byte only shows in the CRC
		File badCopy = resource("copy.7z");
		data = Files.readAllBytes(badCopy.toPath());
		data[40] ^= 1; // inside program.exe
		Files.write(badCopy.toPath(), data);
		// No decoder reads stored data, so unpack completes and no exception is thrown.
		unpackAll(SevenZipFile.openArchive(badCopy));
		// The damaged item is reported by name, and unpackAll has already asserted that errors
		// stayed empty.
		assertEquals(Collections.singletonList("docs/program.exe"), callbacks.checksumFailures);
	}
}
