/*
 * Checked exception with no message and no fields beyond its serial version.
 */
package com.callemex.toolbox.dealer.exception;

public class VinNotFoundException extends Exception{

	private static final long serialVersionUID = 1L;
    
}
