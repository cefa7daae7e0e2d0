/*
 * Converts text to Base64 and back, and decodes Base64 into an upper-case hexadecimal number; all
 * methods are static and share only the logger.
 */
package com.callemex.toolbox.transverse.utils;

import java.math.BigInteger;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Base64Utils {

	protected static final Logger	LOG	= LoggerFactory.getLogger(Base64Utils.class);

	private Base64Utils() {
		// Unused
	}

	public static String encode(String originalInput) {
		// Text becomes bytes with the platform default charset, and decode turns its bytes back
		// into text the same way.
		return Base64.getEncoder().encodeToString(originalInput.getBytes());
	}

	/**
	 * decode a Base64 value In case of invalid input, input value is return by
	 * this method
	 * 
	 * 
	 * @param encodedString
	 * @return
	 */
	public static String decode(String encodedString) {

		String decodedString = StringUtils.EMPTY;
		// Null, empty or whitespace-only input skips decoding and yields the empty string.
		if (StringUtils.isNotBlank(encodedString)) {
			try {
				byte[] decodedBytes = Base64.getDecoder().decode(encodedString);
				decodedString = new String(decodedBytes);
			} catch (Exception e) {
				LOG.error("Error when decoding base64 value.Input value is return.Exception : {}", e);
				// Invalid Base64 makes the method hand back its own input unchanged instead of
				// failing.
				decodedString = encodedString;
			}
		}
		return decodedString;
	}

	public static String decodeOn16Octets(String encodedString) {
		String decodedString = StringUtils.EMPTY;
		if (StringUtils.isNotBlank(encodedString)) {
			byte[] hash = org.apache.commons.codec.binary.Base64.decodeBase64(encodedString);
			// Signum 1 reads the bytes as an unsigned number, and toString(16) drops leading
			// zeros, so bytes 0x00 0x0A give "A", not "000A".
			BigInteger bigInt = new BigInteger(1, hash);
			decodedString = bigInt.toString(16).toUpperCase();
		}
		return decodedString;

	}

}
