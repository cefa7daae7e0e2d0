/*
 * Refreshes a progress object on each call: it sets the overall progress value from the processed
 * share of the current step, then builds a localized message with the remaining time and the
 * processed and total sizes. Speeds measured on earlier calls feed the time estimate, so the call
 * sequence on the same object matters.
 */
package com.callemex.toolbox.dealer.utils;

import com.callemex.toolbox.dealer.constants.FileSizeUnits;
import com.callemex.toolbox.dealer.model.FileSize;
import com.callemex.toolbox.dealer.model.ProcessProgression;

import java.text.MessageFormat;
import java.util.Properties;

public class ProcessProgressionUtils {

  private ProcessProgressionUtils() {

    throw new IllegalAccessError("Utility class");
  }

  /**
   * Update the bound object progression, including display message
   * 
   * @param taskProgression ProgressionTask
   * @param messageProperties Message properties
   */
  public static void updateProcessProgression(ProcessProgression taskProgression, Properties messageProperties) {

    // The division is done in doubles, so a total size of 0 gives Infinity or NaN rather than an
    // exception.
    double newRatio = ((double) taskProgression.getProcessedSize() / taskProgression.getTotalSize());
    // The step's share is scaled into the step's slice of the overall progress; for example, with
    // 50 of 200 processed, a step ratio of 0.4 and 0.2 done before, the value is 0.25 × 0.4 + 0.2
    // = 0.3.
    taskProgression.getGlobalProgression().setValue(newRatio * taskProgression.getRatio() + taskProgression.getPreviousStepRatio());

    // Calculate value to display
    FileSize humanReadbleProcessedSize = FileSizeUtils.getHumanReadableValue(Math.min(taskProgression.getProcessedSize(), taskProgression.getTotalSize()), //
        FileSizeUnits.B);

    double progressToDisplayStart = humanReadbleProcessedSize.getValue();
    String progressUnit = humanReadbleProcessedSize.getUnit().getLabel();

    FileSize humanReadableTotalSize = FileSizeUtils.getHumanReadableValue(taskProgression.getTotalSize(), FileSizeUnits.B);
    double progressToDisplayTotal = humanReadableTotalSize.getValue();

    // Processed sizes in B, KB or MB are cut to whole numbers, for example 1.57 MB shows as 1,
    // while GB keeps its two decimals.
    switch (humanReadbleProcessedSize.getUnit()) {
      case B:
      case KB:
      case MB:
        progressToDisplayStart = (long) progressToDisplayStart;
        break;
      default:
        break;
    }
    // Countdown time
    String unit;
    long estimatedTime;
    long endTime = System.currentTimeMillis();
    // Current speed for the part copied and average speed
    double currentSpeed = TimeEstimationUtils.getSpeedAsSeconds(taskProgression.getProcessedSize(), taskProgression.getStartTime(), endTime);
    double averageSpeed;
    // On the first call there is no history yet, so the current speed also stands in as the
    // average.
    if (taskProgression.getListOfSpeeds().isEmpty()) {
      averageSpeed = currentSpeed;
    } else {
      averageSpeed = TimeEstimationUtils.getSpeedAverage(taskProgression.getListOfSpeeds());
    }

    // Estimate the remaining time
    estimatedTime = TimeEstimationUtils.calculateEstimatedTime(taskProgression.getTotalSize(), //
        taskProgression.getProcessedSize(), //
        currentSpeed, //
        averageSpeed);

    String formattedMessage;
    // When both speeds are 0, for example on a first call with no elapsed time, the remaining size
    // divided by 0.0 is Infinity, and the cast to long makes it Long.MAX_VALUE, so this branch
    // shows the waiting label instead of a countdown.
    if (estimatedTime > 59940) { // 999min
      // Set download will start in
      formattedMessage = messageProperties.getProperty("labels.download.will.start");
      taskProgression.getProcessProgressionMessage().setValue(formattedMessage);
    } else {
      // The estimate turns negative once the processed size passes the total, so it is clamped to
      // 0.
      estimatedTime = Math.max(0, estimatedTime);
      // Calculate remaining time for the display
      if (estimatedTime > 120) {
        unit = messageProperties.getProperty("labels.common.time.minutes");
        // Integer division gives whole minutes, for example 150 s becomes 2 min.
        estimatedTime = estimatedTime / 60;
      } else {
        unit = messageProperties.getProperty("labels.common.time.seconds");
      }
      String processedUnitLabel = messageProperties.getProperty(progressUnit);
      String totalUnitLabel = messageProperties.getProperty(humanReadableTotalSize.getUnit().getLabel());
      // Property texts are joined in before MessageFormat runs, so any apostrophe or brace in them
      // is read as MessageFormat syntax.
      formattedMessage = messageProperties.getProperty(taskProgression.getProcessName())
          + " : {0} {1} "
          + messageProperties.getProperty("labels.common.time.left")
          + " ({2}"
          + processedUnitLabel
          + " / {3}"
          + totalUnitLabel
          + ")";
      taskProgression.getProcessProgressionMessage().setValue(MessageFormat.format(
          formattedMessage,
          estimatedTime,
          unit,
          NumberUtils.formatDecimalNumberToMaxDigit(progressToDisplayStart, 3),
          NumberUtils.formatDecimalNumberToMaxDigit(progressToDisplayTotal, 3)));
    }
    // This call's speed is added only after the estimate, so the average always covers earlier
    // calls only, and the list grows by one entry on each call.
    taskProgression.getListOfSpeeds().add(currentSpeed);
  }
}
