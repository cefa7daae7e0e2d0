/*
 * Exposes one numeric and two text JavaFX properties through the name-plus-Property accessor
 * convention, so tasks and controls can bind to them. Each property is created with the bean and
 * never reassigned, so a binding stays valid for the bean's whole life.
 */
package com.callemex.toolbox.dealer.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TaskMonitoringBean {

	/**
	 * The progress starts at 0.0. The two string properties start with a null value.
	 */
	private DoubleProperty processProgression = new SimpleDoubleProperty();
	private StringProperty processProgressionMessage = new SimpleStringProperty();
	private StringProperty messageDuringProcess = new SimpleStringProperty();

	public DoubleProperty processProgressionProperty() {
		return processProgression;
	}

	public StringProperty processProgressionMessageProperty() {
		return processProgressionMessage;
	}

	public StringProperty messageDuringProcessProperty() {
		return messageDuringProcess;
	}

}
