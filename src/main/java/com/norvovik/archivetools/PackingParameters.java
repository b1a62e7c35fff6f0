/*
 * Bundles what save needs besides the items: the temporary folder, the memory budget, and optional
 * packing and unpacking callback providers. Public code builds it through Builder, and the built
 * object copies the Builder's fields, so later Builder changes don't affect it.
 */
package com.norvovik.archivetools;

import java.io.File;

import com.norvovik.archivetools.ArchiveFile.PackingCallbackProvider;
import com.norvovik.archivetools.ArchiveFile.UnpackingCallbackProvider;

/**
 * Settings for {@link ArchiveFile#save(File, PackingParameters)}: the folder for temporary files,
 * the memory the packers may use and the progress callbacks.
 */
public class PackingParameters {

	/**
	 * Folder for temporary files
	 */
	final File file;
	final long availableMemory;
	final PackingCallbackProvider callbackProvider;
	final UnpackingCallbackProvider unpackCallbackProvider;

	PackingParameters(Builder builder) {
		file = builder.file;
		availableMemory = builder.availableMemory;
		callbackProvider = builder.callbackProvider;
		unpackCallbackProvider = builder.unpackCallbackProvider;
	}

	public static class Builder {
		File file;
		long availableMemory;
		PackingCallbackProvider callbackProvider;
		UnpackingCallbackProvider unpackCallbackProvider;

		/**
		 * Both callback providers stay null unless they are set.
		 */
		public Builder(File tempDirectory, long availableMemory) {
			this.file = tempDirectory;
			this.availableMemory = availableMemory;
		}

		/**
		 * Starts from existing parameters, callbacks included, so callbacks can be replaced while
		 * the folder and memory budget carry over.
		 */
		Builder(PackingParameters params) {
			this(params.file, params.availableMemory);
			callbackProvider = params.callbackProvider;
			unpackCallbackProvider = params.unpackCallbackProvider;
		}

		public Builder setPackingCallbackProvider(PackingCallbackProvider callbackProvider) {
			this.callbackProvider = callbackProvider;
			return this;
		}

		public Builder setUnpackingCallbackProvider(
				UnpackingCallbackProvider unpackCallbackProvider) {
			this.unpackCallbackProvider = unpackCallbackProvider;
			return this;
		}

		public PackingParameters build() {
			return new PackingParameters(this);
		}
	}
}
