/*
 * Extends Robolectric's runner only in how the class loader for each test method is configured;
 * the rest behaves as in the base runner, and a test class opts in by naming this runner in
 * @RunWith.
 */
package com.norvovik.powergrasp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Leaves the archive engine to the JVM's class loader, so its JNI library (libcoders) is bound
 * once per JVM whatever the sandbox; app tests that reach the native coders run with it. The
 * engine's class named on its own keeps these sandboxes apart from the others, which Robolectric
 * tells apart by classes, not packages.
 */
public class SharedJniRunner extends RobolectricTestRunner {
	public SharedJniRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the base configuration for this method, so its other settings stay and only
		// the two exclusions are added.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.norvovik.archivetools")
				.doNotAcquireClass("com.norvovik.archivetools.ArchiveFile")
				.build();
	}
}
