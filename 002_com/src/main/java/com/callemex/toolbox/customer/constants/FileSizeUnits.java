/*
 * Maps size units to their byte counts, in binary steps of 1024, and to a message key for the unit
 * label. For example, 3 MB is 3 × 1048576 = 3145728 bytes.
 */
package com.callemex.toolbox.customer.constants;

public enum FileSizeUnits {
    B(1L, "labels.common.file.size.b"),
    KB(1024L, "labels.common.file.size.kb"),
    MB(1024L * 1024L, "labels.common.file.size.mb"),
    GB(1024L * 1024L * 1024L, "labels.common.file.size.gb");

    private final long val;
    private final String label;

    FileSizeUnits(long val, String label) {
        this.val = val;
        this.label = label;
    }

    public long getValue() {
        return this.val;
    }

    public String getLabel() {
        return this.label;
    }
}
