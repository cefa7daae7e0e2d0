/*
 * Computes message digests as lower-case hexadecimal strings, either for a file read in chunks or
 * for a byte array, and reads and writes a checksum list file of "hash name" lines. Both digest
 * methods look up the algorithm in MessageDigest by the enum's string form, and both use
 * buildChecksumFromBytes for the hex conversion. The loader keys its map by upper-cased hash, and
 * the writer prints each entry back as one such line.
 */
package com.callemex.toolbox.transverse.utils;

import com.callemex.toolbox.transverse.constants.ChecksumAlgorithm;
import com.callemex.toolbox.transverse.exception.TechnicalException;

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
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSumUtils {

	/**
	 * The logger carries the Base64Utils name, so output from this class appears under that name.
	 */
	protected static final Logger logger = LoggerFactory.getLogger(Base64Utils.class);

	private CheckSumUtils() {

	}

	/**
	 * try to calculate the checksum of this (file) using the algorithm
	 * 
	 * 
	 * @param file
	 * @param algorithm
	 * @return
	 * @throws IOException
	 */
	public static String getChecksumOfFile(File file, ChecksumAlgorithm algorithm) throws IOException {

		logger.info(" Init  [ getChecksumOfFile ]  File   : {} ", file.getName());
		long startTime = System.currentTimeMillis();

		if (!file.exists()) {
			// A missing file fails before any digest work, with no message in the exception.
			throw new FileNotFoundException();
		}

		String calculatedChecksum = StringUtils.EMPTY;
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(algorithm.toString());
			calculatedChecksum = getFileChecksum(digest, file);
		} catch (NoSuchAlgorithmException | NullPointerException e) {
			// An unknown or null algorithm is only logged, and the method returns an empty string;
			// read errors still propagate as IOException.
			logger.error("Unknown algorithm : {}", e);
		}

		long timeElapsed = System.currentTimeMillis() - startTime;

		logger.info("End  [ getChecksumOfFile ]   {} ", String.format("duration: %.3f s", (double) timeElapsed /
				1000));

		return calculatedChecksum;
	}

	/**
	 * try to calculate the checksum of byteArray using the algorithm
	 * 
	 * @param byteArray
	 * @param checksumAlgorithm
	 * @return
	 */
	public static String getChecksumOfBytes(byte[] byteArray, ChecksumAlgorithm checksumAlgorithm) {

		logger.info(" Init  [ getIsoFileChecksum ]  of byteArray");
		long startTime = System.currentTimeMillis();
		try {
			MessageDigest digest = MessageDigest.getInstance(checksumAlgorithm.toString());
			digest.update(byteArray);
			byte[] bytes = digest.digest();
			String checksum = buildChecksumFromBytes(bytes);

			long timeElapsed = System.currentTimeMillis() - startTime;
			logger.info("End  [ getIsoFileChecksum ] of byteArray  {} ", String.format("duration: %.3f s",
					(double) timeElapsed / 1000));
			return checksum;
		} catch (NoSuchAlgorithmException e) {
			logger.error("Input stream error : {}", e);
		}

		// Unlike the file variant, an unknown algorithm here yields null, not an empty string.
		return null;
	}

	/**
	 * Load the CHECKSUM.MD5 file as a map (hash(key) ; path)
	 * 
	 * @param checksumMD5
	 * @return Returns the CHECKSUM.MD5 as a Map<String,String> (Key = hash,value
	 *         = path)
	 * @throws IOException
	 * @throws TechnicalException
	 */
	public static Map<String, String> loadChecksumMD5FileWithHashAsKey(File checksumMD5)
			throws IOException, TechnicalException {
		logger.info("Loading CHECKSUM.MD5 file to memory : {}", checksumMD5.getAbsolutePath());
		if (!checksumMD5.exists()) {
			logger.error("{} not found !", checksumMD5.getAbsolutePath());
			throw new FileNotFoundException();
		}

		Map<String, String> result = new HashMap<>();
		String line;
		try (BufferedReader br = new BufferedReader(new FileReader(checksumMD5))) {
			while ((line = br.readLine()) != null) {
				// Each line must split on single spaces into exactly two parts, so a name
				// containing a space, a double space or a blank line aborts the whole load.
				String[] parsedLine = line.split(StringUtils.SPACE);
				if (parsedLine.length != 2) {
					throw new TechnicalException(1, "INVALID_CHECKSUM_MD5_PARSING : "+line);
				}
				String checksumHash = parsedLine[0];
				String fileName = parsedLine[1];
				// Keys are upper-cased so lookups can ignore hash case; a repeated hash keeps the
				// name from its last line.
				result.put(checksumHash.toUpperCase(), fileName);
			}
		}
		logger.info("CHECKSUM.MD5 successfully read. {} entries read", result.size());
		return result;
	}

	/**
	 * Write a new CHECKSUM.MD5 file
	 * 
	 * @param map
	 * @param fileToWrite
	 * @throws TechnicalException
	 */
	public static void writeChecksumMD5File(Map<String, String> map, File fileToWrite) throws TechnicalException {

		logger.info("Writing CHECKSUM.MD5 file ... : {}", fileToWrite.getAbsolutePath());

		// The target file is truncated, not appended to.
		try (FileOutputStream fos = new FileOutputStream(fileToWrite, false);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos))) {

			// Lines come out in map iteration order, which for a HashMap need not match the order
			// of the loaded file.
			for (Entry<String, String> entry : map.entrySet()) {
				logger.debug("Writing new entry : {} {}", entry.getKey(), entry.getValue());
				// Keys are written as stored, so hashes that came from the loader come out
				// upper-case.
				String lineToWrite = entry.getKey() + StringUtils.SPACE + entry.getValue();
				bw.write(lineToWrite);
				bw.newLine();
			}

			logger.info("CHECKSUM.MD5 succesfully written. {} entries written", map.size());

			bw.close();
			fos.close();
		} catch (IOException e) {
			logger.error("Unable to write CHECKSUM.MD5 file : {}", e);
			throw new TechnicalException(4, e);
		}
	}

	private static String getFileChecksum(MessageDigest digest, File file) throws IOException {

		try (FileInputStream fis = new FileInputStream(file);) {
			// The file is fed to the digest in 1024-byte chunks, passing only the count actually
			// read, so a short final read adds no stale bytes.
			byte[] byteArray = new byte[1024];
			int bytesCount = 0;
			while ((bytesCount = fis.read(byteArray)) != -1) {
				digest.update(byteArray, 0, bytesCount);
			}

			// Get the hash's bytes
			byte[] bytes = digest.digest();
			return buildChecksumFromBytes(bytes);
		} catch (IOException e) {
			logger.error("Input stream error : {}", e);
			// The original exception is wrapped in a new IOException after logging.
			throw new IOException(e);
		}

	}

	private static String buildChecksumFromBytes(byte[] bytes) {
		// convert the digest bytes to hexadecimal format
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xff maps the signed byte to 0 to 255, and single-digit results get a
			// leading zero: byte 0x0A gives "0a" and byte -1 gives "ff", so each byte yields two
			// characters (32 for MD5, 64 for SHA-256).
			String hex = Integer.toHexString(0xff & bytes[i]);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);

		}

		return hexString.toString();
	}
}
