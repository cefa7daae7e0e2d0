package com.callemex.toolbox.customer.utils;

import java.util.List;

public class TimeEstimationUtils {

	private static final double SMOOTH_FACTOR = 0.5;

	private TimeEstimationUtils() {
		throw new IllegalAccessError("Utility class");
	}

	public static long calculateEstimatedTime(long totalSize, long processedSize, double currentSpeed, double previousAverageSpeed) {
		// Equal-weight blend of current and previous average speed, e.g. 100 and 60 give 80. A
		// zero result divides to Infinity, which the long cast clamps to Long.MAX_VALUE.
		double avgSpeed = (SMOOTH_FACTOR * currentSpeed + SMOOTH_FACTOR * previousAverageSpeed);

		return (long) ((totalSize - processedSize) / avgSpeed);
	}

	public static double getSpeedAsSeconds(long processedSize, long startTime, long endTime) {
		// Uses the millisecond difference as fractional seconds, so 1999 ms to 2001 ms
		// counts as 0.002 s. Equal timestamps give no measurable speed, so 0 is returned rather
		// than Infinity or NaN.
		double elapsedSeconds = (endTime - startTime) / 1000.0;
		if (elapsedSeconds == 0.0) {
			return 0.0;
		}
		return (double) processedSize / elapsedSeconds;
	}

	public static double getSpeedAverage(List<Double> listOfSpeeds) {
		// An empty list averages to 0.0.
		return listOfSpeeds.stream().mapToDouble(val -> val).average().orElse(0.0);
	}
}
