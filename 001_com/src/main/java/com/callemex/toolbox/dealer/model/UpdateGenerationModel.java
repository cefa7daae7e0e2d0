/*
 * Carries a vin, a caller type, an update id and a generation time, all fixed in the constructor.
 * There are no setters, so changing a value means building a new instance.
 */
package com.callemex.toolbox.dealer.model;

public class UpdateGenerationModel {

    private String vin;
    private String callerType;
    private String updateId;
    /**
     * The constructor keeps this int as given, with no unit conversion or range check.
     */
    private int generationTime;
    
    public UpdateGenerationModel(String vin, String callerType, String updateId, int generationTime) {         
        this.vin = vin;
        this.callerType = callerType;
        this.updateId = updateId;
        this.generationTime = generationTime;
    }
    
    public String getVin() {
    	return vin;
    }
    
    public String getCallerType() {
    	return callerType;
    }
    
    public String getUpdateId() {
    	return updateId;
    }
    
    public int getGenerationTime() {
    	return generationTime;
    }

}
