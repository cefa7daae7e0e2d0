/*
 * Computes hex digests of files and byte arrays, and reads and writes checksum list files in which
 * each line holds a hash, spaces, then a path. Loading and writing convert between those lines and
 * Pair lists whose key is either the hash or the path, chosen by ChecksumFileKey, so a list should
 * be written with the same key it was loaded with. The two digest methods differ in case:
 * getChecksumOfFile returns upper-case hex and getChecksumOfBytes returns lower-case hex. Each
 * public method logs the download identifier that Context holds for the current thread id.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.transverse.constants.ChecksumAlgorithm;
import com.callemex.toolbox.customer.model.ChecksumFileKey;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.IChecksumService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.util.Pair;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.bind.DatatypeConverter;

/**
 * Service for getting CHECKSUM.md5 and calculate checksum of file
 */
@Singleton
public class ChecksumService extends AbstractService implements IChecksumService {

	/** Buffer length for calculating checksum (4MB) */
	private static final int BUFFER_LENGTH = 0x400000;

	private static final String LOG_IDENTIFIER_THREAD = "Download identifier = {} (current thread is {})";

	@Inject
	public ChecksumService(ILogBackendService logBackendService) {
		this.logBackendService = logBackendService;
	}

	/**
	 * Return the checksum of the specified file with the given algorithm
	 */
	@Override
	public String getChecksumOfFile(File file, ChecksumAlgorithm algorithm) throws IOException {

		// The download identifier is looked up by the current thread id as a string; a thread with
		// no entry logs null.
		logger.debug(LOG_IDENTIFIER_THREAD, Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())), Thread.currentThread().getId());

		logger.info(" Init  [ getChecksumOfFile ]  File   : {} ", file.getName());

		long startTime = System.currentTimeMillis();

		// Missing files fail before any stream is opened.
		if (!file.exists()) {
			throw new FileNotFoundException();
		}

		// Stays empty when the algorithm is not available, because that exception is only logged,
		// not rethrown.
		String calculatedChecksum = "";

		int bytesAmount = 0;
		byte[] buffer = new byte[BUFFER_LENGTH];

		try (FileInputStream fis = new FileInputStream(file); BufferedInputStream bis = new BufferedInputStream(fis);) {

			// The enum's toString is used as the JCA algorithm name, so it must match a name
			// MessageDigest recognizes.
			MessageDigest digest = MessageDigest.getInstance(algorithm.toString());
			digest.reset();

			// Reads in 4 MB chunks, so large files are never held in memory whole; read returns -1
			// at end of stream, which ends the loop.
			while ((bytesAmount = bis.read(buffer)) > 0) {
				digest.update(buffer, 0, bytesAmount);
			}

			// printHexBinary gives upper-case hex, for example bytes 0x0A and 0xFF become "0AFF",
			// which matches the upper-cased hashes produced by loadChecksumMD5File.
			calculatedChecksum = DatatypeConverter.printHexBinary(digest.digest());

		} catch (NoSuchAlgorithmException e) {

			logger.error("No such algorithm : ", e);

		}

		long timeElapsed = System.currentTimeMillis() - startTime;

		// Elapsed milliseconds shown as seconds, for example 1234 ms becomes "duration: 1.234 s".
		String getChecksumOfFile = String.format("duration: %.3f s", timeElapsed / 1000.0);
		logger.info("End  [ getChecksumOfFile ]   {} ", getChecksumOfFile);

		return calculatedChecksum;
	}

	/**
	 * Get the checksum of a byte array
	 */
	@Override
	public String getChecksumOfBytes(byte[] byteArray, ChecksumAlgorithm checksumAlgorithm) {
		logger.info(" Init  [ getIsoFileChecksum ]  of byteArray");
		logger.debug(LOG_IDENTIFIER_THREAD, Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())), Thread.currentThread().getId());
		long startTime = System.currentTimeMillis();

		try {
			MessageDigest digest = MessageDigest.getInstance(checksumAlgorithm.toString());
			// The whole array is digested in one update; an unavailable algorithm returns null
			// instead of a hash.
			digest.update(byteArray);
			byte[] bytes = digest.digest();

			String sb = buildChecksumFromBytes(bytes);

			long timeElapsed = System.currentTimeMillis() - startTime;
			String timeElapsedLogInfo = String.format("duration: %.3f s", timeElapsed / 1000.0);
			logger.info("End  [ getIsoFileChecksum ] of byteArray  {} ", timeElapsedLogInfo);

			return sb;

		} catch (NoSuchAlgorithmException e) {
			logger.error("Input stream error : ", e);
			return null;
		}
	}

	/**
	 * Load the checksum MD5 file to a List of Pair For Pair Key : HASH or FILE PATH
	 *
	 * Pair<HASH,FILE PATH> or Pair<FILE PATH,HASH>
	 */

	@Override
	public List<Pair<String, String>> loadChecksumMD5File(final File checksumMD5, final ChecksumFileKey keyToUse) throws IOException, TechnicalException {

		logger.info("Loading CHECKSUM.MD5 file to memory : {}", checksumMD5.getAbsolutePath());
		logger.debug(LOG_IDENTIFIER_THREAD, Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())), Thread.currentThread().getId());
		if (!checksumMD5.exists()) {
			logger.error("{} not found !", checksumMD5.getAbsolutePath());
			throw new FileNotFoundException();
		}
		List<Pair<String, String>> result = new ArrayList<>();

		try (BufferedReader br = new BufferedReader(new FileReader(checksumMD5))) {

			String line;
			while ((line = br.readLine()) != null) {
				// Splits only at the first run of spaces, so a "hash  path" line gives two tokens; the
				// first token is taken as the hash and the rest of the line, spaces included, as the
				// path.
				String[] parsedLine = line.split(" +", 2);

				// A line without any space, including a blank line, aborts the entire load with
				// TechnicalException(1) instead of being skipped.
				if (parsedLine.length < 2) {
					throw new TechnicalException(1, "INVALID_CHECKSUM_MD5_PARSING : " + line);
				}
				String checksumHash = parsedLine[0];
				// With a split limit of 2 this is always the second token.
				String fileName = parsedLine[parsedLine.length - 1];

				Pair<String, String> pair;

				switch (keyToUse) {
				case HASH_KEY:
					// The hash is upper-cased so it compares directly with getChecksumOfFile
					// output; the path is kept exactly as read.
					pair = new Pair<>(checksumHash.toUpperCase(Locale.ENGLISH), fileName);
					result.add(pair);
					break;
				case FILE_PATH_KEY:
					pair = new Pair<>(fileName, checksumHash.toUpperCase(Locale.ENGLISH));
					result.add(pair);
					break;
				// Any other key value is handled like HASH_KEY.
				default:
					pair = new Pair<>(checksumHash.toUpperCase(Locale.ENGLISH), fileName);
					result.add(pair);
					break;
				}

			}
		}
		logger.info("CHECKSUM.MD5 successfully read. {} entries read", result.size());

		return result;
	}

	/**
	 * Write to CHECKSUM.MD5 file from the List of modified Pair and a filePath
	 *
	 */
	@Override
	public void writeChecksumMD5File(List<Pair<String, String>> listOfPair, File fileToWrite, final ChecksumFileKey keyToUse) throws TechnicalException {
		logger.info("Writing CHECKSUM.MD5 file ... : {}", fileToWrite.getAbsolutePath());
		logger.debug(LOG_IDENTIFIER_THREAD, Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())), Thread.currentThread().getId());

		// Opened with append set to false, so an existing file is truncated and fully replaced by
		// the list.
		try (FileOutputStream fos = new FileOutputStream(fileToWrite, false); BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));) {

			for (Pair<String, String> entry : listOfPair) {
				logger.debug("Writing new entry : {} {}", entry.getKey(), entry.getValue());

				String lineToWrite;
				String md5hash = "";
				String filePath = "";

				switch (keyToUse) {
				case HASH_KEY:
					md5hash = entry.getKey();
					filePath = entry.getValue();
					break;
				case FILE_PATH_KEY:
					filePath = entry.getKey();
					md5hash = entry.getValue();
					break;
				default:
					md5hash = entry.getKey();
					filePath = entry.getValue();
					break;

				}
				// A single space separates hash and path; the loader splits on the first run of
				// spaces, so written files load back into the same pairs.
				lineToWrite = md5hash + " " + filePath;

				bw.write(lineToWrite);
				bw.newLine();

			}
			logger.info("CHECKSUM.MD5 succesfully written. {} entries written", listOfPair.size());
		} catch (IOException e) {
			String logMsg = "Unable to write CHECKSUM.MD5 file : " + e.getMessage();
			logger.error(logMsg);
			String logDescription = "Unable to write CHECKSUM.MD5 file " + e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "error.writing.file", TbxComTagEnum.TBX_TBX, "ChecksumService.writeChecksumMD5File");
			throw new TechnicalException(4, e);
		}

	}

	/**
	 * Builds lower-case hex with two digits per byte. Masking with 0xff turns a signed byte such
	 * as -1 into 255, giving "ff", and a single digit is zero-padded, so 0x0A becomes "0a".
	 */
	private String buildChecksumFromBytes(byte[] bytes) {
		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			String hex = Integer.toHexString(0xff & bytes[i]);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}
}
