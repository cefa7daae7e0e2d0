/*
 * Walks the release tree of a parsed XML model, from devices to modules to submodules to flash
 * items, and derives two results from it: the summed size of the distinct flash-item files, and a
 * map from each item's file under a USB device's root to its checksum value. Both public methods
 * visit the same four levels in the same order. The class keeps no state, and its constructor
 * throws, so only the static methods are used.
 */
package com.callemex.toolbox.dealer.utils;

import com.callemex.toolbox.dealer.model.xml.bosch.BoschDeviceModelXml;
import com.callemex.toolbox.dealer.model.xml.bosch.BoschFlashItemModelXml;
import com.callemex.toolbox.dealer.model.xml.bosch.BoschModelXml;
import com.callemex.toolbox.dealer.model.xml.bosch.BoschModuleModelXml;
import com.callemex.toolbox.dealer.model.xml.bosch.BoschSubmoduleModelXml;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

public class IviUpdatesUtils {
  
  private IviUpdatesUtils() {
    
    // Throwing here means that even reflective construction fails.
    throw new UnsupportedOperationException();
  }
  
  /**
   * Each file name counts only once, even when several submodules list it; for example, items a
   * (10) and b (5) in one submodule and a again in another give 15, not 25.
   */
  public static long getTotalSizeToCheck(BoschModelXml boschXml) {
    
    long totalSize = 0L;
    Set<String> names = new HashSet<>();
    for (BoschDeviceModelXml boschDeviceModelXml : boschXml.getRelease().getListOfDevices()) {
      for (BoschModuleModelXml boschModuleModelXml : boschDeviceModelXml.getListOfModule()) {
        for (BoschSubmoduleModelXml boschSubmoduleModelXml : boschModuleModelXml.getListOfSubModules()) {
          for (BoschFlashItemModelXml boschFlashItemModelXml : boschSubmoduleModelXml.getFlashItems().getListOfFlashItem()) {
            // The size of the first item seen with a given name is used, and later duplicates are
            // skipped whatever size they declare.
            if (!names.contains(boschFlashItemModelXml.getFilename())) {
              totalSize += boschFlashItemModelXml.getChecksumData().getSize();
              names.add(boschFlashItemModelXml.getFilename());
            }
          }
        }
      }
    }
    
    return totalSize;
  }
  
  /**
   * Keys are File objects built from the device root and the item's file name, so an item listed
   * twice keeps only the checksum of the last one visited.
   */
  public static Map<File, String> getListOfFilesToCheckFromBoschXml(USBStorageDevice usbDevice, BoschModelXml boschXml) {
    
    Map<File, String> result = new HashMap<>();
    
    for (BoschDeviceModelXml boschDeviceModelXml : boschXml.getRelease().getListOfDevices()) {
      for (BoschModuleModelXml boschModuleModelXml : boschDeviceModelXml.getListOfModule()) {
        for (BoschSubmoduleModelXml boschSubmoduleModelXml : boschModuleModelXml.getListOfSubModules()) {
          putChecksumOfFile(usbDevice, result, boschSubmoduleModelXml);
        }
      }
    }
    
    return result;
  }
  
  private static void putChecksumOfFile(USBStorageDevice usbDevice, Map<File, String> result, BoschSubmoduleModelXml boschSubmoduleModelXml) {
    for (BoschFlashItemModelXml boschFlashItemModelXml : boschSubmoduleModelXml.getFlashItems().getListOfFlashItem()) {
      // The last entry of the checksum value list is taken as the expected value; an empty list
      // makes the index -1, and List.get then throws IndexOutOfBoundsException.
      result.put(new File(usbDevice.getRootDirectory(), boschFlashItemModelXml.getFilename()), boschFlashItemModelXml.getChecksumData()
          .getChecksumValue()
          .get(boschFlashItemModelXml.getChecksumData().getChecksumValue().size() - 1));
    }
  }
}
