package com.callemex.toolbox.transverse.model;

/**
 * Plain holder of build and version data; every field starts false or null until set.
 */
public class BuildInfo {
    
    private boolean availableNewVersion;
    
    private boolean invalidCurrentVersion;
    
    private VersionJar minVersion;
    
    private String jarName;
    
    private String checkSumjar;
    
    /**
     * Exposed as getRemoteVersion/setRemoteVersion although the field is named version.
     */
    private VersionJar version;

    

    /**
     * @return the availableNewVersion
     */
    public boolean isAvailableNewVersion() {
        return availableNewVersion;
    }

    /**
     * @param availableNewVersion the availableNewVersion to set
     */
    public void setAvailableNewVersion(boolean availableNewVersion) {
        this.availableNewVersion = availableNewVersion;
    }

    /**
     * @return the minVersion
     */
    public VersionJar getMinVersion() {
        return minVersion;
    }

    /**
     * @param minVersion the minVersion to set
     */
    public void setMinVersion(VersionJar minVersion) {
        this.minVersion = minVersion;
    }

    /**
     * @return the jarName
     */
    public String getJarName() {
        return jarName;
    }

    /**
     * @param jarName the jarName to set
     */
    public void setJarName(String jarName) {
        this.jarName = jarName;
    }

    /**
     * @return the checkSumjar
     */
    public String getCheckSumjar() {
        return checkSumjar;
    }

    /**
     * @param checkSumjar the checkSumjar to set
     */
    public void setCheckSumjar(String checkSumjar) {
        this.checkSumjar = checkSumjar;
    }

    /**
     * @return the version
     */
    public VersionJar getRemoteVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setRemoteVersion(VersionJar version) {
        this.version = version;
    }

    /**
     * @return the invalidCurrentVersion
     */
    public boolean isInvalidCurrentVersion() {
        return invalidCurrentVersion;
    }

    /**
     * @param invalidCurrentVersion the invalidCurrentVersion to set
     */
    public void setInvalidCurrentVersion(boolean invalidCurrentVersion) {
        this.invalidCurrentVersion = invalidCurrentVersion;
    }
    
    
   

}
