package com.callemex.toolbox.customer.model;

import com.callemex.toolbox.customer.constants.FileSizeUnits;

/**
 * A size given as a value and its unit, e.g. 12.34 MB.
 *
 */
public class FileSize {

	private double value;

	private FileSizeUnits unit;

	/**
	 * Creates a size.
	 *
	 * @param value the value in the given unit
	 * @param unit  the unit
	 */
	public FileSize(double value, FileSizeUnits unit) {
		this.value = value;
		this.unit = unit;
	}

	/**
	 * @return the value
	 */
	public double getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(double value) {
		this.value = value;
	}

	/**
	 * @return the unit
	 */
	public FileSizeUnits getUnit() {
		return unit;
	}

	/**
	 * @param unit the unit to set
	 */
	public void setUnit(FileSizeUnits unit) {
		// Changing the unit does not convert the value; set both together.
		this.unit = unit;
	}
}
