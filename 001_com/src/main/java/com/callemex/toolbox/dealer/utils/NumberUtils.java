package com.callemex.toolbox.dealer.utils;

import java.text.DecimalFormat;

public class NumberUtils {
    private NumberUtils() throws IllegalAccessException{
        throw new IllegalAccessException("Utils class");
    }

    /**
     * Format a decimal number to a number of digits
     * <p>
     * If the number of digits is superior to maxDigits, it will not apply any other operation
     * 
     * @param value The number to format
     * @param maxDigits The maximum digits
     * @return The formatted number
     */
    public static String formatDecimalNumberToMaxDigit(double value, int maxDigits) {
        // Calculate the number to format in order to ignore the decimal digits (the pattern ####.000 will not work correctly)
        long integerPart = Math.round(value);
        // Counts the integer digits after rounding, so 999.6 counts as 4 digits (1000).
        int numberOfDigitsInDozenPart = String.valueOf(integerPart).length();

        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= numberOfDigitsInDozenPart; i++) {
            sb.append("#");
        }
        // For example, 12.345 with maxDigits 3 gives the pattern "##.0" and the output "12.3".
        // When the integer part already uses maxDigits or more, no decimals are shown.
        int remainingDigitsForDecimalPart = maxDigits - numberOfDigitsInDozenPart;
        // If there place for decimal
        if (remainingDigitsForDecimalPart > 0) {
            sb.append(".");
            for (int i = 1; i <= (remainingDigitsForDecimalPart); i++) {
                sb.append("0");
            }
        }

        String decimalFormat = sb.toString();
        DecimalFormat format = new DecimalFormat(decimalFormat);

        return format.format(value);
    }
}
