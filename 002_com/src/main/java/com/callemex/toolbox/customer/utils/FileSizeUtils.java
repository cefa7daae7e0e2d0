package com.callemex.toolbox.customer.utils;

import com.callemex.toolbox.customer.constants.FileSizeUnits;
import com.callemex.toolbox.customer.model.FileSize;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FileSizeUtils {

	private FileSizeUtils() {
	}

	/**
	 * Convert the value according to the expected unit. 
	 * 
	 * Note that this method is not scale safe. 
	 * 
	 * @param value
	 * @param srcUnit
	 * @param destUnit
	 * @return converted value
	 */
	public static double convertValue(double value, FileSizeUnits srcUnit, FileSizeUnits destUnit) {
		// Multiplies before dividing, e.g. 2 MB to KB is 2 * MB value / KB value, so precision
		// depends on the unit magnitudes.
		return (double)(value * srcUnit.getValue()) / destUnit.getValue();
	}
	
	/**
	 * Generate human readable value (as following : 12,34Kb)
	 * 
	 * @param value
	 * @param srcUnit
	 * @return the filesize object
	 */
	public static FileSize getHumanReadableValue(double value, FileSizeUnits srcUnit) {
		FileSize result = new FileSize(value, srcUnit);
				
		// the value upper than 1000 switch to the greater unit, up to GB
		while(result.getValue() >= 1000 && result.getUnit() != FileSizeUnits.GB) {
			BigDecimal decimal = BigDecimal.valueOf(result.getValue() / 1024).setScale(2, RoundingMode.HALF_UP);
			result.setValue(decimal.doubleValue());
			result.setUnit(getNextUnit(result.getUnit()));
		}
		
		return result;
	}

	private static FileSizeUnits getNextUnit(FileSizeUnits unit) {
		switch (unit) {
		case B:
			return FileSizeUnits.KB;
		case KB:
			return FileSizeUnits.MB;
		case MB:
			return FileSizeUnits.GB;
		// GB is the ceiling, so it maps to itself.
		case GB:
			return FileSizeUnits.GB;
		default:
			return FileSizeUnits.B;
		}
	}
}
