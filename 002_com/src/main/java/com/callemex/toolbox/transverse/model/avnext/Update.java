package com.callemex.toolbox.transverse.model.avnext;

/**
 * One update (package) of a campaign. The customer reads it from the BFF answer, whose JSON names
 * are the field names; the dealer fills it from the VCPS answer (release note and date, priority,
 * R-Box path).
 */
public class Update {

    /**
     * Every field is null until set, and the setters store values unchecked, so an empty or
     * malformed value from either answer passes through unchanged.
     */
    private String updateId;

    private String name;

    private String releaseNote;

    /**
     * Kept as the text of the answer, not parsed; its format is whatever the server sends.
     */
    private String releaseDate;

    /**
     * Size in bytes. A Long like the size of the VCPS answer; callers unbox it (the customer as a
     * double), so it must be given.
     */
    private Long size;

    /**
     * "LAST" or "LAST BUT ONE" (dealer).
     */
    private String priority;

    /**
     * Installation time; callers unbox it, so it must be given.
     */
    private Integer updateTime;

    /**
     * Filled by the dealer; for the customer it stays null unless the BFF JSON carries a field of
     * this name.
     */
    private String rboxPath;

    private String checksum;

    /**
     * Null until set; nothing in this class creates it.
     */
    private MapSpecifics mapSpecifics;

    /**
     * @return the updateId
     */
    public String getUpdateId() {
        return updateId;
    }

    /**
     * @param updateId the updateId to set
     */
    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the releaseNote
     */
    public String getReleaseNote() {
        return releaseNote;
    }

    /**
     * @param releaseNote the releaseNote to set
     */
    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    /**
     * @return the releaseDate
     */
    public String getReleaseDate() {
        return releaseDate;
    }

    /**
     * @param releaseDate the releaseDate to set
     */
    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    /**
     * @return the size
     */
    public Long getSize() {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * @return the priority
     */
    public String getPriority() {
        return priority;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(String priority) {
        this.priority = priority;
    }

    /**
     * @return the updateTime
     */
    public Integer getUpdateTime() {
        return updateTime;
    }

    /**
     * @param updateTime the updateTime to set
     */
    public void setUpdateTime(Integer updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * @return the rboxPath
     */
    public String getRboxPath() {
        return rboxPath;
    }

    /**
     * @param rboxPath the rboxPath to set
     */
    public void setRboxPath(String rboxPath) {
        this.rboxPath = rboxPath;
    }

    /**
     * @return the checksum
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * @param checksum the checksum to set
     */
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * @return the mapSpecifics
     */
    public MapSpecifics getMapSpecifics() {
        return mapSpecifics;
    }

    /**
     * @param mapSpecifics the mapSpecifics to set
     */
    public void setMapSpecifics(MapSpecifics mapSpecifics) {
        this.mapSpecifics = mapSpecifics;
    }

}
