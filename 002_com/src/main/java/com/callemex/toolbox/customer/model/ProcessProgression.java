/*
 * Holds the state of one tracked step of a process. It keeps the DoubleProperty for overall
 * progress and the StringProperty for the message, both supplied by the caller, and the step's
 * ratio next to the ratio of earlier steps. It also keeps the total size, a running processed
 * size, a list of speeds, a process name and a start time. It extends AbstractService. The
 * processed size starts at 0 and grows through addProcessedSize, or is overwritten with
 * setProcessedSize. The property-style accessors return the same objects as the matching getters.
 */
package com.callemex.toolbox.customer.model;

import com.callemex.toolbox.customer.service.impl.AbstractService;

import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.StringProperty;

public class ProcessProgression extends AbstractService {
	// Declarations
	private DoubleProperty globalProgression = new SimpleDoubleProperty(0);
	private double ratio;
	private double previousStepRatio;
	private StringProperty processProgressionMessage;
	// Total size to process.
	private double totalSize;
	private long processedSize;
	private List<Double> listOfSpeeds;
	private String processName;
	// Start time of this progression.
	private long startTime;

	/**
	 * The globalProgression passed in replaces the SimpleDoubleProperty(0) from the field
	 * initializer. totalSize arrives as a long but is stored as a double.
	 */
	public ProcessProgression(DoubleProperty globalProgression, double ratio, StringProperty progressionMessage, double previousStepRatio, long totalSize,	List<Double> listOfSpeeds, String processName, long startTime) {
		super();
		// Keeping the caller's property, not a copy, means progress written here shows wherever
		// that property is bound.
		this.globalProgression = globalProgression;
		this.ratio = ratio;
		this.processProgressionMessage = progressionMessage;
		this.previousStepRatio = previousStepRatio;
		this.totalSize = totalSize;
		this.processedSize = 0;
		this.listOfSpeeds = listOfSpeeds;
		this.processName = processName;
		this.startTime = startTime;
	}

	public DoubleProperty getGlobalProgression() {
		return globalProgression;
	}
	public void setGlobalProgression(DoubleProperty globalProgression) {
		this.globalProgression = globalProgression;
	}
	public double getRatio() {
		return ratio;
	}

	public StringProperty getProcessProgressionMessage() {
		return processProgressionMessage;
	}

	public double getPreviousStepRatio() {
		return previousStepRatio;
	}

	public void setPreviousStepRatio(double previousStepRatio) {
		this.previousStepRatio = previousStepRatio;
	}

	public double getTotalSize() {
		return totalSize;
	}

	public long getProcessedSize() {
		return processedSize;
	}

	public void setProcessedSize(long processedSize) {
		this.processedSize = processedSize;
	}

	/**
	 * Adds to the running total, e.g. 1000 then 500 gives 1500; a long sum past Long.MAX_VALUE
	 * wraps to a negative value.
	 */
	public void addProcessedSize(long processedSize){
		this.processedSize = this.processedSize + processedSize;
	}

    public DoubleProperty globalProgressionProperty() {
    	return globalProgression;
    }
    
    public StringProperty processProgressionMessageProperty() {
    	return processProgressionMessage;
    }

	public List<Double> getListOfSpeeds() {
		return listOfSpeeds;
	}

	public String getProcessName() {
		return processName;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Takes a double, unlike the constructor's long parameter.
	 */
	public void setTotalSize(double totalSize) {
		this.totalSize = totalSize;
	}
}
