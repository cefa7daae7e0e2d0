/*
 * Wraps JNA's Advapi32Util to write, delete and read string values in the Windows registry,
 * logging failures rather than throwing most of them. Writes and deletes return nothing, so
 * callers cannot tell whether they took effect, while reads fall back to a default supplied by the
 * caller.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IRegistryService;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import javax.inject.Singleton;

@Singleton
public class RegistryService extends AbstractService implements IRegistryService {

	@Override
	public void createRegistryKey(WinReg.HKEY hkey, String registryPath, String registryKey, String registryValue) {
		logger.debug("Creating {} registry key at following path : {}", hkey, registryPath);
		// Only IllegalArgumentException and LinkageError are caught, so a Win32Exception from the
		// registry call reaches the caller.
		try {
			// update windows registry
			Advapi32Util.registrySetStringValue(hkey, registryPath, registryKey, registryValue);
		} catch (IllegalArgumentException | LinkageError e) {
			logger.error("Unable to write to windows registry", e);
		}
	}

	@Override
	public void deleteRegistryKey(WinReg.HKEY hkey, String registryPath, String registryKey) {
		try {
			logger.debug("Removing {} registry key at following path {}/{}", registryKey, hkey, registryPath);
			Advapi32Util.registryDeleteValue(hkey, registryPath, registryKey);
		} catch (IllegalArgumentException | LinkageError e) {
			logger.error("Error when updating Windows registry", e);
		} catch (Win32Exception e) {
			logger.debug("Startup registry key is missing. Not need to delete", e);
		}
	}

	@Override
	public String readRegistryKey(WinReg.HKEY hkey, String registryPath, String registryKey, String defaultValueIfNull) {
		try {
			logger.debug("reading {} registry key at following path {}/{}", registryKey, hkey, registryPath);
			return Advapi32Util.registryGetStringValue(hkey, registryPath, registryKey);
		} catch (Exception | LinkageError e) {
			logger.debug("Unable to read registry key at specified path.", e);
			logger.warn("unable to retrieve region settings from system. Using default value {}", defaultValueIfNull);
			return defaultValueIfNull;
		}
	}
}
