package com.callemex.toolbox.dealer.utils;

import com.callemex.toolbox.dealer.constants.FileSizeUnits;
import com.callemex.toolbox.dealer.model.FileSize;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FileSizeUtils {

  private FileSizeUtils() {
  }

  /**
   * Uses long arithmetic and multiplies before dividing, so the result is truncated toward zero
   * rather than rounded.
   */
  public static long convertValue(long value, FileSizeUnits srcUnit, FileSizeUnits destUnit) {
    return value * srcUnit.getValue() / destUnit.getValue();
  }

  public static FileSize getHumanReadableValue(long value, FileSizeUnits srcUnit) {
    FileSize result = new FileSize(value, srcUnit);
    // Divides by 1024 and moves up one unit while the value is at least 1024 and the unit is below
    // GB, rounding to 2 decimals. For example, 1536 B becomes 1.5 KB.
    while (result.getValue() >= 1024 && result.getUnit() != FileSizeUnits.GB) {
      BigDecimal decimal = BigDecimal.valueOf((double) result.getValue() / 1024).setScale(2, RoundingMode.HALF_UP);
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
      // GB is the largest unit, so it maps to itself.
      case GB:
        return FileSizeUnits.GB;
      default:
        return FileSizeUnits.B;
    }
  }
}
