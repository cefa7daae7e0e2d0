package com.callemex.toolbox.dealer.utils;

import com.callemex.toolbox.dealer.constants.UpdatesType;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionEntity;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatesDownloadUtils {

	private static final Logger logger = LoggerFactory.getLogger(UpdatesDownloadUtils.class.getName());

	private static Properties config;

	private UpdatesDownloadUtils() {

		throw new UnsupportedOperationException();
	}

	/**
	 * Filter the given list and return a new list which only contain wanted type updates
	 * @param list	The list to be filtered
	 * @param updateTypeTab	The list of wanted update type
	 * @return	The filtered list
	 */
	public static List<UpdatesListDescriptionEntity> filterListByUpdateType(List<UpdatesListDescriptionEntity> list, UpdatesType... updateTypeTab) {
		
		// With no types requested, the same list instance is returned unfiltered.
		if (updateTypeTab == null || updateTypeTab.length == 0) {
			logger.debug("Requested update type tab is empty ! Return non filtered list");
			return list;
		}

		// A null or empty input is returned as given, so null stays null.
		if (list == null || list.isEmpty()) {
			logger.debug("List to filter is empty ! returning original list");
			return list;
		}

		// A set makes repeated types harmless and gives constant-time lookups.
		Set<UpdatesType> setOfUpdateType = new HashSet<>(Arrays.asList(updateTypeTab));
		List<UpdatesListDescriptionEntity> result = new ArrayList<>();

		for (UpdatesListDescriptionEntity entity : list) {
			if (setOfUpdateType.contains(entity.getUpdateType())) {
				result.add(entity);
			}
		}
		return result;
	}

	/**
	 * Will wait during the wait for time estimation initialization
	 * @throws ToolboxException
	 */
	public static void waitForTimeEstimationInitialization() throws ToolboxException {

		try {
			// The delay in milliseconds is read from config on every call.
			Thread.sleep(Long.valueOf(getConfig().getProperty("process.time.estimation.calculate.time.ms")));
		} catch (InterruptedException e) {
			logger.error("Interrupted thread : {}", e);
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	
	/**
	 * Check downloaded file according to it's type
	 * Rules are
	 * <ul>
	 * <li>MAP : must be ".tar" archive</li>
	 * <li>CCS2 : must be ".zip" archive</li>
	 * <li>IVI : must be ".iso" archive</li>
	 * <li>IVC : must be ".zip" archive</li>
	 * <li>OTS : must be ".zip" archive</li>
	 * </ul>

	 * @param updateType
	 * @param destFile
	 * @throws ToolboxException
	 */
	public static void checkDownloadedFile(UpdatesType updateType, File destFile) throws ToolboxException {

		boolean isValidDownloadedFile = false;
		String errorMessage = "";

		// Any other type leaves the file invalid with an empty message, so it always throws.
		switch (updateType) {
			case CCS2:
				isValidDownloadedFile = "ZIP".equalsIgnoreCase(FilenameUtils.getExtension(destFile.getAbsolutePath()));
				errorMessage = "screen.updateslist.download.filechecks.ccs2";
				break;
			case MAP:
				isValidDownloadedFile = "TAR".equalsIgnoreCase(FilenameUtils.getExtension(destFile.getAbsolutePath()));
				errorMessage = "screen.updateslist.download.filechecks.map";
				break;
			case IVI:
				isValidDownloadedFile = "ISO".equalsIgnoreCase(FilenameUtils.getExtension(destFile.getAbsolutePath()));
				errorMessage = "screen.updateslist.download.filechecks.ivi";
				break;
			case IVC:
				isValidDownloadedFile = "ZIP".equalsIgnoreCase(FilenameUtils.getExtension(destFile.getAbsolutePath()));
				errorMessage = "screen.updateslist.download.filechecks.ivc";
				break;
			case OTS:
				isValidDownloadedFile = "ZIP".equalsIgnoreCase(FilenameUtils.getExtension(destFile.getAbsolutePath()));
				errorMessage = "screen.updateslist.download.filechecks.ots";
				break;
			default:
				break;
			}

		if (!isValidDownloadedFile) {
			throw new ToolboxException(errorMessage);
		}

	}

	private static Properties getConfig() {

		// The config is loaded lazily on first use from the classpath. A failed load is logged and
		// leaves the properties empty.
		if (config == null) {
			config = new Properties();
			try {
				config.load(UpdatesDownloadUtils.class.getClassLoader().getResourceAsStream("config/config.properties"));
			} catch (IOException e) {
				logger.error("Unable to open configuration file ex", e);
			}
		}
		synchronized (config) {
			return config;
		}
	}
}
