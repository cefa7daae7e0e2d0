package com.callemex.toolbox.transverse.model;

/**
 * Space figures of a USB storage device, in bytes; every figure starts at 0 until set.
 */
public class UsbDeviceUsage {

    /**
     * Each figure is stored as given; nothing here keeps freeSpace plus usedSpace equal to
     * totalSpace.
     */
    private long freeSpace;

    private long usedSpace;

    /**
     * Stays 0 until set, so 0 here cannot tell an empty device from one that was never measured.
     */
    private long totalSpace;

    /**
     * @return the freeSpace
     */
    public long getFreeSpace() {
        return freeSpace;
    }

    /**
     * @param freeSpace the freeSpace to set
     */
    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    /**
     * @return the usedSpace
     */
    public long getUsedSpace() {
        return usedSpace;
    }

    /**
     * @param usedSpace the usedSpace to set
     */
    public void setUsedSpace(long usedSpace) {
        this.usedSpace = usedSpace;
    }

    /**
     * @return the totalSpace
     */
    public long getTotalSpace() {
        return totalSpace;
    }

    /**
     * @param totalSpace the totalSpace to set
     */
    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

}
