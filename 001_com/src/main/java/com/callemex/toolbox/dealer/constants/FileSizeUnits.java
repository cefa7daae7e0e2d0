package com.callemex.toolbox.dealer.constants;

/**
 * The enum File size units.
 *
 * @param value the value
 * @param label the label
 */
public enum FileSizeUnits {
	
	/** The B. */
	B(1, "labels.common.file.size.b"), 
	
	/** The kb. */
	KB(1024, "labels.common.file.size.kb"), 
	
	/** The mb. */
	MB(1024 * 1024, "labels.common.file.size.mb"), 
	
	/** The gb. */
	GB(1024 * 1024 * 1024, "labels.common.file.size.gb");

	/** The value. */
	private final long value;
	
	/** The label. */
	private final String label;

	/**
	 * Instantiates a new file size units.
	 *
	 * @param value the value
	 * @param label the label
	 */
	FileSizeUnits(final long value, final String label) {
		// GB is 1024^3 = 1073741824, which still fits in an int before it is widened to long; a TB
		// entry written the same way would overflow the int product.
		this.value = value;
		this.label = label;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public long getValue() {
		return value;
	}

	/**
	 * Gets the label.
	 *
	 * @return the label
	 */
	public String getLabel() {
		// Returns a message key, not display text; it must be resolved through the message
		// properties.
		return label;
	}
}
