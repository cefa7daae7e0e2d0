/*
 * Computes SHA-256 checksums as hex strings, either over an in-memory byte array or by streaming a
 * file in large chunks. The streaming variant can also feed each chunk's size into a
 * ProcessProgression and refresh its display through ProcessProgressionUtils. The two paths format
 * the digest differently: the byte-array path builds lowercase hex by hand, while the file paths
 * use DatatypeConverter, which gives uppercase. Compare results case-insensitively when mixing
 * them.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IChecksumService;
import com.callemex.toolbox.dealer.utils.ProcessProgressionUtils;

import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.inject.Singleton;

@Singleton
@Deprecated
public class ChecksumService extends AbstractService implements IChecksumService {

	private static final String SHA_256_ALGORITHM = "SHA-256";
	private static final int BUFFER_LENGTH = 4194304; // 4096 * 1024 => 4 MB read buffer

	/**
	 * Hashes the whole array in one update call. The result is 64 lowercase hex characters. It
	 * returns null, not an exception, if the SHA-256 algorithm is unavailable.
	 */
	@Override
	public String getIsoFileChecksum(byte[] byteArray) {
		logger.debug(" Init  [ getIsoFileChecksum ]  of byteArray");
		long startTime = System.currentTimeMillis();
		
		try {
			// We create our message digest
			MessageDigest digest = MessageDigest.getInstance(SHA_256_ALGORITHM);
			// We put the bytes in this digest
			digest.update(byteArray);
			// We obtain bytes of checksum
			byte[] bytes = digest.digest();
			// We obtain checksum in strings
			String checksum = buildChecksumFromBytes(bytes);

			long timeElapsed = System.currentTimeMillis() - startTime;
			logger.debug("End  [ getIsoFileChecksum ] of byteArray  {} ",String.format("duration: %.3f s",timeElapsed / 1000.0));


			return checksum;
		} catch (NoSuchAlgorithmException e) {
			logger.error("Input stream error : {}", e);
		}
		return null;
	}

	/**
	 * Each byte is masked with 0xff so negative bytes become 0 to 255 before conversion. For
	 * example, byte 0x0A gives "a", which is padded to "0a", and byte -1 gives "ff". This keeps
	 * every byte at two characters.
	 */
	private String buildChecksumFromBytes(byte[] bytes) {
		StringBuffer hexString = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			// Convert bytes to hexadecimal chars
			String hex = Integer.toHexString(0xff & bytes[i]);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}

		return hexString.toString();
	}

	/**
	 * Returns uppercase hex from printHexBinary, for example "0A" where getIsoFileChecksum would
	 * give "0a". A missing algorithm yields an empty string rather than null.
	 */
	@Override
	public String getChecksumOfFile(File file) throws IOException {
		logger.debug(" Init  [ getChecksumOfFile ]  of file : {}",file.getName());
		long startTime = System.currentTimeMillis();
		
		// A missing file is reported up front as FileNotFoundException. Other read errors escape
		// as IOException because only NoSuchAlgorithmException is caught.
		if (!file.exists()) {
			throw new FileNotFoundException();
		}
		String calculatedChecksum = "";
		byte[] buffer = new byte[BUFFER_LENGTH];
		try (FileInputStream fis = new FileInputStream(file); BufferedInputStream bis = new BufferedInputStream(fis);) {
			// We create our message digest
			MessageDigest digest = MessageDigest.getInstance(SHA_256_ALGORITHM);
			digest.reset();
			int bytesAmount = 0;
			// read returns -1 at end of stream, which stops the loop; only the first bytesAmount
			// bytes of the buffer are hashed, so a short final chunk is handled correctly.
			while ((bytesAmount = bis.read(buffer)) > 0) {
				digest.update(buffer, 0, bytesAmount);
			}
			// Get checksum as hex string
			calculatedChecksum = DatatypeConverter.printHexBinary(digest.digest());
			digest.reset();
		} catch (NoSuchAlgorithmException e) {
			logger.error("No such algorithm : {}", e);
		}

		long timeElapsed = System.currentTimeMillis() - startTime;
		logger.debug("End  [ getChecksumOfFile ]  {} ",String.format("duration: %.3f s",timeElapsed / 1000.0));


		return calculatedChecksum;
	}
	
	/**
	 * This is the same streaming hash as getChecksumOfFile, but it also advances the given
	 * progression. The caller must have set the total size on taskProgression for the percentage
	 * to be meaningful.
	 */
	@Override
	public String getChecksumOfFileWithProcessProgression(File file, ProcessProgression taskProgression,Properties messageProperties) throws IOException {
		logger.debug(" Init  [ getChecksumOfFile ]  of file : {}",file.getName());
		long startTime = System.currentTimeMillis();
		
		
		if (!file.exists()) {
			throw new FileNotFoundException();
		}
		String calculatedChecksum = "";
		byte[] buffer = new byte[BUFFER_LENGTH];
		try (FileInputStream fis = new FileInputStream(file); BufferedInputStream bis = new BufferedInputStream(fis);) {
			// We create our message digest
			MessageDigest digest = MessageDigest.getInstance(SHA_256_ALGORITHM);
			digest.reset();
			int bytesAmount = 0;
			while ((bytesAmount = bis.read(buffer)) > 0) {
				digest.update(buffer, 0, bytesAmount);
				// Progress advances by the bytes actually read and is refreshed once per chunk. A
				// 10 MB file therefore gives three updates with the 4 MB buffer.
				taskProgression.addProcessedSize(bytesAmount);
				ProcessProgressionUtils.updateProcessProgression(taskProgression, messageProperties);
			}
			// Get checksum as hex string
			calculatedChecksum = DatatypeConverter.printHexBinary(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			logger.error("No such algorithm : {}", e);
		}
		long timeElapsed = System.currentTimeMillis() - startTime;
		logger.debug("End  [ getChecksumOfFile ]  {} ",String.format("duration: %.3f s",timeElapsed / 1000.0));


		return calculatedChecksum;
	}
}
