/*
 * Describes one available update: id, name, path, release note, release date, size, priority and
 * installation time, with JSON keys taken from the accessor names. Release date and priority stay
 * strings with no parsing. Size is a nullable Long, and installation time is a nullable Integer
 * that its getter reports as zero when unset.
 */
package com.callemex.toolbox.dealer.model.vcps.response.updateslist;

public class UpdatesListResponseUpdate {

    private String updateId;
    private String updateName;
    private String updatePath;
    private String updateReleaseNote;
    private String updateReleaseDate;
    private Long updateSize;
    private String updatePriority;
    private Integer updateInstallationTime;

    public String getUpdateId() {
        return updateId;
    }

    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    public String getUpdateName() {
        return updateName;
    }

    public void setUpdateName(String updateName) {
        this.updateName = updateName;
    }

    public String getUpdatePath() {
        return updatePath;
    }

    public void setUpdatePath(String updatePath) {
        this.updatePath = updatePath;
    }

    public String getUpdateReleaseNote() {
        return updateReleaseNote;
    }

    public void setUpdateReleaseNote(String updateReleaseNote) {
        this.updateReleaseNote = updateReleaseNote;
    }

    public String getUpdateReleaseDate() {
        return updateReleaseDate;
    }

    public void setUpdateReleaseDate(String updateReleaseDate) {
        this.updateReleaseDate = updateReleaseDate;
    }

    /**
     * Unlike installation time, size has no fallback: it returns null when unset, and unboxing
     * that to long throws a NullPointerException.
     */
    public Long getUpdateSize() {
        return updateSize;
    }

    public void setUpdateSize(Long updateSize) {
        this.updateSize = updateSize;
    }

    public String getUpdatePriority() {
        return updatePriority;
    }

    public void setUpdatePriority(String updatePriority) {
        this.updatePriority = updatePriority;
    }

    public Integer getUpdateInstallationTime() {
        // A missing installation time reads as 0, so sums over several updates need no null check;
        // for example, times of 5, null and 3 add up to 8. The setter still stores null, so the
        // raw field and the getter can differ.
        if (updateInstallationTime == null) {
            return 0;
        }
        return updateInstallationTime;
    }

    public void setUpdateInstallationTime(Integer updateInstallationTime) {
        this.updateInstallationTime = updateInstallationTime;
    }
}
