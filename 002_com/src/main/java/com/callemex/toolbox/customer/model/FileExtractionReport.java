/*
 * Records the outcome of extracting one file. The extracted File is fixed at construction. Setters
 * fill in whether it overwrote another file, that file's size, MD5 and path, and the new file's
 * own MD5. Fields that are never set stay null or false.
 */
package com.callemex.toolbox.customer.model;

import java.io.File;
import java.math.BigInteger;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class FileExtractionReport {
	private File extractedFile;
	private boolean overridesOtherFile;
	/**
	 * BigInteger, so sizes beyond the long range can be held.
	 */
	private BigInteger overwrittenFileSize;
	private String overwrittenFileChecksumMD5;
	private String fileChecksumMD5;
	private String overwrittenFilePath;
	public FileExtractionReport(File extractedFile) {
		this.extractedFile = extractedFile;
	}
	public File getExtractedFile() {
		return extractedFile;
	}
	public boolean isOverridesOtherFile() {
		return overridesOtherFile;
	}
	public void setOverridesOtherFile(boolean overridesOtherFile) {
		this.overridesOtherFile = overridesOtherFile;
	}
	public BigInteger getOverwrittenFileSize() {
		return overwrittenFileSize;
	}
	public void setOverwrittenFileSize(BigInteger overwrittenFileSize) {
		this.overwrittenFileSize = overwrittenFileSize;
	}
	public String getOverwrittenFileChecksumMD5() {
		// A non-blank checksum comes back uppercased, e.g. "a1b2" becomes "A1B2"; null or blank
		// values are returned as stored. getFileChecksumMD5 does not change case, so the two
		// checksums can differ in case for the same digest.
		if (StringUtils.isNotBlank(overwrittenFileChecksumMD5)){
		return overwrittenFileChecksumMD5.toUpperCase(Locale.ENGLISH);
		}
		return overwrittenFileChecksumMD5;
	}
	public void setOverwrittenFileChecksumMD5(String overwrittenFileChecksumMD5) {
		this.overwrittenFileChecksumMD5 = overwrittenFileChecksumMD5;
	}

	public String getFileChecksumMD5() {
		return fileChecksumMD5;
	}
	public void setFileChecksumMD5(String fileChecksumMD5) {
		this.fileChecksumMD5 = fileChecksumMD5;
	}
	public String getOverwrittenFilePath() {
		return overwrittenFilePath;
	}
	public void setOverwrittenFilePath(String overwrittenFilePath) {
		this.overwrittenFilePath = overwrittenFilePath;
	}
	
}
