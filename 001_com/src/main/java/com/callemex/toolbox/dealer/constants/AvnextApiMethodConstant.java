/*
 * Holds string constants naming Avnext API methods; the private constructor keeps the class from
 * being instantiated.
 */
package com.callemex.toolbox.dealer.constants;

public class AvnextApiMethodConstant {

	public static final String PACKAGES ="packages";
	public static final String UPLOAD_REPORT ="uploadreport";
	public static final String GET_UPDATES ="updates";
	
	private AvnextApiMethodConstant() {

	}
	
}
