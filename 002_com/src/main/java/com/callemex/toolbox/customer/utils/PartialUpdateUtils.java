package com.callemex.toolbox.customer.utils;

import com.callemex.toolbox.customer.model.FileExtractionReport;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage partial update and folder structure
 * 
 *
 */
public class PartialUpdateUtils {

	private static final Logger logger = LoggerFactory.getLogger(PartialUpdateUtils.class.getName());

	private static final String CHECKSUMS_MD5 = "CHECKSUM.MD5";

	private PartialUpdateUtils() {
		throw new UnsupportedOperationException();
	}

	/**
	 * For each CHECKSUM.MD5 file we search all duplicates of extracted files. To
	 * remove duplicates we should write down the checksum of the overwritten file.
	 * We then make a loop for search the overwritten file checksum in all the
	 * CHECKSUM.MD5 file and remove all matches.
	 * 
	 * @param listOfPairs
	 * @param listOfFileExtractionhReport
	 * @return a clean list without duplicates
	 */
	public static List<Pair<String, String>> removeDuplicatesFromChecksumMD5(List<Pair<String, String>> listOfPairs,
			List<FileExtractionReport> listOfFileExtractionhReport) {

		logger.info("Removing overwritten files from {}", CHECKSUMS_MD5);
		for (FileExtractionReport fileExtractionReport : listOfFileExtractionhReport) {
			// Overwrites with identical content keep their entry, since the remaining line still
			// describes the file on disk.
			if (fileExtractionReport.isOverridesOtherFile()
					&& !StringUtils.equalsIgnoreCase(fileExtractionReport.getFileChecksumMD5(),
							fileExtractionReport.getOverwrittenFileChecksumMD5())) {

				logger.info("{} has been overwritten (overwritten file size = {} bytes)",
						fileExtractionReport.getExtractedFile().getAbsolutePath(),
						fileExtractionReport.getOverwrittenFileSize());
				logger.debug("Removing {} hash from {}", fileExtractionReport.getOverwrittenFileChecksumMD5(),
						CHECKSUMS_MD5);
				// A line is removed only if both the hash matches and its path ends with the
				// overwritten file's path, so the same hash elsewhere survives.
				listOfPairs.removeIf(pair -> pair.getKey().equalsIgnoreCase(fileExtractionReport
						.getOverwrittenFileChecksumMD5()) && StringUtils.endsWith(Paths.get(pair.getValue()).toString(),
								Paths.get(fileExtractionReport.getOverwrittenFilePath()).toString()));

			}
		}
		logger.info("Checking remaining duplicates in {}", CHECKSUMS_MD5);
		// distinct drops exact hash/path duplicates and keeps the first occurrence's order.
		return listOfPairs.stream().distinct().collect(Collectors.toList());
	}

}
