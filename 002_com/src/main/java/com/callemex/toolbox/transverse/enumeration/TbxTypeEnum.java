package com.callemex.toolbox.transverse.enumeration;

/**
 * This enumeration defines the types of TBX 
 *
 */
public enum TbxTypeEnum {

	DEALER("DEALER"), 
	CUSTOMER( "CUSTOMER"), 
	FLEET("FLEET") ;
	
	/**
	 * Each value equals its constant name, so name() and getValue() give the same text for every
	 * type.
	 */
	private final String value;

	/**
	 * Constructor
	 * @param value : the argument of the constructor
	 */
	TbxTypeEnum( String value )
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
