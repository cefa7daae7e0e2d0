/*
 * Computes hexadecimal message digests of files and byte arrays with a JDK MessageDigest chosen by
 * the ChecksumAlgorithm's toString. It also reads and writes a plain text listing with one "hash
 * name" pair per line. File and byte digests both pass their raw digest bytes to
 * buildChecksumFromBytes, so both return lowercase hex. The listing loader upper-cases each hash
 * it uses as a map key, while the writer emits keys exactly as given. The methods share no state
 * and can be called in any order.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSumUtils {
    protected static final Logger logger = LoggerFactory.getLogger(Base64Utils.class);

    private CheckSumUtils() {
    }

    /**
     * Throws FileNotFoundException before any digest work if the file is absent. An algorithm the
     * JDK does not know is only logged, so the caller then gets the empty string rather than an
     * exception. Read errors from getFileChecksum propagate as IOException.
     */
    public static String getChecksumOfFile(File file, ChecksumAlgorithm algorithm) throws IOException {
        logger.info(" Init  [ getChecksumOfFile ]  File   : {} ", file.getName());
        long startTime = System.currentTimeMillis();
        if(!file.exists()) throw new FileNotFoundException();
        String calculatedChecksum = "";
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm.toString());
            calculatedChecksum = getFileChecksum(digest, file);
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            logger.error("Unknown algorithm : {}", e);
        }
        long timeElapsed = System.currentTimeMillis() - startTime;
        // Milliseconds are divided by 1000. to log seconds; for example, 1234 ms prints as
        // duration: 1.234 s.
        logger.info("End  [ getChecksumOfFile ]   {} ", String.format("duration: %.3f s", timeElapsed / 1000.));
        return calculatedChecksum;
    }

    /**
     * Digests the whole array in one update call, and returns null instead of throwing when the
     * JDK does not support the algorithm name.
     */
    public static String getChecksumOfBytes(byte[] byteArray, ChecksumAlgorithm checksumAlgorithm) {
        logger.info(" Init  [ getIsoFileChecksum ]  of byteArray") ;
        long startTime = System.currentTimeMillis();
        try {
            MessageDigest digest = MessageDigest.getInstance(checksumAlgorithm.toString());
            digest.update(byteArray);
            byte[] bytes = digest.digest();
            String checksum = buildChecksumFromBytes(bytes);
            long timeElapsed = System.currentTimeMillis() - startTime ;
            logger.info("End  [ getIsoFileChecksum ] of byteArray  {} ", String.format("duration: %.3f s", timeElapsed / 1000. )) ;
            return checksum ;
        } catch (NoSuchAlgorithmException e) {
            logger.error("Input stream error : {}", e);
            return null;
        }
    }

    /**
     * Builds a map from upper-cased hash to file name, so a lookup is case-insensitive only if the
     * caller upper-cases its key too. A duplicate hash keeps the last file name read.
     */
    public static Map<String, String> loadChecksumMD5FileWithHashAsKey(File checksumMD5 ) throws IOException, TechnicalException {
        logger.info("Loading CHECKSUM.MD5 file to memory : {}", checksumMD5.getAbsolutePath());
        if(!checksumMD5.exists()) {
            logger.error("{} not found !", checksumMD5.getAbsolutePath());
            throw new FileNotFoundException();
        }
        Map<String, String> result = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new FileReader(checksumMD5))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Splitting on a single space makes a file name containing a space, or two spaces
                // between the fields, yield more than two parts, which aborts the whole load with
                // TechnicalException code 1. An empty line yields one part and aborts as well.
                String[] parsedLine = line.split(" ");
                if(parsedLine.length != 2) throw new TechnicalException(1, "INVALID_CHECKSUM_MD5_PARSING : " + line);
                String checksumHash = parsedLine[0];
                String fileName = parsedLine[1];
                result.put(checksumHash.toUpperCase(), fileName);
            }
        }
        logger.info("CHECKSUM.MD5 successfully read. {} entries read", result.size());
        return result;
    }

    /**
     * Truncates any existing file, since append is false, and writes each entry as key, space,
     * value in the map's iteration order. It uses the platform default charset and line separator,
     * and wraps any I/O failure as TechnicalException code 4.
     */
    public static void writeChecksumMD5File(final Map<String, String> map, final File fileToWrite) throws TechnicalException {
        logger.info("Writing CHECKSUM.MD5 file ... : {}", fileToWrite.getAbsolutePath());
        try (FileOutputStream fos = new FileOutputStream(fileToWrite, false);
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos))
        ) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                logger.debug("Writing new entry : {} {}", entry.getKey(), entry.getValue());
                final String lineToWrite = entry.getKey() + " " + entry.getValue();
                bw.write(lineToWrite);
                bw.newLine();
            }
            logger.info("CHECKSUM.MD5 succesfully written. {} entries written", map.size());
        } catch (IOException e) {
            logger.error("Unable to write CHECKSUM.MD5 file : {}", e);
            throw new TechnicalException(4, e);
        }
    }

    /**
     * Streams the file through the digest in 1024-byte blocks so the whole file is not held in
     * memory. Only bytesCount bytes of each block are fed, because a read may fill the buffer
     * partially.
     */
    private static String getFileChecksum(MessageDigest digest, File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] byteArray = new byte[1024];
            int bytesCount;
            while ((bytesCount = fis.read(byteArray)) != -1) {
                digest.update(byteArray, 0, bytesCount);
            }
            byte[] bytes = digest.digest();
            return buildChecksumFromBytes(bytes);
        } catch (IOException e) {
            logger.error("Input stream error : {}", e);
            throw new IOException(e);
        }
    }

    /**
     * Masking with 0xff turns a negative byte into its unsigned value before hex conversion, and
     * single-digit results get a leading zero. Every byte therefore yields exactly two lowercase
     * characters; for example, byte -1 becomes ff and byte 10 becomes 0a.
     */
    private static String buildChecksumFromBytes(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xff & bytes[i]);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
