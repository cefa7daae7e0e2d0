/*
 * Holds one log event in typed form: the log kind, a tag and an event type as enums, plus a
 * free-text subtype, description and service name, and an optional metric unit and value kept as
 * strings. It is a plain mutable bean with no Jackson annotations and no checks, so any field may
 * be null and any field can change after construction.
 */
package com.callemex.toolbox.transverse.model.backendhub;

import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;

public class PayloadLog {
	
	private LogTypeEnum logType;
	private TbxComTagEnum tbxComTag;
	private TbxLogEventTypeEnum logEventType;
	private String logEventSubType;
	private String logDescription;
	private String service;
	private String logMetricUnit;
	private String logMetricValue;
	
	/**
	 * The no-argument form leaves every field null, so the event can be built field by field
	 * through the setters.
	 */
	public PayloadLog() {
		super();
	}

	/**
	 * Leaves logMetricUnit and logMetricValue null, for events that carry no measurement.
	 */
	public PayloadLog(LogTypeEnum logType, TbxComTagEnum tbxComTag, TbxLogEventTypeEnum logEventType,
			String logEventSubType, String logDescription, String service) {
		super();
		this.logType = logType;
		this.tbxComTag = tbxComTag;
		this.logEventType = logEventType;
		this.logEventSubType = logEventSubType;
		this.logDescription = logDescription;
		this.service = service;
	}

	/**
	 * Same as the six-argument form plus the metric pair. The value is a String here, so nothing
	 * parses it or checks its range at this point.
	 */
	public PayloadLog(LogTypeEnum logType, TbxComTagEnum tbxComTag, TbxLogEventTypeEnum logEventType,
			String logEventSubType, String logDescription, String service, String logMetricUnit, String logMetricValue) {
		super();
		this.logType = logType;
		this.tbxComTag = tbxComTag;
		this.logEventType = logEventType;
		this.logEventSubType = logEventSubType;
		this.logDescription = logDescription;
		this.service = service;
		this.logMetricUnit = logMetricUnit;
		this.logMetricValue = logMetricValue;
	}

	public LogTypeEnum getLogType() {
		return logType;
	}

	public void setLogType(LogTypeEnum logType) {
		this.logType = logType;
	}

	public TbxComTagEnum getTbxComTag() {
		return tbxComTag;
	}

	public void setTbxComTag(TbxComTagEnum tbxComTag) {
		this.tbxComTag = tbxComTag;
	}

	public TbxLogEventTypeEnum getLogEventType() {
		return logEventType;
	}

	public void setLogEventType(TbxLogEventTypeEnum logEventType) {
		this.logEventType = logEventType;
	}

	public String getLogEventSubType() {
		return logEventSubType;
	}

	public void setLogEventSubType(String logEventSubType) {
		this.logEventSubType = logEventSubType;
	}

	public String getLogDescription() {
		return logDescription;
	}

	public void setLogDescription(String logDescription) {
		this.logDescription = logDescription;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getLogMetricUnit() {
		return logMetricUnit;
	}

	public void setLogMetricUnit(String logMetricUnit) {
		this.logMetricUnit = logMetricUnit;
	}

	public String getLogMetricValue() {
		return logMetricValue;
	}

	public void setLogMetricValue(String logMetricValue) {
		this.logMetricValue = logMetricValue;
	}
	
	

}
