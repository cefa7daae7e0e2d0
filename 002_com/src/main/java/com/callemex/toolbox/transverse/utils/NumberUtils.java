/*
 * Formats a double as text with about maxDigits digits: the rounded integer part takes its places
 * first, and any remaining places become fixed decimals.
 */
package com.callemex.toolbox.transverse.utils;

import java.text.DecimalFormat;

public class NumberUtils {

	private NumberUtils() throws IllegalAccessException {
		throw new IllegalAccessException("Utils class");
	}

	public static String formatDecimalNumberToMaxDigit(double value, int maxDigits) {

		// Formatting the value to String, for cases exceeding
		// maxDigit, isZero, isTooSmallInteger
		if (Double.compare(value, 0.0) == 0 || (((String.valueOf(value).length() - 1) <= maxDigits)&&(Math.round(value) == 0))) {
			// Zero, or a value that rounds to 0 and whose text form is short enough, prints as
			// "0": 0.2 with maxDigits 5 gives "0".
			return "0";
		}
		

		long integerPart = Math.round(value);
		int numberOfDigitsInDozenPart = String.valueOf(integerPart).length();

		final StringBuilder sb = new StringBuilder();

		sb.append("#".repeat(numberOfDigitsInDozenPart));

		// Example: 3.14159 with maxDigits 3 builds "#.00" and prints "3.14"; when the integer part
		// fills every digit, no decimal point is added.
		int remainingDigitsForDecimalPart = maxDigits - numberOfDigitsInDozenPart;
		if (remainingDigitsForDecimalPart > 0) {
			sb.append(".");
			sb.append("0".repeat(remainingDigitsForDecimalPart));
		}
		String decimalFormat = sb.toString();
		DecimalFormat format = new DecimalFormat(decimalFormat);
		return format.format(value);

	}
}
