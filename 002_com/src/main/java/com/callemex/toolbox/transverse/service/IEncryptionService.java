package com.callemex.toolbox.transverse.service;

import java.io.File;

import org.bouncycastle.crypto.CryptoException;

/**
 * Interface for crypting and decrypting service.
 *
 */
public interface IEncryptionService {
    /**
     * Encrypt a file given an keyString (shall be 256 bits).
     *
     * @param keyString
     *            the key symetric AES 256 bits
     * @param inputFile
     *            the input file
     * @param outputFile
     *            the output file
     * @throws CryptoException
     *             the crypto exception
     */
    void encrypt(String keyString, File inputFile, File outputFile) throws CryptoException;

    /**
     * Decrypt a file given an keyString (shall be 256 bits).
     *
     * @param keyString
     *            the key used during the cyphering 256 bits
     * @param inputFile
     *            the input file
     * @param outputFile
     *            the output file (result of the decrypting)
     * @throws CryptoException
     *             encryption exception
     */
    void decrypt(String keyString, File inputFile, File outputFile) throws CryptoException;
}
