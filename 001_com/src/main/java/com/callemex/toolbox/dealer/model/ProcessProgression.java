/*
 * Tracks one named process: a total size, a running processed size, a list of recorded speeds and
 * the time the object was created, next to a progress property and a message property. The two
 * properties come from the creator and are kept by reference, so any change made through the
 * getters shows up in the caller's own objects. addProcessedSize is the only method declared here
 * that does more than store or return a value.
 */
package com.callemex.toolbox.dealer.model;

import com.callemex.toolbox.dealer.service.AbstractService;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.StringProperty;

public class ProcessProgression extends AbstractService {


    /**
     * The constructor always replaces this initial property with its argument, so the property in
     * use is the caller's.
     */
    private DoubleProperty globalProgression = new SimpleDoubleProperty(0);
    /**
     * This ratio and previousStepRatio are stored as given; no method declared here combines them.
     */
    private double ratio;
    private double previousStepRatio;
    private StringProperty processProgressionMessage;
    private long processedSize;
    private long totalSize;
    private String processName;
    private List<Double> listOfSpeeds;
    private long startTime;

    public ProcessProgression(DoubleProperty globalProgression, double ratio, StringProperty progressionMessage, double previousStepRatio, String processName, long totalSize) {
        this.globalProgression = globalProgression;
        this.ratio = ratio;
        this.processProgressionMessage = progressionMessage;
        this.previousStepRatio = previousStepRatio;
        this.totalSize = totalSize;
        this.processName = processName;
        // The count starts at 0 and grows only through addProcessedSize, unless setProcessedSize
        // replaces it. Nothing here keeps it at or below totalSize.
        this.processedSize = 0;
        this.listOfSpeeds = new ArrayList<>();
        // Milliseconds since the epoch, taken at construction. Subtracting it from a later
        // currentTimeMillis gives the elapsed time.
        this.startTime = System.currentTimeMillis();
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

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public StringProperty getProcessProgressionMessage() {
        return processProgressionMessage;
    }

    public void setProcessProgressionMessage(StringProperty processProgressionMessage) {
        this.processProgressionMessage = processProgressionMessage;
    }

    public double getPreviousStepRatio() {
        return previousStepRatio;
    }

    public void setPreviousStepRatio(double previousStepRatio) {
        this.previousStepRatio = previousStepRatio;
    }

    public long getProcessedSize() {
        return processedSize;
    }

    public void setProcessedSize(long processedSize) {
        this.processedSize = processedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getProcessName() {
        return processName;
    }

    /**
     * A negative argument lowers the count. For example, 100 followed by -30 leaves 70.
     */
    public void addProcessedSize(long processedSizeToAdd) {
        this.processedSize += processedSizeToAdd;
    }

    /**
     * Returns the live list rather than a copy, so callers add speeds to it directly.
     */
    public List<Double> getListOfSpeeds() {
        return listOfSpeeds;
    }

    public long getStartTime() {
        return startTime;
    }
}
