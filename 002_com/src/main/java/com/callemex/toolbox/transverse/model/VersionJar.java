package com.callemex.toolbox.transverse.model;

import java.io.File;

/**
 * Version of the application jar ("3.2.9"), compared number by number: "3.10.0" is above "3.9.1".
 */
public class VersionJar implements Comparable<VersionJar> {

    private final String version;

    /**
     * Constructor
     *
     * @param version the dotted version, may be null or empty (then every number counts as 0)
     * @param jar the jar this version belongs to; every caller passes null and nothing reads it
     */
    public VersionJar(String version, File jar) {
        this.version = version;
    }

    /**
     * @return the version as given
     */
    public String getVersion() {
        return version;
    }

    /**
     * Compares the dotted numbers one by one; a missing number counts as 0, so "3.3" equals "3.3.0".
     * Only the leading digits of each part count ("9-SNAPSHOT" is 9, a part with none is 0).
     */
    @Override
    public int compareTo(VersionJar other) {
        String[] parts = split(version);
        String[] otherParts = split(other.version);
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // Long.compare instead of a subtraction, so two large parts cannot overflow into the
            // wrong sign.
            int result = Long.compare(number(parts, i), number(otherParts, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static String[] split(String value) {
        // An empty string splits into one empty part, which counts as 0; trim() lets " 3.2 "
        // compare like "3.2".
        return value == null ? new String[0] : value.trim().split("\\.");
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // At most 18 leading digits are kept, so parseLong always fits a long:
        // "12345678901234567890" keeps "123456789012345678".
        String digits = parts[index].replaceFirst("^(\\d{0,18}).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

}
