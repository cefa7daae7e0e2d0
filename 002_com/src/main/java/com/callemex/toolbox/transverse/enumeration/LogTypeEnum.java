package com.callemex.toolbox.transverse.enumeration;

/**
 * This enumeration defines the levels of the logs sent to the backend
 *
 */
public enum LogTypeEnum {

	/**
	 * Each value equals the constant name, so getValue() and name() give the same text, such as
	 * "WARNING".
	 */
	INFO("INFO"),
	WARNING("WARNING"),
	ERROR("ERROR");

	/**
	 * The value is written as the level (LVL) and the logType of the log sent to the backend.
	 */
	private final String value;

	/**
	 * Constructor
	 * @param value : the argument of the constructor
	 */
	LogTypeEnum( String value )
	{
		this.value = value;
	}

	/**
	 * @return the value of the enumeration
	 */
	public String getValue()
	{
		return value;
	}

}
