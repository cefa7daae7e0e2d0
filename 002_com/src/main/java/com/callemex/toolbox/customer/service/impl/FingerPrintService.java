/*
 * Collects a fingerprint from each attached USB device by reading a fixed JSON file under the
 * device root, and returns it Base64-encoded, keyed by device. getFingerPrint walks the list and
 * passes each non-null device to extractFingerPrinFromUsb. That method reads the file and, when
 * the text is non-blank, hands it to encodeFingerPrintToBase64 for storage. A null entry, a
 * missing or unreadable file, or blank content just leaves that device out of the map; only an
 * unexpected exception aborts the whole call.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.customer.service.IFingerPrintService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

@Singleton
public class FingerPrintService extends AbstractService implements IFingerPrintService {

	private static final String DIRECTORY_FINGERPRINT = "AllianceNDSMapConfig/AllianceNDSMapConfig.json";

	@Inject
	public FingerPrintService( ILogBackendService logBackendService) {
		super();
		this.logBackendService = logBackendService;
	}

	@Override
	public Map<USBStorageDevice, String> getFingerPrint(List<USBStorageDevice> rootDirectories) throws TechnicalException {
		logger.info("Init search fingerPrint on USB, nb usb : {}", rootDirectories.size());
		Map<USBStorageDevice, String> map = new HashMap<>();

		try {
			for (USBStorageDevice uSBStorageDevice : rootDirectories) {

				if (uSBStorageDevice != null) {
					// An IOException for one device is handled inside this call, so the loop moves
					// on to the next device.
					extractFingerPrinFromUsb(map, uSBStorageDevice);
				} else {
					logger.error("USB device is corrupted or bad configured");
				}
			}
		} catch (Exception e) {
			String logMsg ="Global Exception when searching fingerPrint on USB : " + e.getMessage();
			logger.error(logMsg);
			// Any other exception, such as a null root directory, stops the scan and discards the
			// entries gathered so far.
			throw new TechnicalException(4, e);
		}

		return map;
	}

	private void extractFingerPrinFromUsb(Map<USBStorageDevice, String> map, USBStorageDevice uSBStorageDevice) {
		logger.info("USB  root directory : {} ", uSBStorageDevice.getRootDirectory());
		// Builds <root>/AllianceNDSMapConfig/AllianceNDSMapConfig.json; FilenameUtils later splits
		// this path only to rebuild the same File.
		String fileName = uSBStorageDevice.getRootDirectory().getAbsolutePath().concat(File.separator)
				.concat(DIRECTORY_FINGERPRINT);
		StringBuilder stringBuilder = new StringBuilder();
		logger.info("FileName search : {}", fileName);

		// A missing file makes the Scanner constructor throw FileNotFoundException, which lands in
		// the IOException handler below.
		try (Scanner scanner = new Scanner(new File(FilenameUtils.getFullPath(fileName),FilenameUtils.getName(fileName)))){
			while (scanner.hasNext()) {
				// Lines are joined with no separator, so lines '{' and '"a":1}' yield '{"a":1}'.
				// hasNext stops once only whitespace remains, which drops trailing blank lines.
				stringBuilder.append(scanner.nextLine());
			}

			String fingerPrint = stringBuilder.toString();
			logger.debug("FingerPrint found : {} on device : {}", fingerPrint, uSBStorageDevice.getDeviceName());

			if (StringUtils.isNotBlank(fingerPrint)) {
				encodeFingerPrintToBase64(map, uSBStorageDevice, fingerPrint);
			}
		} catch (IOException e) {
			logger.error("IOException when search finger pring : ", e);
			String logDescription ="IOException when search fingerprint " + e.getMessage();
			this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription,
					TbxLogEventTypeEnum.UPDATE_LIST, "toolbox.technical.exception",
					TbxComTagEnum.TBX_BFF,
					"FingerPrintService.extractFingerPrinFromUsb"
					);
		}
		
	}

	private void encodeFingerPrintToBase64(Map<USBStorageDevice, String> map, USBStorageDevice uSBStorageDevice,
			String fingerPrint) {
		// Encodes the joined text's UTF-8 bytes; putting a second entry for an equal device key
		// replaces the earlier value.
		String fingerPrint64 = Base64.getEncoder().encodeToString(fingerPrint.getBytes(StandardCharsets.UTF_8));
		logger.debug("fingerPrint64 found : {} on device : {}", fingerPrint64, uSBStorageDevice.getDeviceName());
		map.put(uSBStorageDevice, fingerPrint64);
		
	}

}
