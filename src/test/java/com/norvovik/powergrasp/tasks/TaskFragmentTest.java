package com.norvovik.powergrasp.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.norvovik.archivetools.UnixAttributes;
import com.norvovik.powergrasp.PowerGraspActivity;
import com.norvovik.powergrasp.file.FilePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;

/**
 * Each file job through TaskFragment, as the activity joins it, on folders the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskFragmentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<PowerGraspActivity> controller;
	private FragmentActivity activity;
	private TaskFragment tasks;
	private Boolean success;
	private TaskResult result;

	private final TaskCompletionListener listener = new TaskCompletionListener() {
		@Override
		public void onTaskCompleted(boolean successOrUserCancelled, TaskResult taskResult) {
			success = successOrUserCancelled;
			result = taskResult;
		}
	};

	@Before
	public void addTaskFragment() {
		controller = Robolectric.buildActivity(PowerGraspActivity.class).setup();
		activity = controller.get();
		tasks = (TaskFragment) activity.getSupportFragmentManager().findFragmentByTag("TaskFragment");
	}

	@After
	public void destroy() {
		// clears TaskFragment.getInstance() for the next test
		controller.destroy();
	}

	/** Runs the main looper while the worker runs, until the condition holds. */
	private void idleUntil(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private interface Condition {
		boolean holds();
	}

	private final Condition finished = new Condition() {
		@Override
		public boolean holds() {
			return success != null;
		}
	};

	private File file(String path, String text) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void createFolder() throws Exception {
		tasks.createFolder(new FilePath(folder.getRoot()), "new", listener);
		idleUntil(finished);

		assertTrue(success);
		assertTrue(new File(folder.getRoot(), "new").isDirectory());
		assertEquals(Arrays.asList(new FilePath(new File(folder.getRoot(), "new"))), result.getAdded());
	}

	@Test
	public void createFolderWithTakenName() throws Exception {
		new File(folder.getRoot(), "old").mkdir();
		tasks.createFolder(new FilePath(folder.getRoot()), "old", listener);
		idleUntil(finished);

		assertFalse(success);
		assertEquals("A folder named old already exists.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rename() throws Exception {
		File a = file("a.txt", "A");
		tasks.renameItem(new FilePath(a), "b.txt", listener);
		idleUntil(finished);

		assertTrue(success);
		assertFalse(a.exists());
		assertEquals("A", read(new File(folder.getRoot(), "b.txt")));
		assertEquals(Arrays.asList(new FilePath(a)), result.getRemoved());
	}

	@Test
	public void deleteFolderAndMissingFile() throws Exception {
		File inner = file("dir/sub/a.txt", "A");
		File missing = new File(folder.getRoot(), "missing");
		tasks.deleteItems(Arrays.asList(new FilePath(inner.getParentFile().getParentFile()),
				new FilePath(missing)), listener);
		idleUntil(finished);

		assertTrue(success);
		assertFalse(new File(folder.getRoot(), "dir").exists());
		assertEquals(4, result.getRemoved().size());
		assertTrue(result.getRemoved().contains(new FilePath(missing)));
	}

	@Test
	public void moveWithReplacedConflict() throws Exception {
		File a = file("src/a.txt", "new");
		File b = file("src/b.txt", "B");
		File target = file("dst/a.txt", "old").getParentFile();
		tasks.moveItems(Arrays.asList(new FilePath(a), new FilePath(b)), new FilePath(target),
				null, false, listener);
		idleUntil(new Condition() {
			@Override
			public boolean holds() {
				return activity.getSupportFragmentManager()
						.findFragmentByTag("FileReplacementFragment") != null;
			}
		});
		tasks.onAction("FileReplacementFragment", Action.POSITIVE, false);
		idleUntil(finished);

		assertTrue(success);
		assertEquals("new", read(new File(target, "a.txt")));
		assertEquals("B", read(new File(target, "b.txt")));
		assertFalse(a.exists());
		assertFalse(b.exists());
	}

	@Test
	public void copyFolderIntoItself() throws Exception {
		File dir = file("dir/sub/a.txt", "A").getParentFile().getParentFile();
		tasks.moveItems(Collections.singletonList(new FilePath(dir)),
				new FilePath(new File(dir, "sub")), null, true, listener);
		idleUntil(finished);

		assertFalse(success);
		assertEquals("Cannot copy the folder dir into itself.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rootShell() throws Exception {
		idleUntil(new Condition() {
			@Override
			public boolean holds() {
				return PreferenceManager.getDefaultSharedPreferences(activity).contains("root_detected");
			}
		});
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("root_detected", false));
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("use_root_shell", true).commit();
		assertNotNull(tasks.getRootShell());
		assertEquals(new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu\\d+")).length,
				tasks.getCpuCount());

		// a storage root the app can't write to itself: FileItem works through the shell there
		synchronized (tasks) {
			tasks.tempFileWritable = false;
			tasks.allowedPaths.add(new FilePath(folder.getRoot()));
		}
		tasks.createFolder(new FilePath(folder.getRoot()), "new", listener);
		idleUntil(finished);
		assertTrue(success);
		assertTrue(new File(folder.getRoot(), "new").isDirectory());

		File a = file("a.txt", "A");
		FileItem item = FileItem.fromFilePath(new FilePath(a), tasks.getRootShell());
		assertTrue(item.setAttributes(new UnixAttributes(0100640)));
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(a.toPath())));
		assertEquals(0100640, item.getAttributes().getBits());
		assertEquals("root", item.getOwner());
	}
}
