/*
 * Contract for reading, creating and deleting Windows registry values under a JNA WinReg hive, by
 * key path and value name.
 */
package com.callemex.toolbox.dealer.service;

import com.sun.jna.platform.win32.WinReg;

public interface IRegistryService {

  /**
   * defaultValue is what the caller gets when the value cannot be read.
   */
  String readRegistryKey(WinReg.HKEY hive, String keyPath, String keyName, String defaultValue);


  void createRegistryKey(WinReg.HKEY hive, String keyPath, String keyName, String readRegistryKey);

  public void deleteRegistryKey(WinReg.HKEY hive, String keyPath, String keyName);
}
