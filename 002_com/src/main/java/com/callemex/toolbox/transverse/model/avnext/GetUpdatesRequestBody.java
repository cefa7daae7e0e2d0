package com.callemex.toolbox.transverse.model.avnext;

public class GetUpdatesRequestBody {
    
    private String callerLanguage;
    
    private String callerType;
    
    private String fingerPrint;
    
    private String updateType;
    
    private String  vin;

    /**
     * @return the callerLanguage
     */
    public String getCallerLanguage() {
        return callerLanguage;
    }

    /**
     * @param callerLanguage the callerLanguage to set
     */
    public void setCallerLanguage(String callerLanguage) {
        this.callerLanguage = callerLanguage;
    }

    /**
     * @return the callerType
     */
    public String getCallerType() {
        return callerType;
    }

    /**
     * @param callerType the callerType to set
     */
    public void setCallerType(String callerType) {
        this.callerType = callerType;
    }

    /**
     * @return the fingerPrint
     */
    public String getFingerPrint() {
        return fingerPrint;
    }

    /**
     * @param fingerPrint the fingerPrint to set
     */
    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    /**
     * @return the updateType
     */
    public String getUpdateType() {
        return updateType;
    }

    /**
     * @param updateType the updateType to set
     */
    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    /**
     * @return the vin
     */
    public String getVin() {
        return vin;
    }

    /**
     * @param vin the vin to set
     */
    public void setVin(String vin) {
        this.vin = vin;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Includes vin and fingerPrint in full, so anything that logs this object records them.
        StringBuilder builder = new StringBuilder();
        builder.append("GetUpdatesRequestBody [callerLanguage=").append(callerLanguage).append(", callerType=")
                .append(callerType).append(", fingerPrint=").append(fingerPrint).append(", updateType=")
                .append(updateType).append(", vin=").append(vin).append("]");
        return builder.toString();
    }

    

}
