/*
 * Recomputes a ProcessProgression after each processed chunk. It sets the global progress value as
 * this step's share added to the earlier steps' share, formats the processed and total sizes,
 * estimates the remaining time and writes a localized status message. Each full update appends the
 * current speed to the progression's speed list, so every call feeds the average used by the next
 * one. A lighter variant only writes an English time-left message from two given times.
 */
package com.callemex.toolbox.customer.utils;

import com.callemex.toolbox.customer.constants.FileSizeUnits;
import com.callemex.toolbox.customer.model.FileSize;
import com.callemex.toolbox.customer.model.ProcessProgression;
import com.callemex.toolbox.transverse.utils.NumberUtils;

import java.text.MessageFormat;
import java.util.Properties;

public class ProcessProgressionUtils {
	private ProcessProgressionUtils() {
		throw new IllegalAccessError("Utility class");
	}

	/**
	 * Update process progression Calculate the remaining time for the extraction
	 * process
	 * 
	 * @param taskProgression
	 */
	public static void updateProcessProgression(ProcessProgression taskProgression, Properties messageProperties) {

		// The ratio is capped at 1, so overshooting the total never pushes the bar past this
		// step's share. Example: step ratio 0.5, previous steps 0.25 and half processed give 0.5 ×
		// 0.5 + 0.25 = 0.5.
		double newRatio = Math.min(taskProgression.getProcessedSize() / taskProgression.getTotalSize(), 1);

		taskProgression.getGlobalProgression()
				.setValue((newRatio * taskProgression.getRatio()) + taskProgression.getPreviousStepRatio());

		FileSize humanReadbleProcessedSize = FileSizeUtils.getHumanReadableValue(taskProgression.getProcessedSize(),
				FileSizeUnits.B);
		double progressToDisplayStart = humanReadbleProcessedSize.getValue();
		String progressUnit = humanReadbleProcessedSize.getUnit().getLabel();

		FileSize humanReadableTotalSize = FileSizeUtils.getHumanReadableValue((long) taskProgression.getTotalSize(),
				FileSizeUnits.B);
		double progressToDisplayTotal = humanReadableTotalSize.getValue();

		// Processed sizes in B, KB or MB are truncated to whole numbers, e.g. 512.37 MB shows as
		// 512. Only GB keeps decimals.
		switch (humanReadbleProcessedSize.getUnit()) {
		case B:
		case KB:
		case MB:
			progressToDisplayStart = (long) progressToDisplayStart;
			break;
		default:
			break;
		}

		// calculation for the remining time
		long endTime = System.currentTimeMillis();
		// calculate the remaining time
		double currentSpeed = TimeEstimationUtils.getSpeedAsSeconds(taskProgression.getProcessedSize(),
				taskProgression.getStartTime(), endTime);
		double averageSpeed = 0.0;

		// On the first call the list is empty, so the current speed stands in for the average.
		if (taskProgression.getListOfSpeeds().isEmpty()) {
			averageSpeed = currentSpeed;
		} else {
			averageSpeed = TimeEstimationUtils.getSpeedAverage(taskProgression.getListOfSpeeds());
		}
		long estimatedTime = Math.max(TimeEstimationUtils.calculateEstimatedTime((long) taskProgression.getTotalSize(),
				taskProgression.getProcessedSize(), currentSpeed, averageSpeed), 0l);

		// Estimates above 59940 replace the countdown with the "labels.download.will.start" text
		// and skip the size figures.
		if (estimatedTime > 59940L) {

			String formattedMessage = messageProperties.getProperty("labels.download.will.start");

			taskProgression.getProcessProgressionMessage().setValue(formattedMessage);

		} else {
			String unit;
			// Above 120 seconds the value is shown in minutes with integer division, e.g. 150
			// becomes 2 minutes, while exactly 120 stays as 120 seconds.
			if (estimatedTime > 120) {
				unit = messageProperties.getProperty("labels.common.time.minutes");
				estimatedTime = estimatedTime / 60;
			} else {
				unit = messageProperties.getProperty("labels.common.time.seconds");
			}

			String processedUnitLabel = messageProperties.getProperty(progressUnit);
			String totalUnitLabel = messageProperties.getProperty(humanReadableTotalSize.getUnit().getLabel());

			String formattedMessage = messageProperties.getProperty(taskProgression.getProcessName()) + " : {0} {1} "
					+ messageProperties.getProperty("labels.common.time.left") + " ({2}" + processedUnitLabel + " / {3}"
					+ totalUnitLabel + ")";

			taskProgression.getProcessProgressionMessage().setValue(MessageFormat.format(formattedMessage,
					estimatedTime, unit, NumberUtils.formatDecimalNumberToMaxDigit(progressToDisplayStart, 3),
					NumberUtils.formatDecimalNumberToMaxDigit(progressToDisplayTotal, 3)));

		}

		// update avg speed list
		taskProgression.getListOfSpeeds().add(currentSpeed);
	}
	
	/**
	 * Update process progression only with time left
	 * 
	 * @param taskProgression
	 */
	public static void updateProcessProgressionTimeOnly(ProcessProgression taskProgression, long elapsedTime,
			long endTime, String processName) {

		// calculation for the remining time
		long remainingTime = endTime - elapsedTime;
		
		String unit;
		// Same 120 threshold as the full update, but the unit words and "left" are fixed English
		// text, not looked up in properties. Example: 300 − 60 = 240 gives "4 minutes".
		if (remainingTime > 120) {
			unit = "minutes";
			remainingTime = remainingTime / 60;
		} else {
			unit = "seconds";
		}

		String formattedMessage = processName + " : {0} {1} " + "left";

		taskProgression.getProcessProgressionMessage().setValue(MessageFormat.format(formattedMessage,
				remainingTime, unit));
	}

}
