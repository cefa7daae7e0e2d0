/*
 * Keys naming the two parts of a checksum entry: hash and path.
 */
package com.callemex.toolbox.customer.model;

public enum ChecksumFileKey {
    HASH_KEY,
    FILE_PATH_KEY
}
