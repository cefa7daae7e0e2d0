/*
 * Defines a single-space separator constant for file checksum strings.
 */
package com.callemex.toolbox.customer.constants;

public class SeparatorConstantes {

	public static final String FILES_CHEKSUM_SEPARATOR =  " ";
    
	private SeparatorConstantes() {
		
	}
}
