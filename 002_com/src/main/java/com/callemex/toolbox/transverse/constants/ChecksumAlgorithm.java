/*
 * Names two checksum algorithms; toString yields "SHA-256" and "MD5", the standard names that
 * MessageDigest.getInstance accepts.
 */
package com.callemex.toolbox.transverse.constants;

public enum ChecksumAlgorithm {
    SHA256("SHA-256"),
    MD5("MD5");

    private String value;

    ChecksumAlgorithm(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
