package com.norvovik.archivetools;

/**
 * An exception thrown when a feature is not supported by an archive format.
 */
public class UnsupportedFormatException extends ArchiveException {

	private final Feature feature;
	private final String detail;

	/**
	 * Construct an exception for a feature not supported in the archive format.
	 * 
	 * @param feature the unsupported feature
	 */
	public UnsupportedFormatException(Feature feature) {
		this(feature, null);
	}

	/**
	 * Construct an exception for a feature not supported in the archive format.
	 * 
	 * @param feature the unsupported feature
	 * @param detail a short String describing why this feature is not supported
	 */
	public UnsupportedFormatException(Feature feature,
			String detail) {
		// Gives "<description> <detail> not supported", or "<description> not supported" when
		// detail is null.
		super(feature.getDescription() + (detail == null ? "" : " " + detail)
				+ " not supported");
		this.feature = feature;
		this.detail = detail;
	}

	/**
	 * Gets the unsupported feature.
	 * 
	 * @return the feature
	 */
	public Feature getFeature() {
		return feature;
	}

	/**
	 * Gets the detail of this exception.
	 * 
	 * @return the detail
	 */
	public String getDetail() {
		return detail;
	}

	public interface Feature {

		/**
		 * Used as the start of the exception message, with " not supported" appended after it.
		 */
		public abstract String getDescription();
	}
}
