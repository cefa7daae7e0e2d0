/*
 * Encrypts or decrypts a whole file with AES in GCM mode, using a 256-bit key derived from the
 * caller's password by PBKDF2WithHmacSHA256 with a fixed salt and 65536 iterations. encrypt and
 * decrypt differ only in the cipher mode they pass to doCrypto. doCrypto derives the key,
 * initialises the cipher, reads the entire input file into memory, transforms it in one doFinal
 * call and writes the result over the output file. Setup, cryptographic and I/O failures surface
 * as CryptoException.
 */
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
 * The encryption / decryption service implementation
 *
 */
public class EncryptionService extends AbstractCommonService implements IEncryptionService {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String ERROR_ENCRYPTING_DECRYPTING_FILE = "Error encrypting/decrypting file";
    private static final String SALT =
            "<SALT_PLACEHOLDER>";
    private static final byte[] IV = SALT.getBytes();
    /**
     * Key length in bits, passed to PBEKeySpec as the size of the derived key.
     */
    private static final int AES_KEY_SIZE = 256;
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 16;

    /**
     * Do crypto
     *
     * @param cipherMode cipher mode encryption or decryption
     * @param key        user password as key
     * @param inputFile  input file to use
     * @param outputFile output file to use
     * @throws  CryptoException error encrypting/decrypting
     */
    private void doCrypto(int cipherMode, String key, File inputFile, File outputFile)
            throws CryptoException {
        Cipher cipher = null;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            KeySpec spec =
                    new PBEKeySpec(key.toCharArray(), SALT.getBytes(), 65536, AES_KEY_SIZE);
            SecretKey tmp = factory.generateSecret(spec);
            // PBKDF2 produces raw bytes; wrapping them in a SecretKeySpec labelled AES gives a key
            // that the AES cipher accepts.
            SecretKey secretKey = new SecretKeySpec(tmp.getEncoded(), ALGORITHM);
            cipher = Cipher.getInstance(TRANSFORMATION);
            // 128 is the authentication tag length in bits. In decrypt mode doFinal checks this
            // tag and throws AEADBadTagException, a BadPaddingException, when the password is
            // wrong or the data was altered.
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, IV);
            cipher.init(cipherMode, secretKey, gcmParameterSpec);
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | InvalidKeySpecException
                | InvalidAlgorithmParameterException e) {
            logger.error("Error encrypting/decrypting file");
            throw new CryptoException(ERROR_ENCRYPTING_DECRYPTING_FILE, e);
        }
        try (FileInputStream inputStream = new FileInputStream(inputFile)) {
            // The buffer is sized from the file length, so the whole file is processed in memory
            // as one block; the read count is only logged.
            byte[] inputBytes = new byte[(int) inputFile.length()];
            int readBytes = inputStream.read(inputBytes);
            logger.debug("Read bytes : {}", readBytes);

            // do cryptographic operation on file data
            byte[] outputBytes = cipher.doFinal(inputBytes);

            // write resulting content to file
            writeDecryptedContent(outputFile, outputBytes);

        } catch (BadPaddingException | IllegalBlockSizeException | IOException ex) {
            throw new CryptoException(ERROR_ENCRYPTING_DECRYPTING_FILE, ex);
        }
    }

    /**
     * Save processed data to file
     *
     * @param outputFile   output filename
     * @param outputBytes bytes to write
     * @throws CryptoException error saving file
     */
    private void writeDecryptedContent(File outputFile, byte[] outputBytes)
            throws IOException, CryptoException {
        // FileOutputStream truncates an existing output file. A path that cannot be opened becomes
        // CryptoException here, while other write errors pass up as IOException and are wrapped by
        // doCrypto.
        try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            outputStream.write(outputBytes);
        } catch (FileNotFoundException e) {
            logger.error("Error encrypting/decrypting file");
            throw new CryptoException("Error encrypting/decrypting file", e);
        }
    }

    @Override
    public void encrypt(String key, File inputFile, File outputFile) throws CryptoException {
        doCrypto(Cipher.ENCRYPT_MODE, key, inputFile, outputFile);
    }

    @Override
    public void decrypt(String key, File inputFile, File outputFile) throws CryptoException {
        doCrypto(Cipher.DECRYPT_MODE, key, inputFile, outputFile);
    }
}
