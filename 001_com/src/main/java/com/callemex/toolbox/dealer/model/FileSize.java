package com.callemex.toolbox.dealer.model;

import com.callemex.toolbox.dealer.constants.FileSizeUnits;

/**
 * A size: a value in a unit.
 */
public class FileSize {

	private double value;

	private FileSizeUnits unit;

	public FileSize(long value, FileSizeUnits unit) {
		// The long widens to double; above 2^53 the lowest digits may be lost.
		this.value = value;
		this.unit = unit;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public FileSizeUnits getUnit() {
		return unit;
	}

	public void setUnit(FileSizeUnits unit) {
		this.unit = unit;
	}
}
