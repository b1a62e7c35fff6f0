/*
 * Runs RAR extraction end to end through RarFile.open and unpack with one Callbacks object per
 * test. The tests check the unpacked file by CRC32, the byte count the callbacks receive,
 * cancellation by thread interrupt, and which exception types native failures surface as. Each
 * test opens its archive from a resource placed under the temporary folder.
 */
package com.norvovik.archivetools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.norvovik.archivetools.rar.InvalidRarDataException;

/**
 * RAR extraction with the native unpacker (the default: library "coders", libarchive behind JNI).
 */
public class RarUnpackerNativeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit 4 builds a new instance for every test method, so this byte counter and cancel switch
	 * always start fresh.
	 */
	private final EngineTesting.Callbacks callbacks = new EngineTesting.Callbacks("12345678");

	/**
	 * Unpacks one item into a new empty folder and returns the map from item path to written file.
	 * The null second argument asks for no renames.
	 */
	private Map<String, File> unpack(String archive, String item) throws IOException {
		return RarFile.open(EngineTesting.resource("rar/" + archive, tmp.getRoot()), null)
				.unpack(Collections.singletonMap(item, tmp.newFolder().getPath()), null, callbacks);
	}

	@Test
	public void extractsWithTheNativeUnpacker() throws IOException {
		String path = "testdir/LibarchiveAddingTest.html";
		byte[] html = Files.readAllBytes(unpack("compress_normal.rar", path).get(path).toPath());
		CRC32 crc = new CRC32();
		crc.update(html);
		assertEquals(0x5e05a663L, crc.getValue());
		// Progress reported through the callbacks must add up to exactly 20111 bytes for this
		// single item.
		assertEquals(20111, callbacks.bytes.get());
	}

	@Test
	public void cancelStopsTheNativeUnpacker() throws IOException {
		// the app's Cancel interrupts the unpacking thread: here the first bytes' callback does
		callbacks.cancelAtFirstBytes = true;
		RarFile rar = RarFile.open(EngineTesting.resource("rar/compress_normal.rar", tmp.getRoot()), null);
		File out = tmp.newFolder();
		try {
			rar.unpack(EngineTesting.everything(rar, out), null, callbacks);
			fail();
		} catch (ClosedByInterruptException expected) {
			// as the Java unpacker's channel throws
		}
		// Thread.interrupted checks the flag and also clears it, so the interrupt raised by the
		// cancel does not reach later tests on this thread.
		assertTrue(Thread.interrupted());
		// the entry it was writing stays, as the Java unpacker leaves it; no other is begun
		assertArrayEquals(new String[] {"LibarchiveAddingTest.html"}, out.list());
	}

	@Test
	public void nativeErrorsEndInTheEngineExceptions() throws IOException {
		try {
			// Broken data must end in the engine's InvalidRarDataException, not in a raw error
			// from the native side.
			unpack("invalid1.rar", "test");
			fail();
		} catch (InvalidRarDataException expected) {
		}
		// libarchive cannot decrypt RAR
		try {
			unpack("encryption_data.rar", "foo.txt");
			fail();
		} catch (IOException e) {
			assertEquals("Password is needed while unpacking foo.txt", e.getMessage());
		}
	}
}
