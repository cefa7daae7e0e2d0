package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.service.ITechnicalLogsService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Singleton;

/**
 * Service purging dated technical log files
 */
@Singleton
public class TechnicalLogsService extends AbstractCommonService implements ITechnicalLogsService {

    //search for files with name ending with .log.YYYY-MM-DD
    private static final Pattern LOG_WITH_DATE_PATTERN = Pattern.compile("^.{1,}\\.log\\.\\d{4}-\\d{2}-\\d{2}$");
    //search for a date in a string. Expected date format is YYYY-MM-dd
    private static final Pattern DATE_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    
    /**
     * To purge logs, this method will :
     * 		1- check every file in folder :
     *          - match Log file pattern
     * 			- match date in filename
     * 		2- calculate nbr of days between saved file date and current date
     * 		3- delete the file if the calculated nbr of day is higher than parameter nbrOfDays
     */
	@Override
	public void purgeLogs(File logsDirectory, long numberOfDaysToKeepLogs) {
		
		// Only names of the form name.log.YYYY-MM-DD are listed; files without a trailing date are
		// never purged.
		FilenameFilter filenameFilter = getLogsFilenameFilter();
		
		logger.info("Searching log files in {} directory", logsDirectory.getAbsolutePath());
		
		String[] list = logsDirectory.list(filenameFilter);
		// list() returns null when the directory does not exist or cannot be read, so nothing is
		// purged.
		if (list == null) {
			return;
		}
		for (String fileNameToPurge : list) {
			
			logger.debug("File to purge : {}", fileNameToPurge);
			
			Matcher matcher = DATE_PATTERN.matcher(fileNameToPurge);
			if (matcher.find()) { 
				String dateString = matcher.group(0);
				logger.debug("DateString is {}", dateString);
				processSavedLogFile(logsDirectory, numberOfDaysToKeepLogs, fileNameToPurge, dateString);
			}
		}
	}

	private void processSavedLogFile(File logsDirectory, long numberOfDaysToKeepLogs, String fileNameToPurge,
			String dateString) {
		try {
			
			// SimpleDateFormat is lenient, so a name like app.log.2020-13-45 still parses and
			// rolls over into a later valid date.
			Date date = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
			logger.debug("File date is {}", date);
			
			// The file date is compared at local midnight in the system zone, so a file dated
			// three days ago gives -3.
			long days = ChronoUnit.DAYS.between
			    (LocalDate.now(),
			     date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
			
			logger.debug("{} days elapsed for {}", Math.abs(days), fileNameToPurge);
			
			// The absolute value is used, so files dated that many days in the future are deleted
			// too; with 0 days to keep, every file not dated today is deleted.
			if (Math.abs(days) > numberOfDaysToKeepLogs) {
			    
				deleteLogFile(logsDirectory, fileNameToPurge);
			}
		} catch (ParseException e) {

			logger.error("Unable to parse log filename : {}", e);
		}
	}

	private void deleteLogFile(File logsDirectory, String fileNameToPurge) {
		File fileToDelete = new File(logsDirectory, fileNameToPurge);
		logger.debug("{} will be deleted", fileToDelete.getAbsolutePath());
		
		try {
			Files.delete(fileToDelete.toPath());
		} catch (IOException e) {
			// A failed delete is only logged, so the remaining files are still processed.
			logger.error("Unable to purge log file : {}", e);
		}
	}
	
	private FilenameFilter getLogsFilenameFilter() {
		return (dir, name) -> LOG_WITH_DATE_PATTERN.matcher(name).matches();
	}
}
