package com.callemex.toolbox.dealer.utils;

import java.util.List;

public class TimeEstimationUtils {
    /**
     * Use the smooth factor in order to calculate the average over time
     */
    private static final double SMOOTH_FACTOR = 0.5;

    private TimeEstimationUtils() {

        throw new IllegalAccessError("Utility class");
    }

    /**
     * Calculate estimated time between start time and end time
     *
     * @param totalSize file size
     * @param processedSize processed value
     * @param currentSpeed current download speed
     * @param previousAverageSpeed processed speed
     * @return estimated time between start time and end time
     */
    public static long calculateEstimatedTime(long totalSize, long processedSize, double currentSpeed, double previousAverageSpeed) {

        // With a factor of 0.5 this is the mean of the two speeds. For example, speeds of 10 and
        // 20 give 15, and 300 remaining then gives 20 s.
        double avgSpeed = SMOOTH_FACTOR * currentSpeed + (1.0 - SMOOTH_FACTOR) * previousAverageSpeed;
        return (long) ((totalSize - processedSize) / avgSpeed);
    }

    /**
     * Calculate speed between start time and end time
     *
     * @param processedSize processed value
     * @param startTime start time
     * @param endTime end time
     * @return speed calculation between start time and end time
     */
    public static double getSpeedAsSeconds(long processedSize, long startTime, long endTime) {

        // The elapsed time is taken in milliseconds and converted to fractional seconds. When no
        // time has elapsed the speed cannot be measured, so 0 is returned rather than Infinity or NaN.
        double elapsedSeconds = (endTime - startTime) / 1000.0;
        if (elapsedSeconds == 0.0) {
            return 0.0;
        }
        return (double) processedSize / elapsedSeconds;
    }

    /**
     * Get speed list average
     *
     * @param listOfSpeeds List of donwload speed
     * @return speed list average
     */
    public static double getSpeedAverage(List<Double> listOfSpeeds) {

        // An empty list averages to 0.0.
        return listOfSpeeds.stream().mapToDouble(val -> val).average().orElse(0.0);
    }
}
