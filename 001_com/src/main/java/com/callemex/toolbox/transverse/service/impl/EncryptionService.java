package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.service.IEncryptionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CryptoException;

/**
 * Encrypts and decrypts whole files with AES-GCM under a key derived from a password; both
 * directions share doCrypto, so decrypt only succeeds with the same password used to encrypt.
 */
public class EncryptionService extends AbstractCommonService implements IEncryptionService {

	/** AES algorithm */
	private static final String ALGORITHM = "AES";

	/** Transformation of the algorithm */
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	/** Error encrypting/decrypting file message */
	private static final String ERROR_ENCRYPTING_DECRYPTING_FILE = "Error encrypting/decrypting file";

	/** Salt used for password based encryption (deterministic) */
	private static final String SALT = "SALT_PLACEHOLDER";

	/** IV used for password based encryption (deterministic) */
	private static final byte[] IV = SALT.getBytes(); // deterministic IV

	/** AES Key size */
	private static final int AES_KEY_SIZE = 256;

	/** GCM Initialization Vector size */
	private static final int GCM_IV_LENGTH = 12;

	/** GCM Authentication tag length */
	private static final int GCM_TAG_LENGTH = 16;

	/**
	 * Do crypto
	 *
	 * @param cipherMode
	 *            chiper mode
	 * @param key
	 *            key
	 * @param inputFile
	 *            inputFile
	 * @param outputFile
	 *            outputFile
	 * @throws CryptoException
	 *             CryptoException
	 */
	private void doCrypto(int cipherMode, String key, File inputFile, File outputFile) throws CryptoException {
		Cipher cipher = null;
		try {

			// get key spec
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			// The same password always derives the same 256-bit (32-byte) key here, which lets
			// decrypt rebuild the encryption key; a null key throws NullPointerException.
			KeySpec spec = new PBEKeySpec(key.toCharArray(), SALT.getBytes(), 65536, AES_KEY_SIZE);
			SecretKey tmp = factory.generateSecret(spec);
			// The PBKDF2 factory tags its key with its own algorithm name, so the raw bytes are
			// rewrapped as an AES key before cipher init.
			SecretKey secretKey = new SecretKeySpec(tmp.getEncoded(), ALGORITHM);

			// GCM AES
			cipher = Cipher.getInstance(TRANSFORMATION);
			// The tag length is given in bits: 16 * 8 = 128.
			GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, IV);
			cipher.init(cipherMode, secretKey, gcmParameterSpec);

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidKeySpecException | InvalidAlgorithmParameterException e) {
			logger.error(ERROR_ENCRYPTING_DECRYPTING_FILE);
			throw new CryptoException(ERROR_ENCRYPTING_DECRYPTING_FILE, e);
		}

		try (FileInputStream inputStream = new FileInputStream(inputFile);) {

			// the whole file is read and processed at once, no streaming
			byte[] inputBytes = new byte[(int) inputFile.length()];
			int readBytes = inputStream.read(inputBytes);
			logger.debug("Read bytes : {}", readBytes);

			// Encrypting appends the 16-byte tag (a 100-byte file becomes 116 bytes); decrypting
			// checks it, and a wrong password or altered file throws AEADBadTagException, a
			// BadPaddingException.
			byte[] outputBytes = cipher.doFinal(inputBytes);

			// The output file is only opened after doFinal succeeds, so a failed decryption leaves
			// it untouched.
			writeDecryptedContent(outputFile, outputBytes);

		} catch (BadPaddingException | IllegalBlockSizeException | IOException ex) {
			throw new CryptoException(ERROR_ENCRYPTING_DECRYPTING_FILE, ex);
		}
	}

	private void writeDecryptedContent(File outputFile, byte[] outputBytes) throws IOException, CryptoException {
		try (FileOutputStream outputStream = new FileOutputStream(outputFile);) {
			outputStream.write(outputBytes);
		} catch (FileNotFoundException e) {
			logger.error(ERROR_ENCRYPTING_DECRYPTING_FILE);
			throw new CryptoException(ERROR_ENCRYPTING_DECRYPTING_FILE, e);
		}
	}

	/**
	 * Encrypt method
	 *
	 * @param key
	 *            key
	 * @param inputFile
	 *            inputFile
	 * @param outputFile
	 *            outputFile
	 * @throws CryptoException
	 *             CryptoException
	 */
	@Override
	public void encrypt(String key, File inputFile, File outputFile) throws CryptoException {
		doCrypto(Cipher.ENCRYPT_MODE, key, inputFile, outputFile);
	}

	/**
	 * Decrypt method
	 *
	 * @param key
	 *            key Key
	 * @param inputFile
	 *            inputFile
	 * @param outputFile
	 *            outputFile
	 * @throws CryptoException
	 *             CryptoException
	 */
	@Override
	public void decrypt(String key, File inputFile, File outputFile) throws CryptoException {
		doCrypto(Cipher.DECRYPT_MODE, key, inputFile, outputFile);
	}
}
